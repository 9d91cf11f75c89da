package net.caltano.nullcordx.antibot.captcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import io.netty.buffer.ByteBuf;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.ProxyTestSupport;
import net.caltano.nullcordx.antibot.captcha.settings.CaptchaDataSettings;
import net.caltano.nullcordx.antibot.captcha.settings.GifCacheType;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.AnimatedFramedPuzzleGenerationTask;
import net.caltano.nullcordx.cache.CachedCaptchaManagerImpl;
import net.caltano.nullcordx.cache.CachedCaptchaPacketsImpl;
import net.caltano.nullcordx.cache.CachedMapDataPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesAnimatedFramedPuzzleImpl;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.config.FilePaths;
import net.caltano.nullcordx.config.captcha.AnimatedFramedCaptchaSettings;
import net.caltano.nullcordx.config.captcha.AnimatedFramedPuzzleSettings;
import net.caltano.nullcordx.config.captcha.AnimatedHandCaptchaSettings;
import net.caltano.nullcordx.config.captcha.FramedCaptchaSettings;
import net.caltano.nullcordx.config.captcha.FramedPuzzleSettings;
import net.caltano.nullcordx.config.captcha.HandCaptchaSettings;
import net.caltano.nullcordx.config.captcha.PickCaptchaSettings;
import net.caltano.nullcordx.utils.CompressorThreadLocal;

/**
 * Captcha generation as asyncLoad() runs it, with every captcha check in the java normal mode.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CaptchaGeneratorTest {

    private static final File CACHE = new File("NullCordX/cache/captcha");
    private static final List<String> FAILURES = new ArrayList<>();
    private static NullCordXImpl nullCordX;

    @BeforeAll
    static void start() throws Exception {
        Logger.getLogger("Proxy").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // the captcha parts' own errors (the start logs others, e.g. an absent GeoIP database)
                if (record.getLevel() == Level.SEVERE && String.valueOf(record.getSourceClassName()).contains("aptcha")) {
                    FAILURES.add(record.getMessage() + ": " + record.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        deleteTree(new File("NullCordX/cache"));
        writePickGroups();
        BufferedImage frame = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        GifCacheType.GIF.saveGifToCache(new BufferedGif(List.of(frame, frame, frame)), new File("NullCordX/background.gif"));
        FilePaths gif = new FilePaths(List.of("background.gif"));
        nullCordX = ProxyTestSupport.startProxy(n -> {
            AntibotSettings.IMP.ANTIBOT.MODES.JAVA.NORMAL = List.of("hand-captcha", "animated-hand-captcha",
                    "framed-captcha", "animated-framed-captcha", "framed-puzzle", "animated-framed-puzzle", "pick-captcha");
            HandCaptchaSettings.IMP.HAND_CAPTCHA.IMAGES_COUNT = 2;
            AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.IMAGES_COUNT = 2;
            // one gif for all three animated types (each clears the others' gifs from the shared cache)
            AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.GIFS_PATH = gif;
            AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.GIFS_PATH = gif;
            AnimatedFramedPuzzleSettings.IMP.ANIMATED_FRAMED_PUZZLE.GIFS_PATH = gif;
            FramedCaptchaSettings.IMP.FRAMED_CAPTCHA.IMAGES_COUNT = 2;
            AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.IMAGES_COUNT = 2;
            FramedPuzzleSettings.IMP.FRAMED_PUZZLE.IMAGES_COUNT = 2;
            AnimatedFramedPuzzleSettings.IMP.ANIMATED_FRAMED_PUZZLE.IMAGES_COUNT = 2;
            PickCaptchaSettings.IMP.PICK_CAPTCHA.IMAGES_COUNT = 2;
        });
        awaitGeneration();
    }

    @Test
    @Order(1)
    void everyUsedTypeGeneratesHoldersWithAnAnswerAndMapDataForEverySupportedProtocol() {
        assertEquals(List.of(), FAILURES);
        for (CachedCaptchaPacketsImpl<?> packets : allPackets()) {
            assertEquals(2, packets.getCaptchas().length, packets.getName());
            for (CaptchaHolderImpl<?> holder : packets.getCaptchas()) {
                assertNotNull(holder.getCaptcha(), packets.getName());
                // the puzzles' default layers hold no code and pick keeps its answers per frame
                if (allPackets().indexOf(packets) < 4) {
                    assertNotNull(holder.getAnswer(), packets.getName());
                    assertTrue(!holder.getAnswer().getAnswer().isEmpty(), packets.getName());
                }
                for (int protocol : ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED) {
                    ByteBuf buf = holder.getByteBufByProtocol(protocol);
                    assertTrue(buf != null && buf.readableBytes() > 0, packets.getName() + " " + protocol);
                }
            }
        }
    }

    @Test
    @Order(1)
    void theGifGivenInTheSettingsIsTheAnimatedBackgroundAndIsCached() {
        for (var holder : manager().getCachedAnimatedHandCaptchaPackets().getCaptchas()) {
            assertEquals(3, holder.getCaptcha().getFrames().size()); // the gif's frames, not FRAMES_COUNT
        }
        String checksum = nullCordX.getCaptchaGenerator().getCaptchaDataSettings().getAllGifs().get(0).getChecksum();
        assertTrue(new File(CaptchaDataSettings.GLOBAL_GIFS_CACHE_DIRECTORY, checksum).list().length > 0);
    }

    @Test
    @Order(2)
    void aSecondLoadReadsTheCaptchasFromEitherDiskCacheAndAChangedSettingRegeneratesThem() throws Exception {
        for (String type : List.of("binz", "bin")) {
            if (!type.equals(CaptchaSettings.IMP.CAPTCHA.CAPTCHA_CACHE_TYPE)) {
                CaptchaSettings.IMP.CAPTCHA.CAPTCHA_CACHE_TYPE = type;
                reload();
            }
            Map<File, Long> times = cacheFileTimes();
            Map<String, String> answers = answers();
            assertTrue(times.size() >= allPackets().size() * 2, times.toString());
            assertTrue(times.keySet().stream().allMatch(f -> f.getName().endsWith("." + type)), times.toString());
            reload();
            assertEquals(times, cacheFileTimes());
            assertEquals(answers, answers());
            for (CachedCaptchaPacketsImpl<?> packets : allPackets()) {
                for (CaptchaHolderImpl<?> holder : packets.getCaptchas()) {
                    assertTrue(holder.getByteBufByProtocol(ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED.get(0)).readableBytes() > 0);
                }
            }
        }

        Map<String, String> answers = answers();
        HandCaptchaSettings.IMP.HAND_CAPTCHA.POST_RENDER = "Ripple>Dithering";
        reload();
        answers().forEach((key, answer) -> assertEquals(key.startsWith("HandCaptcha"), !Objects.equals(answers.get(key), answer), key));
    }

    @Test
    @Order(3)
    void regenRebuildsOnlyDirtyCaptchasAndForceregenRebuildsAll() throws Exception {
        CaptchaHolderImpl<?>[] hand = manager().getCachedHandCaptchaPackets().getCaptchas();
        Object dirty = hand[0].getCaptcha();
        Object clean = hand[1].getCaptcha();
        hand[0].setDirty(true);
        dispatch("nullcordx captcha regen");
        awaitGeneration();
        assertNotEquals(dirty, hand[0].getCaptcha());
        assertSame(clean, hand[1].getCaptcha());

        Map<CaptchaHolderImpl<?>, Object> before = new HashMap<>();
        for (CachedCaptchaPacketsImpl<?> packets : allPackets()) {
            for (CaptchaHolderImpl<?> holder : packets.getCaptchas()) {
                before.put(holder, holder.getCaptcha());
            }
        }
        Map<File, Long> times = cacheFileTimes();
        Thread.sleep(1100); // file times of the rewrite differ
        dispatch("nullcordx captcha forceregen");
        assertTrue(nullCordX.getCaptchaGenerator().generateImages(ForkJoinPool.commonPool(), true, true), "not already running");
        awaitGeneration();
        assertEquals(List.of(), FAILURES);
        for (CachedCaptchaPacketsImpl<?> packets : allPackets()) {
            for (CaptchaHolderImpl<?> holder : packets.getCaptchas()) {
                assertNotNull(holder.getCaptcha());
                assertTrue(!before.containsKey(holder), packets.getName() + " kept its holders");
            }
        }
        Map<File, Long> after = cacheFileTimes();
        for (Map.Entry<File, Long> entry : times.entrySet()) {
            assertTrue(after.get(entry.getKey()) > entry.getValue(), entry.getKey() + " not rewritten");
        }
    }

    @Test
    @Order(4)
    void aGenerationCancelledWhileItsFramesAreBuiltLeavesTheHolderEmpty() {
        CaptchaDataSettings data = nullCordX.getCaptchaGenerator().getCaptchaDataSettings();
        GenerationStateWrapper cancelled = new GenerationStateWrapper();
        cancelled.setCancelled(true); // as a failed captcha or an unload sets it while others still run
        CaptchaHolderImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>>> holder = new CaptchaHolderImpl<>(0);
        new AnimatedFramedPuzzleGenerationTask(ForkJoinPool.commonPool(), Logger.getLogger("Proxy"), nullCordX, cancelled, new CompressorThreadLocal(1), false,
                holder, data.getColors(), data.getAnimatedFramedPuzzleData().getGroupedRenderLayers(), data.getAnimatedFramedPuzzleData().getPostRenderLayers(),
                "cancelled", data.getCaptchaFileCacheType().getAnimatedFramedPuzzleFileCache(), data.getAnimatedFramedPuzzleData().getGifGenerator(), false).generate(null);
        assertNull(holder.getCaptcha());
    }

    /**
     * Unloads and loads the captcha parts over the same working folder, as a new start finds it.
     */
    private static void reload() throws Exception {
        CaptchaGenerator generator = nullCordX.getCaptchaGenerator();
        generator.unload();
        manager().unload();
        manager().load(ForkJoinPool.commonPool());
        for (CachedCaptchaPacketsImpl<?> packets : allPackets()) {
            packets.setCaptchas(new CaptchaHolderImpl[0]);
        }
        generator.load(ForkJoinPool.commonPool());
        awaitGeneration();
        assertEquals(List.of(), FAILURES);
    }

    /** Two pick groups of one image each in the working folder, as the pick captcha reads them. */
    public static void writePickGroups() throws IOException {
        for (String group : new String[] {"red", "blue"}) {
            File dir = new File("NullCordX/pick_captcha/" + group);
            dir.mkdirs();
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 64 * 64; i++) {
                image.setRGB(i % 64, i / 64, group.equals("red") ? 0xFF0000 + i : 0x0000FF + (i << 8));
            }
            ImageIO.write(image, "png", new File(dir, "1.png"));
        }
    }

    private static void dispatch(String command) {
        assertTrue(BungeeCord.getInstance().getPluginManager().dispatchCommand(BungeeCord.getInstance().getConsole(), command));
    }

    private static CachedCaptchaManagerImpl manager() {
        return nullCordX.getCaptchaGenerator().getCachedCaptchaManager();
    }

    private static List<CachedCaptchaPacketsImpl<?>> allPackets() {
        return allPackets(manager());
    }

    /** The seven types' captchas, in the order of the check names. */
    public static List<CachedCaptchaPacketsImpl<?>> allPackets(CachedCaptchaManagerImpl m) {
        return List.of(m.getCachedHandCaptchaPackets(), m.getCachedAnimatedHandCaptchaPackets(), m.getCachedFramedCaptchaPackets(),
                m.getCachedAnimatedFramedCaptchaPackets(), m.getCachedFramedPuzzlePackets(), m.getCachedAnimatedFramedPuzzlePackets(),
                m.getCachedPickCaptchaPackets());
    }

    private static Map<String, String> answers() {
        Map<String, String> answers = new HashMap<>();
        for (CachedCaptchaPacketsImpl<?> packets : allPackets()) {
            for (CaptchaHolderImpl<?> holder : packets.getCaptchas()) {
                answers.put(packets.getName() + holder.getNumber(), holder.getAnswer() == null ? null : holder.getAnswer().getAnswer());
            }
        }
        return answers;
    }

    private static Map<File, Long> cacheFileTimes() throws IOException {
        Map<File, Long> times = new HashMap<>();
        try (Stream<Path> files = Files.walk(CACHE.toPath())) {
            files.filter(Files::isRegularFile).forEach(p -> times.put(p.toFile(), p.toFile().lastModified()));
        }
        return times;
    }

    private static void awaitGeneration() throws InterruptedException {
        awaitGeneration(nullCordX.getCaptchaGenerator());
    }

    public static void awaitGeneration(CaptchaGenerator generator) throws InterruptedException {
        long end = System.currentTimeMillis() + 240_000;
        while (generator.isGeneration() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(!generator.isGeneration(), "generation did not end");
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
