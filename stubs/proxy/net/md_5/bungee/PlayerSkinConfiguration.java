// Stand-in for the host proxy: the skin parts a client shows, read from the settings bit mask.
package net.md_5.bungee;

import lombok.RequiredArgsConstructor;
import net.md_5.bungee.api.SkinConfiguration;

@RequiredArgsConstructor
public class PlayerSkinConfiguration implements SkinConfiguration {

    private final byte bitmask;

    private boolean has(int bit) {
        return (bitmask & bit) != 0;
    }

    @Override
    public boolean hasCape() {
        return has(0x01);
    }

    @Override
    public boolean hasJacket() {
        return has(0x02);
    }

    @Override
    public boolean hasLeftSleeve() {
        return has(0x04);
    }

    @Override
    public boolean hasRightSleeve() {
        return has(0x08);
    }

    @Override
    public boolean hasLeftPants() {
        return has(0x10);
    }

    @Override
    public boolean hasRightPants() {
        return has(0x20);
    }

    @Override
    public boolean hasHat() {
        return has(0x40);
    }
}
