// Stand-in for the config serializer library (not served): how field names map to node names.
package net.elytrium.serializer;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum NameStyle {

    MACRO_CASE("_", true),
    KEBAB_CASE("-", false),
    SNAKE_CASE("_", false);

    private final String delimiter;
    private final boolean upper;

    NameStyle(String delimiter, boolean upper) {
        this.delimiter = delimiter;
        this.upper = upper;
    }

    List<String> split(String name) {
        return Arrays.asList(name.split(this.delimiter.equals("-") ? "-" : "_"));
    }

    String join(List<String> words) {
        String joined = String.join(this.delimiter, words);
        return this.upper ? joined.toUpperCase(Locale.ROOT) : joined.toLowerCase(Locale.ROOT);
    }
}
