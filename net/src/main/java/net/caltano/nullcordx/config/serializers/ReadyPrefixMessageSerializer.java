package net.caltano.nullcordx.config.serializers;

import net.caltano.nullcordx.chat.modern.ReadyPrefixMessage;
import net.caltano.nullcordx.config.PrefixSerializable;
import net.caltano.nullcordx.libs.elytrium.serializer.custom.ClassSerializer;

/**
 * Reading the prefix also hands it to the settings, so the messages read after it expand {PRFX}.
 */
public class ReadyPrefixMessageSerializer extends ClassSerializer<ReadyPrefixMessage, String> {

    private PrefixSerializable prefixSerializable;

    public void setPrefixSerializable(PrefixSerializable prefixSerializable) {
        this.prefixSerializable = prefixSerializable;
    }

    @Override
    public String serialize(ReadyPrefixMessage from) {
        // The prefix is written back as stored, with no expansion.
        return from.getPrefix();
    }

    @Override
    public ReadyPrefixMessage deserialize(String from) {
        if (this.prefixSerializable != null) {
            // Messages read before this call keep {PRFX} unexpanded, so the prefix must come first
            // in reading order.
            this.prefixSerializable.setPrefix(from);
        }
        return new ReadyPrefixMessage(from);
    }
}
