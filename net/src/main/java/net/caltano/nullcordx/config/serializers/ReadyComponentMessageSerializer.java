package net.caltano.nullcordx.config.serializers;

import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.config.PrefixSerializable;
import net.caltano.nullcordx.libs.elytrium.serializer.custom.ClassSerializer;

/**
 * Files keep the text as written; the message gets it with {PRFX} (when a prefix is known) and
 * {NL} expanded.
 */
public class ReadyComponentMessageSerializer extends ClassSerializer<ReadyComponentMessage, String> {

    /**
     * While unset, {PRFX} is left as written.
     */
    private PrefixSerializable prefixSerializable;

    public void setPrefixSerializable(PrefixSerializable prefixSerializable) {
        this.prefixSerializable = prefixSerializable;
    }

    @Override
    public String serialize(ReadyComponentMessage from) {
        return from.getOriginalText();
    }

    @Override
    public ReadyComponentMessage deserialize(String from) {
        String replaced = from;
        // The prefix is read at deserialize time, so it must be set before the messages that use
        // it are read.
        String prefix = this.prefixSerializable == null ? null : this.prefixSerializable.getPrefix();
        if (prefix != null) {
            replaced = replaced.replace("{PRFX}", prefix);
        }
        // Example: "{PRFX}Hi{NL}Bye" with prefix "[X] " shows "[X] Hi", a line break, then "Bye";
        // the first argument keeps the unexpanded text for serialize.
        return new ReadyComponentMessage(from, replaced.replace("{NL}", "\n"));
    }
}
