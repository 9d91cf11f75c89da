package net.caltano.nullcordx.protocol;

import lombok.Data;
import net.caltano.nullcordx.antibot.captcha.painter.PerVersionMapBuffer;

/**
 * The pixel area of one map data packet: columns, rows and the x/y offset, plus the palette bytes
 * for each protocol version.
 */
@Data
public class ProtocolMapData {

    private final int columns;
    private final int rows;
    private final int x;
    private final int y;
    private final PerVersionMapBuffer perVersionMapData;

}
