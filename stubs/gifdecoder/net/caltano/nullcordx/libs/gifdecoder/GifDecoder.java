package net.caltano.nullcordx.libs.gifdecoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Stand-in: the gif decoder the sources import under this name is not served as such. It hands
 * on to the served com.madgag:animated-gif-lib decoder (shaded into libs) and adds the
 * read(File) that the callers use. read returns 0 on success, like the other read methods.
 */
public class GifDecoder extends com.madgag.gif.fmsware.GifDecoder {

    public int read(File file) {
        try (InputStream is = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
            return read(is);
        } catch (IOException e) {
            return STATUS_OPEN_ERROR;
        }
    }
}
