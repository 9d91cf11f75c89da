/*
 * Holds one pre-built text component per live statistics type, replaceable through the
 * Lombok-generated setter.
 */
package net.caltano.nullcordx.statistics;

import lombok.AllArgsConstructor;
import lombok.Data;
import net.md_5.bungee.api.chat.TextComponent;

@Data
@AllArgsConstructor
public class CachedStatisticsText {
    private LiveStatsType type;
    private TextComponent cachedText;
}
