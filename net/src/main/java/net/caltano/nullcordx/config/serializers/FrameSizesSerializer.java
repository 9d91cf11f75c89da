package net.caltano.nullcordx.config.serializers;

import java.util.List;

import net.caltano.nullcordx.config.FrameSizes;
import net.caltano.nullcordx.libs.elytrium.serializer.custom.ClassSerializer;

/**
 * Stored as the list of "RxC" strings, e.g. ["2x2", "3x4"], and rebuilt from that list on read.
 */
public class FrameSizesSerializer extends ClassSerializer<FrameSizes, List<String>> {

    @Override
    public List<String> serialize(FrameSizes from) {
        return from.getOriginalList();
    }

    @Override
    public FrameSizes deserialize(List<String> from) {
        return new FrameSizes(from);
    }
}
