/*
 * Lazily creates and owns a native packet compressor and a java.util.zip Deflater that share one
 * compression level. Each getter builds its object on first use and returns the same instance
 * afterwards. close releases whichever objects were created and marks the wrapper closed, after
 * which both getters throw IllegalStateException.
 */
package net.caltano.nullcordx.utils;

import java.io.IOException;
import java.util.zip.Deflater;

import net.caltano.nullcordx.natives.Natives;
import net.caltano.nullcordx.natives.compression.Compressor;

public class WrappedCompressors {

	private final int level;
	private Compressor compressor = null;
	private Deflater deflater = null;
	private boolean closed = false;

	public Compressor getCompressor() {
		if (this.closed) {
			throw new IllegalStateException("WrappedCompressor is closed!");
		}

		if (this.compressor == null) {
			this.compressor = Natives.getCachedPacketCompressorFactory().createCompressor(this.level);
		}

		return this.compressor;
	}

	public Deflater getDeflater() {
		if (this.closed) {
			throw new IllegalStateException("WrappedCompressor is closed!");
		}

		if (this.deflater == null) {
			// The true flag selects raw deflate output with no zlib header or checksum.
			this.deflater = new Deflater(this.level, true);
		}

		return this.deflater;
	}

	public void close() {
		// Repeated close calls do nothing.
		if (this.closed) {
			return;
		}

		try {
			if (this.deflater != null) {
				this.deflater.end();
			}
			if (this.compressor != null) {
				try {
					this.compressor.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		} finally {
			// Set even if closing the compressor throws, so a later close returns at once.
			this.closed = true;
		}
	}

	public int getLevel() {
		return this.level;
	}

	public boolean isClosed() {
		return this.closed;
	}

	public WrappedCompressors(final int level) {
		this.level = level;
	}
}
