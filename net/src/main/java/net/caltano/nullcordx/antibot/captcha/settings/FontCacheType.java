/*
 * Serializes lists of rendered captcha fonts to cache files and reads them back, with one enum
 * constant per storage choice: raw binary, compressed binary, or no caching. Both binary constants
 * share the private save and load routines, which write and read the same big-endian int layout
 * through a heap ByteBuf from the settings-chosen allocator. The compressed constant adds IOUtils
 * compression between that layout and the file. Each binary path releases its buffers in finally
 * blocks, so a caller supplies a file and gets a FontListData back or an exception.
 */
package net.caltano.nullcordx.antibot.captcha.settings;

import io.netty.buffer.ByteBuf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import net.caltano.nullcordx.antibot.captcha.FontListData;
import net.caltano.nullcordx.antibot.captcha.RenderedFont;
import net.caltano.nullcordx.antibot.captcha.RenderedGlyph;
import net.caltano.nullcordx.antibot.captcha.RenderedGlyphListData;
import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.objects.ObjectSet;
import net.caltano.nullcordx.utils.IOUtils;

public enum FontCacheType {
	BIN {
		@Override
		public String getCacheFileName(String hash) {
			return hash + ".bin";
		}

		@Override
		public FontListData loadFontFromCache(String fontFamily, File file) throws Exception {
			// The whole file is read into memory and copied into a buffer so load can parse it
			// with ByteBuf reads; a truncated file makes a read past the end throw inside load.
			byte[] source = Files.readAllBytes(file.toPath());
			ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
			try {
				buffer.writeBytes(source);
				return load(fontFamily, buffer);
			} finally {
				CachedPacket.releaseByteBufSafe(buffer);
			}
		}

		@Override
		public void saveFontToCache(FontListData font, File file) throws Exception {
			ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
			try {
				save(buffer, font);
				try (BufferedOutputStream outputStream = new BufferedOutputStream(
						java.nio.file.Files.newOutputStream(file.toPath()))) {
					// The readable length is captured first because each readByte advances the
					// reader index, so the loop copies exactly the bytes save produced.
					int len = buffer.readableBytes();
					for (int i = 0; i < len; i++) {
						outputStream.write(buffer.readByte());
					}
				}
			} finally {
				CachedPacket.releaseByteBufSafe(buffer);
			}
		}

	},
	BINZ {
		@Override
		public String getCacheFileName(String hash) {
			return hash + ".binz";
		}

		@Override
		public FontListData loadFontFromCache(String fontFamily, File file) throws Exception {
			byte[] source = Files.readAllBytes(file.toPath());

			ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
			ByteBuf uncompressed = null;
			try {
				buffer.writeBytes(source);
				// The compressed source buffer is released right after decompression, since only
				// the decompressed copy is parsed.
				uncompressed = IOUtils.decompress(buffer);
			} finally {
				CachedPacket.releaseByteBufSafe(buffer);
			}

			// A null from decompress is treated as an empty font family rather than an error.
			if(uncompressed == null) return new FontListData(fontFamily, Collections.emptyList());
			try {
				return load(fontFamily, uncompressed);
			} finally {
				CachedPacket.releaseByteBufSafe(uncompressed);
			}
		}

		@Override
		public void saveFontToCache(FontListData font, File file) throws Exception {
			ByteBuf buffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
			ByteBuf uncompressed = null;
			try {
				save(buffer, font);
				uncompressed = IOUtils.compress(buffer);
			} finally {
				CachedPacket.releaseByteBufSafe(buffer);
			}

			// When compression yields null nothing is written, so no cache file is created.
			if(uncompressed == null) return;
			try (BufferedOutputStream outputStream = new BufferedOutputStream(
					java.nio.file.Files.newOutputStream(file.toPath()))) {
				int len = uncompressed.readableBytes();
				for (int i = 0; i < len; i++) {
					outputStream.write(uncompressed.readByte());
				}
			} finally {
				CachedPacket.releaseByteBufSafe(uncompressed);
			}
		}
	},
	/**
	 * Turns caching off: no file name, null on load and a no-op save, so callers must check for
	 * null before using either result.
	 */
	NONE {
		@Override
		public String getCacheFileName(String hash) {
			return null;
		}

		@Override
		public FontListData loadFontFromCache(String fontFamily, File file) throws Exception {
			return null;
		}

		@Override
		public void saveFontToCache(FontListData font, File file) throws Exception {

		}
	};

	public abstract String getCacheFileName(String hash);

	public abstract FontListData loadFontFromCache(String fontFamily, File file) throws Exception;

	public abstract void saveFontToCache(FontListData font, File file) throws Exception;

	/**
	 * Writes the pixel count width*height followed by one boolean byte per pixel, so a 3x2 glyph
	 * costs 4 bytes for the count plus 6 bytes of flags; bits at or beyond that count are not
	 * stored.
	 */
	private static void writeBitSet(int width, int height, BitSet data, ByteBuf buffer) {
		int size = width * height;
		buffer.writeInt(size);
		for(int i = 0; i < size; ++i) {
			buffer.writeBoolean(data.get(i));
		}
	}

	/**
	 * Mirrors writeBitSet: reads the count, then sets only the bits whose byte is true, leaving
	 * the rest clear.
	 */
	private static BitSet readBitSet(ByteBuf buffer) {
		int size = buffer.readInt();
		BitSet bitSet = new BitSet(size);
		for(int i = 0; i < size; ++i) {
			if(buffer.readBoolean()) {
				bitSet.set(i);
			}
		}
		return bitSet;
	}

	/**
	 * Reads the layout save produced: font count, then per font the number of symbol entries, then
	 * per symbol its code, glyph count and each glyph's width, height and bit set. A leftover byte
	 * fails the load and a short buffer makes the reads throw, so a cache file either matches
	 * exactly or is rejected.
	 */
	private static FontListData load(String fontFamily, ByteBuf buffer) {
		List<RenderedFont> renderedFontList = new ArrayList<>();

		int counterFonts = buffer.readInt();
		for(int i = 0; i < counterFonts; ++i) {
			int counterGlyphLists = buffer.readInt();
			Int2ObjectMap<RenderedGlyphListData> renderedGlyphListDataInt2ObjectMap = new Int2ObjectOpenHashMap<>();
			for(int i2 = 0; i2 < counterGlyphLists; ++i2) {
				// The symbol is stored as an int but narrowed to char here, so only its low 16
				// bits become the map key.
				char symbol = (char) buffer.readInt();
				List<RenderedGlyph> glyphs = new ArrayList<>();
				int counterGlyphs = buffer.readInt();
				for(int i3 = 0; i3 < counterGlyphs; ++i3) {
					int w = buffer.readInt();
					int h = buffer.readInt();
					BitSet data = readBitSet(buffer);
					glyphs.add(new RenderedGlyph(symbol, data, w, h));
				}
				renderedGlyphListDataInt2ObjectMap.put(symbol, new RenderedGlyphListData(symbol, glyphs));
			}
			renderedFontList.add(new RenderedFont(renderedGlyphListDataInt2ObjectMap));
		}

		if(buffer.isReadable()) {
			throw new IllegalStateException("Font larger than expected. Extra bytes: " + buffer.readableBytes());
		}

		return new FontListData(fontFamily, renderedFontList);
	}

	/**
	 * Writes each count before the items it covers so load can size its loops; symbols are written
	 * in the map's iteration order, and load rebuilds the map by key.
	 */
	private static void save(ByteBuf buffer, FontListData fontListData) {
		List<RenderedFont> renderedFontList = fontListData.getRenderedFonts();
		buffer.writeInt(renderedFontList.size());
		for(final RenderedFont renderedFont : renderedFontList) {
			Int2ObjectMap<RenderedGlyphListData> renderedGlyphListDataInt2ObjectMap = renderedFont.getCharToGlyphs();
			ObjectSet<Int2ObjectMap.Entry<RenderedGlyphListData>> entries = renderedGlyphListDataInt2ObjectMap.int2ObjectEntrySet();
			buffer.writeInt(entries.size());
			for(final Int2ObjectMap.Entry<RenderedGlyphListData> gldEntry : entries) {
				int symbol = gldEntry.getIntKey();
				buffer.writeInt(symbol);

				RenderedGlyphListData renderedGlyphListData = gldEntry.getValue();
				List<RenderedGlyph> glyphs = renderedGlyphListData.getData();
				buffer.writeInt(glyphs.size());
				for(final RenderedGlyph renderedGlyph : glyphs) {
					int w = renderedGlyph.getWidth();
					int h = renderedGlyph.getHeight();
					BitSet data = renderedGlyph.getData();
					buffer.writeInt(w);
					buffer.writeInt(h);
					writeBitSet(w, h, data, buffer);
				}
			}
		}
	}

}
