/*
 * Pairs one IndexesVersion with its color lookup table and a flag saying whether the table is
 * ready.
 */
package net.caltano.nullcordx.antibot.captcha.painter;

import lombok.Data;

@Data
public class ColorIndexWrapper {

    private final IndexesVersion indexesVersion;

    private byte[] indexes;
    private boolean canBeLoaded = false;

}
