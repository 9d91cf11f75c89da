// Stand-in for the config serializer library (not served): writes a settings object as one JSON
// object with the same keys as its YAML file, without comments.
package net.elytrium.serializer.language.writer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.elytrium.serializer.Nodes;
import net.elytrium.serializer.SerializerConfig;
import net.elytrium.serializer.annotations.Comment;

public class JsonWriter {

    private final BufferedWriter writer;
    private final SerializerConfig config;

    public JsonWriter(BufferedWriter writer, SerializerConfig config) {
        this.writer = writer;
        this.config = config;
    }

    /**
     * Comments are not written in JSON.
     */
    public void writeNode(Object value, Comment[] comments) {
        try {
            this.writer.write(Nodes.toJson(Nodes.toTree(value, this.config)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void flush() {
        try {
            this.writer.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
