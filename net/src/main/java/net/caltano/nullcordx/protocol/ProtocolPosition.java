package net.caltano.nullcordx.protocol;

import io.netty.buffer.ByteBuf;
import lombok.Data;

/**
 * A block position, packed into one long: x (26 bits), y (12) and z (26) up to 1.13.2, and
 * x, z, y from 1.14 on.
 */
@Data
public class ProtocolPosition {

    private final int x;
    private final int y;
    private final int z;

    public void write(ByteBuf buf, int version) {
        long packed;
        if (version < 477) {
            // Example: x=1, y=2, z=3 packs to (1<<38) | (2<<26) | 3. The masks keep negative
            // values inside their field in two's complement.
            packed = ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26) | (z & 0x3FFFFFF);
        } else {
            // x stays in the top 26 bits, z moves to bits 12 to 37, and y takes the low 12 bits.
            packed = ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
        }
        buf.writeLong(packed);
    }
}
