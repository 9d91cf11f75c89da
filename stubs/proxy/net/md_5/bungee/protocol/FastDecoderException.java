// Stand-in for the host proxy: the quiet decoder exception that the project's host-package files
// throw. Written from its callers.
package net.md_5.bungee.protocol;

import io.netty.handler.codec.DecoderException;

/**
 * A decoder exception without a stack trace, so a flood of bad input costs little.
 */
public class FastDecoderException extends DecoderException
{

    public FastDecoderException(String message)
    {
        super( message );
    }

    @Override
    public synchronized Throwable initCause(Throwable cause)
    {
        return this;
    }

    @Override
    public synchronized Throwable fillInStackTrace()
    {
        return this;
    }
}
