/*
 * Keeps an in-memory set of proxy addresses gathered from the configured URL lists and an optional
 * API endpoint, and answers whether an address is blacklisted depending on the configured mode and
 * the current attack state. onLoad runs checkProxy once, then a single-thread scheduler repeats it
 * every UPDATE_TIME seconds. checkProxy downloads all sources in parallel through createProxyList
 * only when the on-disk cache is missing or older than MAX_CACHE_TIME, then writes the merged set
 * as a compressed file named after the config hash and deletes other cache files. Otherwise the
 * startup call reads that file back. blacklistedProxies is replaced whole on each refresh and read
 * by isBlacklisted.
 */
package net.caltano.nullcordx.blacklist;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.Gson;

import io.netty.buffer.ByteBuf;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.antibot.captcha.tasks.CacheCleanupUtils;
import net.caltano.nullcordx.cache.CachedPacket;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.tasks.SafeScheduledTask;
import net.caltano.nullcordx.utils.HttpUtils;
import net.caltano.nullcordx.utils.IOUtils;
import net.caltano.nullcordx.utils.InetAddressSet;
import net.caltano.nullcordx.utils.InetSocketUtil;

@Singleton
public class ProxyBlacklistManager extends ManagerComponent {

    /**
     * Queried by extractCaltanoProxies; the response body is expected to be compressed JSON
     * matching ProxyList.
     */
    private static final URI API_ENTRYPOINT = URI.create("http://203.0.113.10:23446/api/proxy/database");
    /**
     * Relative to the working directory; holds one file per proxy-list config hash, and older ones
     * are removed after each download.
     */
    private static final File CACHE_DIRECTORY = new File("NullCordX" + File.separator + "cache" + File.separator + "proxy");
    private static final Gson GSON = new Gson();

    /**
     * Null until a download or cache load finishes, and it stays null when the feature is
     * disabled; isBlacklisted then answers false.
     */
    private InetAddressSet blacklistedProxies = null;
    private BlacklistManager blacklistManager = null;
    /**
     * Created in onLoad only when MODE is not -1, so onUnload must tolerate null.
     */
    private ScheduledExecutorService timer = null;

    @Inject
    public ProxyBlacklistManager(NullCordXLogger logger, NullCordXImpl nullCordX) {
        super(logger, nullCordX, "ProxyBlacklistManager");
    }

    public void load(ForkJoinPool executor, BlacklistManager blacklistManager) {
        // Stored before super.load(executor); the download parsers read this field to filter
        // addresses and skip every entry while it is null.
        this.blacklistManager = blacklistManager;

        super.load(executor);
    }

    @Override
    protected void onLoad(ForkJoinPool executor) {
        // MODE -1 creates no timer and no list, so isBlacklisted always returns false.
        if (ConfigSettings.IMP.PROTECTION.BLACKLIST.PROXY_LIST.MODE == -1) {
            logger.log(Level.INFO, componentName + " disabled by configuration!");
            return;
        }

        timer = Executors.newScheduledThreadPool(1, new ThreadFactoryBuilder()
                .setNameFormat("NullCordX-ProxyBlacklistUpdater-%d")
                .setPriority(Thread.MIN_PRIORITY)
                .build());
        int time = ConfigSettings.IMP.PROTECTION.BLACKLIST.PROXY_LIST.UPDATE_TIME;
        // The first check runs synchronously on the loading thread with startup=true, so a
        // still-fresh cache file is read from disk; scheduled runs pass false and only act when
        // the cache has expired.
        checkProxy(true);
        // 0 disables the periodic update; the first load stays.
        if (time <= 0) return;
        // Fixed delay on one thread means a slow download never overlaps the next run; the first
        // scheduled run comes one interval after the synchronous check above.
        timer.scheduleWithFixedDelay(new SafeScheduledTask(logger) {
            @Override
            public void doTask() {
                checkProxy(false);
            }
        }, time, time, TimeUnit.SECONDS);
    }

    @Override
    protected void onUnload() {
        if (timer != null) {
            // shutdownNow also interrupts an update that is running on the timer thread.
            timer.shutdownNow();
        }
        timer = null;
    }

    public boolean isBlacklisted(InetAddress address) {
        if (blacklistedProxies == null) return false;
        // The list is checked only when the mode allows it right now, so with MODE 2 an address on
        // the list passes unless a bot attack is active.
        if (!canBlackList()) return false;
        return blacklistedProxies.contains(address);
    }

    private boolean canBlackList() {
        // 0 always applies the list, 1 during a bot, ping or spam attack, 2 only during a bot
        // attack, 3 only during a spam attack.
        int mode = ConfigSettings.IMP.PROTECTION.BLACKLIST.PROXY_LIST.MODE;
        if (mode == 0) {
            return true;
        } else if (mode == 1) {
            return nullCordX.isUnderBotAttack() || nullCordX.isUnderPingAttack() || nullCordX.isUnderSpamAttack();
        } else if (mode == 2) {
            return nullCordX.isUnderBotAttack();
        } else if (mode == 3) {
            return nullCordX.isUnderSpamAttack();
        }

        // Any other mode value turns lookups off even though the list is still downloaded.
        return false;
    }

    private void checkProxy(boolean startup) {
        // Example: MAX_CACHE_TIME 3600 gives a 3,600,000 ms limit, so a file written two hours ago
        // triggers a new download.
        if (isProxyCacheOutOfDate()) {
            logger.log(Level.INFO, "The proxy list cache is out of date or not found! Updating...");
            InetAddressSet inetAddressSet = createProxyList(ConfigSettings.IMP.PROTECTION.BLACKLIST.PROXY_LIST.LIST,
                    ConfigSettings.IMP.PROTECTION.BLACKLIST.PROXY_LIST.USE_CALTANO_DATABASE);
            // Assigned before saving so lookups use the new set even if writing the cache fails.
            blacklistedProxies = inetAddressSet;
            saveProxyCache(inetAddressSet);

            // Only the current config's file name is kept; files left from earlier settings are
            // deleted.
            CacheCleanupUtils.doCleanup(logger, CACHE_DIRECTORY, new HashSet<>(Collections.singletonList(getCurrentCacheName())), (logger, count) ->
                    logger.log(Level.INFO, "Deleted " + count + " outdated cached proxies files."));
            return;
        }

        // only read the cached file for the first time
        if (!startup) return;
        loadProxyCache();
    }

    private String getCurrentCacheName() {
        // The config section's hashCode names the file, so any change to the proxy list settings
        // points at a file that does not exist yet and forces a download.
        return ConfigSettings.IMP.PROTECTION.BLACKLIST.PROXY_LIST.hashCode() + ".binz";
    }

    private File getCurrentCacheFile() {
        return new File(CACHE_DIRECTORY, getCurrentCacheName());
    }

    private boolean isProxyCacheOutOfDate() {
        File file = getCurrentCacheFile();
        if (!file.exists()) return true;
        return System.currentTimeMillis() - file.lastModified() > TimeUnit.SECONDS.toMillis(ConfigSettings.IMP.PROTECTION.BLACKLIST.PROXY_LIST.MAX_CACHE_TIME);
    }

    private void loadProxyCache() {
        try {
            logger.log(Level.INFO, "Loading blacklisted proxy list cache...");

            // The file holds the compressed form of an int count followed by that many int
            // addresses, as written by saveProxyCache.
            byte[] bytes = Files.readAllBytes(getCurrentCacheFile().toPath());
            ByteBuf compressedBuffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
            try {
                compressedBuffer.writeBytes(bytes);

                ByteBuf decompressedBuffer = IOUtils.decompress(compressedBuffer);
                try {
                    InetAddressSet inetAddressSet = new InetAddressSet();
                    // A truncated or corrupt file throws here; the catch below logs it and leaves
                    // blacklistedProxies unchanged.
                    int count = decompressedBuffer.readInt();

                    for (int i = 0; i < count; i++) {
                        int address = decompressedBuffer.readInt();
                        inetAddressSet.add(Integer.valueOf(address));
                    }
                    blacklistedProxies = inetAddressSet;

                    logger.log(Level.INFO, "Blacklisted proxy list cache successfully loaded with " + blacklistedProxies.size() + " proxies!");
                } finally {
                    // Both buffers are released in finally blocks, innermost first, whether
                    // parsing succeeds or not.
                    CachedPacket.releaseByteBufSafe(decompressedBuffer);
                }
            } finally {
                CachedPacket.releaseByteBufSafe(compressedBuffer);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to load blacklisted proxy list cache", e);
        }
    }

    private void saveProxyCache(InetAddressSet inetAddressSet) {
        ByteBuf decompressedBuffer = IOUtils.getByteBufAllocatorBySettings().heapBuffer();
        try {
            logger.log(Level.INFO, "Saving blacklisted proxy list to the cache...");

            int count = inetAddressSet.size();
            // Layout is count then one int per address; three addresses give 4 + 12 = 16 bytes
            // before compression.
            decompressedBuffer.writeInt(count);
            for (int address : inetAddressSet) {
                decompressedBuffer.writeInt(address);
            }

            //noinspection ResultOfMethodCallIgnored
            CACHE_DIRECTORY.mkdirs();
            ByteBuf compressedBuffer = IOUtils.compress(decompressedBuffer);
            try {
                // Overwrites the cache file, which also resets its modification time used by
                // isProxyCacheOutOfDate.
                try (BufferedOutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(getCurrentCacheFile().toPath()))) {
                    int size = compressedBuffer.readableBytes();
                    for (int i = 0; i < size; i++) {
                        outputStream.write(compressedBuffer.readByte());
                    }
                }
                logger.log(Level.INFO, "Blacklisted proxy list successfully saved to the cache.");
            } finally {
                CachedPacket.releaseByteBufSafe(compressedBuffer);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to save blacklisted proxy list cache", e);
        } finally {
            CachedPacket.releaseByteBufSafe(decompressedBuffer);
        }
    }

    private InetAddressSet createProxyList(List<String> urls, boolean caltanoDatabase) {
        long start = System.currentTimeMillis();
        logger.log(Level.INFO, "Downloading blacklisted proxy list...");

        // A fresh pool per download runs up to THREAD_POOL_SIZE sources at once and is shut down
        // in the finally block below.
        ExecutorService executor = Executors.newFixedThreadPool(ConfigSettings.IMP.PROTECTION.BLACKLIST.PROXY_LIST.THREAD_POOL_SIZE, new ThreadFactoryBuilder()
                .setNameFormat("NullCordX-ProxyDownloader-%d")
                .setPriority(Thread.MIN_PRIORITY)
                .build());
        InetAddressSet tmp = new InetAddressSet();

        List<Callable<InetAddressSet>> tasks = new ArrayList<>();
        // The API task is added first, so its future is merged before the URL results.
        if (caltanoDatabase)
            tasks.add(extractCaltanoProxies());
        tasks.addAll(createExtractTasks(urls));

        try {
            // invokeAll blocks until every task finishes; each task catches its own errors and
            // returns a possibly empty set, so one bad source does not drop the others.
            List<Future<InetAddressSet>> futures = executor.invokeAll(tasks);
            // Should wait for them to execute (this throw InterruptedException)
            for (Future<InetAddressSet> future : futures) {
                tmp.addAll(future.get());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to invoke", e);
        } finally {
            executor.shutdownNow();
        }

        long end = System.currentTimeMillis();
        logger.log(Level.INFO, "Blacklisted proxy list downloaded in " + (end - start) + "ms with " + tmp.size() + " addresses!");
        return tmp;
    }

    private List<Callable<InetAddressSet>> createExtractTasks(List<String> urls) {
        List<Callable<InetAddressSet>> tasks = new ArrayList<>();
        // One task per configured URL; an empty URL list with the API disabled yields an empty
        // set.
        for (String url : urls) {
            tasks.add(() -> {
                InetAddressSet data = new InetAddressSet();
                try {
                    logger.log(Level.INFO, "Extracting a list of addresses from url: '" + url + "'");
                    data = getProxyListFromURL(url);
                    logger.log(Level.INFO, "Successfully extracted " + data.size() + " addresses from url: '" + url + "'");
                } catch (Exception e) {
                    // With debug logging the full stack trace is printed, otherwise only the
                    // exception message.
                    if (ConfigSettings.IMP.LOGS.PRINT_NULLCORDX_DEBUG) {
                        logger.log(Level.SEVERE, "Error when trying to extract proxy list from url '" + url + "'", e);
                    } else {
                        logger.log(Level.SEVERE, "Error when trying to extract proxy list from url '" + url + "': " + e.getMessage());
                    }
                }
                return data;
            });
        }

        return tasks;
    }

    private InetAddressSet getProxyListFromURL(String url) throws Exception {
        URL rUrl = new URL(url);
        URLConnection urlConnection = rUrl.openConnection();
        // Timeouts, in milliseconds, are set only for HTTP connections; other URL schemes keep
        // their defaults.
        if (urlConnection instanceof HttpURLConnection) {
            HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
            int timeout = ConfigSettings.IMP.PROTECTION.BLACKLIST.PROXY_LIST.CONNECTION_TIMEOUT;
            // HttpURLConnection treats 0 as no timeout, so values of zero or below are raised to
            // 1.
            if (timeout <= 0) timeout = 1;
            httpURLConnection.setConnectTimeout(timeout);
            httpURLConnection.setReadTimeout(timeout);
        }

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(HttpUtils.getInputStream(urlConnection), StandardCharsets.UTF_8))) {
            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
                int responseCode = httpConnection.getResponseCode();
                // A non-200 status throws into the task's catch, which logs it and returns an
                // empty set for that URL.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Expected response code " + HttpURLConnection.HTTP_OK + " (HTTP_OK) but received: " + httpConnection.getResponseCode());
                }
            }

            // The whole response is read into memory, one entry per line.
            List<String> values = reader.lines().toList();
            InetAddressSet newValues = new InetAddressSet();
            for (String value : values) {
                // Entries may come as "ip:port"; only the address part is kept
                String[] split = value.split(":");
                String ip = value;
                if (split.length == 2) ip = split[0];

                InetAddress parsedAddress = InetSocketUtil.getAddressSafe(ip);
                // Lines that do not parse are skipped, as are addresses for which
                // blacklistManager.isNoBlacklisted returns true.
                if (parsedAddress == null ||
                        blacklistManager == null ||
                        blacklistManager.isNoBlacklisted(parsedAddress)) continue;
                newValues.add(parsedAddress);
            }

            return newValues;
        }
    }

    private Callable<InetAddressSet> extractCaltanoProxies() {
        return () -> {
            InetAddressSet data = new InetAddressSet();
            try {
                logger.log(Level.INFO, "Extracting a list of addresses from caltano database");
                // Uses the same CONNECTION_TIMEOUT as the URL downloads.
                try (HttpUtils.HttpByteArrayInputStream inputStream = NullCordXImpl.getBUF_UTIL().makeRequest
                        (API_ENTRYPOINT, ConfigSettings.IMP.PROTECTION.BLACKLIST.PROXY_LIST.CONNECTION_TIMEOUT)) {
                    int code = inputStream.getCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        // The error text includes the server's text response to make failures
                        // readable in the log.
                        throw new IOException("Expected response code " + HttpURLConnection.HTTP_OK + " (HTTP_OK) but received: " + code + ": '" + inputStream.getTextResponse() + "'");
                    }

                    ByteBuf inputBuf = IOUtils.getByteBufAllocatorBySettings().directBuffer();
                    try {
                        int byteData;
                        // The body is copied byte by byte into a direct buffer because
                        // IOUtils.decompress works on a ByteBuf.
                        while ((byteData = inputStream.read()) != -1) {
                            inputBuf.writeByte(byteData);
                        }

                        ByteBuf outputBuf = IOUtils.decompress(inputBuf);
                        try {
                            byte[] jsonStringBytes = new byte[outputBuf.readableBytes()];
                            outputBuf.readBytes(jsonStringBytes);
                            String jsonString = new String(jsonStringBytes, StandardCharsets.UTF_8);
                            // Gson maps the JSON field "proxies" onto ProxyList, so the expected
                            // body is an object holding a string array under that key.
                            ProxyList proxyList = GSON.fromJson(jsonString, ProxyList.class);

                            for (String ip : proxyList.getProxies()) {
                                InetAddress parsedAddress = InetSocketUtil.getAddressSafe(ip);
                                // Same filtering as the URL lists: unparsable entries and ones
                                // isNoBlacklisted accepts are left out.
                                if (parsedAddress == null ||
                                        blacklistManager == null ||
                                        blacklistManager.isNoBlacklisted(parsedAddress)) continue;
                                data.add(parsedAddress);
                            }

                            logger.log(Level.INFO, "Successfully extracted " + data.size() + " addresses from caltano database.");
                        } finally {
                            CachedPacket.releaseByteBufSafe(outputBuf);
                        }
                    } finally {
                        CachedPacket.releaseByteBufSafe(inputBuf);
                    }
                }
            } catch (Exception e) {
                // Any failure, including a bad status, decompression or JSON error, ends with the
                // set gathered so far, usually empty.
                if (ConfigSettings.IMP.LOGS.PRINT_NULLCORDX_DEBUG) {
                    logger.log(Level.SEVERE, "Error when trying to extract proxy list from caltano database", e);
                } else {
                    logger.log(Level.SEVERE, "Error when trying to extract proxy list from caltano database: " + e.getMessage());
                }
            }
            return data;
        };
    }
}
