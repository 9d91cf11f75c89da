/*
 * Benchmarks the compression backend of each compression type from a console command. The started
 * thread builds 2048 random direct buffers and compresses them once with the Java backend at the
 * requested level, as shared decompression input. It then runs each backend through a
 * CompressionCounterTask on a single-thread executor, one backend after another. Each counter task
 * drives a CompressionTestTask and then a DecompressionTestTask on their own threads, sampling and
 * resetting their counters every second for ten seconds. Per-second averages go back to the
 * sender, and every buffer is released in finally blocks once the runs end or an error is logged.
 */
package net.caltano.nullcordx.commands.proxy.console;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

import lombok.Data;
import lombok.SneakyThrows;
import net.md_5.bungee.api.CommandSender;
import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.chat.modern.ReadyComponentMessage;
import net.caltano.nullcordx.commands.CommandNodeBungee;
import net.caltano.nullcordx.natives.CompressionType;
import net.caltano.nullcordx.natives.Natives;
import net.caltano.nullcordx.natives.compression.Compressor;
import net.caltano.nullcordx.natives.compression.CompressorFactory;
import net.caltano.nullcordx.natives.compression.Decompressor;
import net.caltano.nullcordx.statistics.StatisticsManagerImpl;

public class ConsoleTestCompressionCommand extends CommandNodeBungee {

    private final Logger logger;

    public ConsoleTestCompressionCommand(CommandNodeBungee root,
                                  Logger logger) {
        super(root, "testcompression");
        this.logger = logger;
    }

    @Override
    public List<ReadyComponentMessage> getDescription(CommandSender sender) {
        return Collections.singletonList(
                getMessagesSettings(sender)
                        .MESSAGES.NULLCORDX.CONSOLE_TEST_COMPRESSION_DESCRIPTION
        );
    }

    @Override
    public void onExecute(CommandSender sender, String[] args) {
        // Exactly one argument, the compression level, is accepted; any other count prints this
        // node's help.
        if (args.length != 1) {
            sendCurrentHelp(sender);
            return;
        }

        int level;
        try {
            // Any parse failure, including an overflowing value such as 99999999999, ends the
            // command with a message. The level is not range-checked here and goes straight to
            // createCompressor.
            level = Integer.parseInt(args[0]);
        } catch (Exception ex) {
            sender.sendMessage(getMessagesSettings(sender)
                    .MESSAGES.NULLCORDX.NUMBER_PARSE_FAILED);
            return;
        }

        sender.sendMessage(getMessagesSettings(sender)
                .MESSAGES.NULLCORDX.TEST_COMPRESSION_STARTED);

        // Each backend takes roughly twenty seconds, so the work runs on its own thread and the
        // command returns at once. Results reach the sender later as messages.
        Thread thread = new Thread(() -> {
            long start = System.currentTimeMillis();
            Random random = new Random();
            List<ByteBuf> uncompressedBuffs = createRandomByteBufs(random);
            try {
                // Reference compressed data always comes from the Java backend at the requested
                // level, so every backend's decompressor is measured on the same Java-produced
                // streams.
                CompressorFactory defaultFactory = Natives.loadCompression(CompressionType.JAVA);
                try (Compressor compressor = defaultFactory.createCompressor(level)) {
                    List<CompressionData> compressedBuffs = createCompressedByteBufs(compressor, uncompressedBuffs);
                    try {
                        // A set, so a factory instance returned for several types is benchmarked
                        // only once.
                        Set<CompressorFactory> factories = new HashSet<>();
                        for(CompressionType compressionType : CompressionType.values()) {
                            factories.add(Natives.loadCompression(compressionType));
                        }

                        // With one thread, backends are measured one at a time rather than
                        // competing for CPU.
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        try {
                            for(CompressorFactory compressorFactory : factories) {
                                sender.sendMessage(getMessagesSettings(sender)
                                        .MESSAGES.NULLCORDX.TEST_COMPRESSION_TEST.replace("type", compressorFactory.getName()));

                                // get() blocks until this backend's run of about twenty seconds is
                                // done. A failure here skips the remaining backends and the finish
                                // message.
                                CompressionResult compressionResult = executor.submit(new CompressionCounterTask(uncompressedBuffs, compressedBuffs, level, compressorFactory)).get();
                                sender.sendMessage(getMessagesSettings(sender)
                                        .MESSAGES.NULLCORDX.TEST_COMPRESSION_RESULT
                                        .replace("type", compressorFactory.getName())
                                        .replace("compression",
                                                StatisticsManagerImpl.bytesIntoHumanReadable(compressionResult.getCompressedBytes())
                                                        + " (OP: " + compressionResult.getCompressedOperations() + ")")
                                        .replace("decompression",
                                                StatisticsManagerImpl.bytesIntoHumanReadable(compressionResult.getDecompressedBytes())
                                                        + " (OP: " + compressionResult.getDecompressedOperations() + ")")
                                );
                            }
                            // Elapsed wall time in milliseconds, covering buffer creation, the
                            // reference compression and all backend runs.
                            long end = System.currentTimeMillis();
                            sender.sendMessage(getMessagesSettings(sender)
                                    .MESSAGES.NULLCORDX.TEST_COMPRESSION_FINISH
                                    .replace("time", (end-start) + ""));
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE,"Failed to test compression", ex);
                        } finally {
                            // shutdownNow interrupts a counter task that is still sleeping; that
                            // task's finally then tells its worker loop to stop.
                            executor.shutdownNow();
                        }
                    } finally {
                        // Each reference buffer is owned by this method and released once, whether
                        // or not the runs succeeded.
                        for(CompressionData compressionData : compressedBuffs) {
                            CachedPacket.releaseByteBufSafe(compressionData.getBuf());
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE,"Failed to compress", ex);
                }
            } finally {
                // The random inputs are released last, after the compressed copies, whatever
                // failed above.
                for(ByteBuf buf : uncompressedBuffs) {
                    CachedPacket.releaseByteBufSafe(buf);
                }
            }
        });
        thread.start();
    }

    /**
     * Builds 2048 direct buffers of 1 to 131072 random bytes each. Sizes average about 64 KiB, so
     * roughly 128 MiB of native memory is held for the whole test. Random bytes compress poorly,
     * so compressed sizes stay close to input sizes.
     */
    private List<ByteBuf> createRandomByteBufs(Random random) {
        List<ByteBuf> tmp = new ArrayList<>();
        for(int i = 0; i < 2048; i++) {
            int randomSize = random.nextInt(131072) + 1;
            ByteBuf byteBuf = ByteBufAllocator.DEFAULT.directBuffer(randomSize);
            for(int k = 0; k < randomSize; k++) {
                // writeByte keeps only the low eight bits of each random int.
                byteBuf.writeByte(random.nextInt());
            }
            tmp.add(byteBuf);
        }
        return tmp;
    }

    private List<CompressionData> createCompressedByteBufs(Compressor compressor,
                                                           List<ByteBuf> byteBufs) throws DataFormatException {
        List<CompressionData> tmp = new ArrayList<>();
        for(ByteBuf uncompressed : byteBufs) {
            int uncompressedSize = uncompressed.readableBytes();
            // The output starts at the input's size. The CompressionData built below records the
            // original length, so decompression can allocate and request exactly that many bytes.
            ByteBuf compressedTest = ByteBufAllocator.DEFAULT
                    .directBuffer(uncompressedSize);
            // A retained duplicate has its own reader index, so deflate consumes the duplicate and
            // the source buffer stays readable for the compression tasks.
            ByteBuf newUncompressed = uncompressed.retainedDuplicate();
            try {
                compressor.deflate(newUncompressed, compressedTest);
                tmp.add(new CompressionData(
                        compressedTest,
                        uncompressedSize
                ));
            } finally {
                CachedPacket.releaseByteBufSafe(newUncompressed);
            }
        }
        return tmp;
    }

    /**
     * Per-second averages from one backend's run: output bytes and deflate calls for compression,
     * input bytes and inflate calls for decompression.
     */
    @Data
    private static final class CompressionResult {

        private final long compressedBytes;
        private final long compressedOperations;

        private final long decompressedBytes;
        private final long decompressedOperations;

    }

    /**
     * Pairs a Java-compressed buffer with its original length, which inflate needs as its expected
     * output size.
     */
    @Data
    private static final class CompressionData {

        private final ByteBuf buf;
        private final int uncompressedSize;
    }

    /**
     * Compresses randomly chosen inputs in a loop until finished is set. bytes sums compressed
     * output sizes and operations counts deflate calls; CompressionCounterTask reads and resets
     * both each second. Lombok generates the constructor for the three final fields and the
     * accessors used there.
     */
    @Data
    private static class CompressionTestTask implements Runnable {

        private final List<ByteBuf> buffs;
        private final CompressorFactory compressorFactory;
        private final int level;

        private boolean finished = false;

        private long bytes = 0;
        private long operations = 0;

        /**
         * SneakyThrows lets checked compression exceptions escape run, which ends the worker
         * thread.
         */
        @SneakyThrows
        @Override
        public void run() {
            Random random = new Random();
            try (Compressor compressor = compressorFactory.createCompressor(level)) {
                while (!finished) {
                    // Each iteration takes its own retained duplicate, so deflate can consume it
                    // without moving the shared buffer's reader index. The duplicate is released
                    // in finally.
                    ByteBuf uncompressed = buffs.get(random.nextInt(buffs.size())).retainedDuplicate();
                    try {
                        ByteBuf compressedOut = ByteBufAllocator.DEFAULT.directBuffer(uncompressed.readableBytes());
                        try {
                            compressor.deflate(uncompressed, compressedOut);
                            // Counts output bytes; with incompressible random data this stays
                            // close to the input throughput.
                            bytes += compressedOut.readableBytes();
                            operations++;
                        } finally {
                            CachedPacket.releaseByteBufSafe(compressedOut);
                        }
                    } finally {
                        CachedPacket.releaseByteBufSafe(uncompressed);
                    }
                }
            }
        }

    }

    /**
     * The same loop as CompressionTestTask, but it inflates the shared Java-compressed buffers
     * with this backend's decompressor.
     */
    @Data
    private static class DecompressionTestTask implements Runnable {

        private final List<CompressionData> buffs;
        private final CompressorFactory compressorFactory;

        private boolean finished = false;

        private long bytes = 0;
        private long operations = 0;

        @SneakyThrows
        @Override
        public void run() {
            Random random = new Random();
            try (Decompressor decompressor = compressorFactory.createDecompressor()) {
                while (!finished) {
                    CompressionData compressionData = buffs.get(random.nextInt(buffs.size()));
                    ByteBuf compressed = compressionData.getBuf().retainedDuplicate();
                    int size = compressionData.getUncompressedSize();
                    int compressedSize = compressed.readableBytes(); // size of compressed buffer
                    try {
                        ByteBuf uncompressedOut = ByteBufAllocator.DEFAULT.directBuffer(size);
                        try {
                            // The original length is passed as the expected size, for example
                            // 70000 for a buffer created from 70000 random bytes.
                            decompressor.inflate(compressed, uncompressedOut, size);
                            // Counts compressed input bytes, not inflated output, so both phases
                            // report figures near the compressed size.
                            bytes += compressedSize;
                            operations++;
                        } finally {
                            CachedPacket.releaseByteBufSafe(uncompressedOut);
                        }
                    } finally {
                        CachedPacket.releaseByteBufSafe(compressed);
                    }
                }
            }
        }

    }

    /**
     * Measures one backend in two back-to-back ten-second phases and returns per-second averages.
     */
    private static class CompressionCounterTask implements Callable<CompressionResult> {

        private final List<ByteBuf> uncompressed;
        private final List<CompressionData> compressed;
        private final int level;

        private final CompressorFactory compressorFactory;

        @Override
        public CompressionResult call() throws Exception {
            CompressionTestTask compressionTestTask = new CompressionTestTask(uncompressed, compressorFactory, level);

            long averageCompressedBytes;
            long averageCompressedOperations;
            try {
                Thread compressionThread =  new Thread(compressionTestTask);
                compressionThread.start();

                long compressedBytes = 0;
                long compressedOperations = 0;

                long count = 0;
                // Samples once a second for ten seconds, summing and zeroing the counters. For
                // example, samples totalling 500 MiB give an average of 50 MiB per second.
                for(int i = 0; i < 10; i++) {
                    Thread.sleep(1_000L);
                    compressedBytes += compressionTestTask.getBytes();
                    compressedOperations += compressionTestTask.getOperations();

                    compressionTestTask.setBytes(0);
                    compressionTestTask.setOperations(0);
                    count++;
                }
                // count is always 10 here, so the division cannot be by zero.
                averageCompressedBytes = (compressedBytes / count);
                averageCompressedOperations = (compressedOperations / count);
            } finally {
                // Setting finished in finally stops the worker loop after its current iteration,
                // even when sleep was interrupted.
                compressionTestTask.setFinished(true);
            }

            // Decompression starts only after compression has been told to stop, though the
            // compression thread may still be finishing its last iteration.
            DecompressionTestTask decompressionTestTask = new DecompressionTestTask(compressed,
                    compressorFactory);

            long averageDecompressedBytes;
            long averageDecompressedOperations;
            try {
                Thread decompressionThread =  new Thread(decompressionTestTask);
                decompressionThread.start();

                long decompressedBytes = 0;
                long decompressedOperations = 0;

                long count = 0;
                for(int i = 0; i < 10; i++) {
                    Thread.sleep(1_000L);
                    decompressedBytes += decompressionTestTask.getBytes();
                    decompressedOperations += decompressionTestTask.getOperations();

                    decompressionTestTask.setBytes(0);
                    decompressionTestTask.setOperations(0);
                    count++;
                }
                averageDecompressedBytes = (decompressedBytes / count);
                averageDecompressedOperations = (decompressedOperations / count);
            } finally {
                decompressionTestTask.setFinished(true);
            }

            return new CompressionResult(averageCompressedBytes,
                    averageCompressedOperations,
                    averageDecompressedBytes,
                    averageDecompressedOperations
            );
        }

        public CompressionCounterTask(List<ByteBuf> uncompressed,
                               List<CompressionData> compressed,
                               int level,
                               CompressorFactory compressorFactory) {
            this.uncompressed = uncompressed;
            this.compressed = compressed;
            this.level = level;
            this.compressorFactory = compressorFactory;
        }

    }

}
