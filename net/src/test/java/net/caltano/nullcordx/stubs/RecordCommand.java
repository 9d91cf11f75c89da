package net.caltano.nullcordx.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Test helper: a harmless command for the external blacklist handler's command lists. Run as
 * "java -cp TEST_CLASSES net.caltano.nullcordx.stubs.RecordCommand FILE ARGS...", it appends ARGS
 * as one line to FILE.
 */
public final class RecordCommand {

    public static void main(String[] args) throws Exception {
        // args[0] is the file and the rest become one space-joined line; with no further arguments
        // a bare newline is appended.
        String line = String.join(" ", Arrays.copyOfRange(args, 1, args.length)) + "\n";
        Files.writeString(Path.of(args[0]), line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The command line that runs this class with the given arguments, in the settings' form. */
    public static String commandLine(Path file, String args) throws Exception {
        // The classpath root this class was loaded from, so the child JVM finds it.
        Path classes = Path.of(RecordCommand.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Parts are joined with single spaces and not quoted, so a path holding a space splits the
        // command.
        return Path.of(System.getProperty("java.home"), "bin", "java") + " -cp " + classes + " "
                + RecordCommand.class.getName() + " " + file + " " + args;
    }

    private RecordCommand() {
    }
}
