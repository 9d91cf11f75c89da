/*
 * Holds a string key, an int key and a raw payload as a Brigadier argument type that cannot read
 * command input.
 */
package net.caltano.nullcordx.protocol;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import lombok.Data;

@Data
public class WrappedArgumentType implements ArgumentType<Object> {

    public final String actualKey;

    public final int actualIntKey;

    public final byte[] actualPayload;

    @Override
    public Object parse(StringReader stringReader) throws CommandSyntaxException {
        // Any call to parse throws, so this type can carry its data but never parse a command
        // string.
        throw new UnsupportedOperationException("Not supported.");
    }
}
