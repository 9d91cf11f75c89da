// Stand-in for the config serializer library (not served): a settings object whose public fields
// are read from and written to a commented YAML file (parsed through snakeyaml).
package net.elytrium.serializer.language.object;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.elytrium.serializer.Nodes;
import net.elytrium.serializer.SerializerConfig;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlSerializable {

    private final transient Path path;
    private final transient SerializerConfig config;

    public YamlSerializable(SerializerConfig config) {
        this(null, config);
    }

    public YamlSerializable(Path path, SerializerConfig config) {
        this.path = path;
        this.config = config;
    }

    public SerializerConfig getConfig() {
        return this.config;
    }

    /**
     * Parses the whole input first, so input that fails to parse changes nothing; empty input
     * changes nothing either. Returns false when the input held keys that no field matches.
     */
    public boolean load(BufferedReader reader) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        if (data == null) {
            return true;
        }
        if (!(data instanceof Map<?, ?> map)) {
            throw new IllegalArgumentException("Expected a YAML mapping, found " + data);
        }
        return Nodes.fill(this, map, this.config);
    }

    /**
     * Returns false when the file is missing.
     */
    public boolean load(Path path) {
        if (!Files.exists(path)) {
            return false;
        }
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return this.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean load() {
        return this.load(this.path);
    }

    public void save(Path path) {
        try {
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(path, Nodes.toYaml((Nodes.Section) Nodes.toTree(this, this.config), this.config), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A missing file gets the defaults, read back; a present one is read and written again, after
     * a dated backup when it held keys that no field matches.
     */
    public void reload(Path path) {
        if (!Files.exists(path)) {
            this.save(path);
            this.load(path);
            return;
        }
        if (!this.load(path)) {
            String date = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
            try {
                Files.copy(path, path.resolveSibling(path.getFileName() + "_backup_" + date));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        this.save(path);
    }

    public void reload() {
        this.reload(this.path);
    }
}
