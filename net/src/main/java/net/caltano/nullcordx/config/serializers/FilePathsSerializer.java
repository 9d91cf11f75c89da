package net.caltano.nullcordx.config.serializers;

import java.util.List;

import net.caltano.nullcordx.config.FilePaths;
import net.caltano.nullcordx.libs.elytrium.serializer.custom.ClassSerializer;

/**
 * The file holds the plain string list the object was built from, so a read followed by a write
 * returns it unchanged.
 */
public class FilePathsSerializer extends ClassSerializer<FilePaths, List<String>> {

    @Override
    public List<String> serialize(FilePaths from) {
        return from.getOriginalList();
    }

    @Override
    public FilePaths deserialize(List<String> from) {
        return new FilePaths(from);
    }
}
