// Stand-in for the config serializer library (not served): the options the settings classes build.
package net.elytrium.serializer;

import java.util.ArrayList;
import java.util.List;

import net.elytrium.serializer.custom.ClassSerializer;

public class SerializerConfig {

    private final int commentValueIndent;
    private final NameStyle fieldNameStyle;
    private final NameStyle nodeNameStyle;
    private final List<ClassSerializer<?, ?>> serializers;
    private final boolean logMissingFields;

    private SerializerConfig(Builder builder) {
        this.commentValueIndent = builder.commentValueIndent;
        this.fieldNameStyle = builder.fieldNameStyle;
        this.nodeNameStyle = builder.nodeNameStyle;
        this.serializers = new ArrayList<>(builder.serializers);
        this.logMissingFields = builder.logMissingFields;
    }

    public int getCommentValueIndent() {
        return this.commentValueIndent;
    }

    public boolean isLogMissingFields() {
        return this.logMissingFields;
    }

    public String toNodeName(String fieldName) {
        return this.nodeNameStyle.join(this.fieldNameStyle.split(fieldName));
    }

    /**
     * The serializer registered for the given class or one of its superclasses, or null.
     */
    public ClassSerializer<?, ?> getSerializer(Class<?> clazz) {
        for (ClassSerializer<?, ?> serializer : this.serializers) {
            if (serializer.getToType().isAssignableFrom(clazz)) {
                return serializer;
            }
        }
        return null;
    }

    public static class Builder {

        private int commentValueIndent = 0;
        private NameStyle fieldNameStyle = NameStyle.MACRO_CASE;
        // Kebab-case nodes by default: the version reader, built with no styles, reads config-version.
        private NameStyle nodeNameStyle = NameStyle.KEBAB_CASE;
        private final List<ClassSerializer<?, ?>> serializers = new ArrayList<>();
        private boolean logMissingFields = true;

        public Builder setCommentValueIndent(int commentValueIndent) {
            this.commentValueIndent = commentValueIndent;
            return this;
        }

        public Builder setFieldNameStyle(NameStyle fieldNameStyle) {
            this.fieldNameStyle = fieldNameStyle;
            return this;
        }

        public Builder setNodeNameStyle(NameStyle nodeNameStyle) {
            this.nodeNameStyle = nodeNameStyle;
            return this;
        }

        public Builder registerSerializer(ClassSerializer<?, ?> serializer) {
            this.serializers.add(serializer);
            return this;
        }

        public Builder setLogMissingFields(boolean logMissingFields) {
            this.logMissingFields = logMissingFields;
            return this;
        }

        public SerializerConfig build() {
            return new SerializerConfig(this);
        }
    }
}
