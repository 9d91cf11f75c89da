package net.caltano.nullcordx.commands;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.BungeeCord;
import net.caltano.nullcordx.ProxyTestSupport;
import net.caltano.nullcordx.natives.CompressionType;
import net.caltano.nullcordx.natives.Natives;

import org.junit.jupiter.api.Test;

/**
 * "nullcordx testcompression <level>" typed at the console reports, off the command
 * thread, each compression type's speeds and then the total time.
 */
class ConsoleTestCompressionCommandTest {

    @Test
    void consoleIsToldEachTypesResultAndTheFinish() throws Exception {
        ProxyTestSupport.startProxy(n -> {});
        // The console's answers go to the proxy logger, so these are the lines it is told.
        List<String> told = ProxyTestSupport.messages(BungeeCord.getInstance().getLogger());

        BungeeCord.getInstance().getPluginManager()
                .dispatchCommand(BungeeCord.getInstance().getConsole(), "nullcordx testcompression 1");
        // The start line is logged before the test itself runs off the command thread.
        assertTrue(told.stream().anyMatch(m -> m.contains("Started compression test")), told.toString());

        // Every type at level 1 gets up to 150 s to finish, polled every 200 ms.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(150);
        while (told.stream().noneMatch(m -> m.contains("Compression test finished in"))
                && System.nanoTime() < deadline) {
            Thread.sleep(200L);
        }
        assertTrue(told.stream().anyMatch(m -> m.contains("Compression test finished in")), told.toString());
        // a type whose library is missing falls back to the Java factory and is reported once, as java
        for (CompressionType type : CompressionType.values()) {
            String name = Natives.loadCompression(type).getName();
            assertTrue(told.stream().anyMatch(m -> m.contains(name + ": Compression speed: ") && m.contains("(OP: ")
                    && m.contains("Decompression speed: ")), name + " " + told);
        }
    }
}
