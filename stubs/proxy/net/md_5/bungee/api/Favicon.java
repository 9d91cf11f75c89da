// Stand-in for the host proxy: the served Favicon with the proxy's addition, create(InputStream,
// float), which writes the image as a PNG at the given compression level.
package net.md_5.bungee.api;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class Favicon {

    private static final String PREFIX = "data:image/png;base64,";

    private static final TypeAdapter<Favicon> FAVICON_TYPE_ADAPTER = new TypeAdapter<Favicon>() {
        @Override
        public void write(JsonWriter out, Favicon value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.getEncoded());
            }
        }

        @Override
        public Favicon read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return create(in.nextString());
        }
    };

    private final String encoded;

    private Favicon(String encoded) {
        this.encoded = encoded;
    }

    public static TypeAdapter<Favicon> getFaviconTypeAdapter() {
        return FAVICON_TYPE_ADAPTER;
    }

    /**
     * The image must be 64 by 64 pixels.
     */
    public static Favicon create(BufferedImage image) {
        return create(image, null);
    }

    /**
     * Reads an image and writes it as a PNG with the given compression level, from 0 (strongest)
     * to 1 (weakest).
     */
    public static Favicon create(InputStream in, float level) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) {
            throw new IOException("Not a readable image");
        }
        return create(image, level);
    }

    private static Favicon create(BufferedImage image, Float level) {
        if (image.getWidth() != 64 || image.getHeight() != 64) {
            throw new IllegalArgumentException("Server icon must be exactly 64x64 pixels");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
            try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
                writer.setOutput(out);
                ImageWriteParam param = writer.getDefaultWriteParam();
                if (level != null && param.canWriteCompressed()) {
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionQuality(Math.max(0f, Math.min(1f, level)));
                }
                writer.write(null, new IIOImage(image, null, null), param);
            } finally {
                writer.dispose();
            }
        } catch (IOException ex) {
            // BungeeCord wraps this failure in an AssertionError.
            throw new UncheckedIOException(ex);
        }
        // No size check: BungeeCord rejects an encoded icon longer than Short.MAX_VALUE characters
        // with an IllegalArgumentException.
        return create(PREFIX + Base64.getEncoder().encodeToString(bytes.toByteArray()));
    }

    public static Favicon create(String encodedString) {
        return new Favicon(encodedString);
    }

    public String getEncoded() {
        return encoded;
    }
}
