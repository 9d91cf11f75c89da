/*
 * Loads one numbered captcha from its disk cache or renders it anew, as a fork/join action whose
 * subclasses supply the rendering through generate. compute checks the shared cancel flag and
 * builds a per-captcha folder from the global cache directory, the cache hash and the holder's
 * number. It regenerates when the cache file is absent, when a mark_deleted.tmp marker sits beside
 * it, or when force is set. A failed cache load falls back to generate. Any other throwable
 * cancels the GenerationStateWrapper, so every task that checks the same wrapper stops early.
 * Fields are set once through the Lombok constructor and read by subclasses.
 */
package net.caltano.nullcordx.antibot.captcha.tasks.captcha;

import java.awt.Color;
import java.io.File;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.antibot.captcha.GenerationStateWrapper;
import net.caltano.nullcordx.antibot.captcha.painter.renderlayer.RenderLayer;
import net.caltano.nullcordx.antibot.captcha.settings.CaptchaDataSettings;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.filecache.CaptchaFileCacheType;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;
import net.caltano.nullcordx.utils.CompressorThreadLocal;

@RequiredArgsConstructor
public abstract class CaptchaGenerationTask<T extends ByteBufPacket> extends RecursiveAction {
    private final ForkJoinPool executor;
    protected final Logger logger;
    protected final NullCordXImpl nullCordX;
    protected final GenerationStateWrapper generationStateWrapper;
    protected final CompressorThreadLocal compressorThreadLocal;
    protected final boolean force;
    protected final CaptchaHolderImpl<T> holder;
    protected final List<Color> colors;
    protected final List<RenderLayer> groupedRenderLayers;
    protected final List<RenderLayer> postRenderLayers;
    /**
     * Folder name under the global cache directory, giving paths such as <cache
     * dir>/<cacheHash>/7/<cache name> for captcha 7.
     */
    protected final String cacheHash;
    protected final CaptchaFileCacheType<T> cacheType;

    @SuppressWarnings({"ResultOfMethodCallIgnored", "ResultOfObjectAllocationIgnored"})
    @Override
    public void compute() {
        try {
            // Returns before touching the disk when another task has already cancelled the run.
            if (generationStateWrapper.isCancelled())
                return;
            File finalFile = null;
            File finalMarkDeletedFile = null;
            boolean markDeleted = false;
            final String cacheFileName = this.cacheType.getCacheName();
            // Stays true when the cache type returns no file name, so such captchas are always
            // rendered and generate receives a null file.
            boolean generateImage = true;
            if (cacheFileName != null) {
                File mainFolder = new File(CaptchaDataSettings.GLOBAL_CAPTCHA_CACHE_DIRECTORY, cacheHash);
                File captchaFolder = new File(mainFolder, String.valueOf(holder.getNumber()));
                // Creates the numbered folder before any save so the cache type can write into it.
                if (!captchaFolder.exists())
                    captchaFolder.mkdirs();
                finalFile = new File(captchaFolder, cacheFileName);
                File markDeletedFile = new File(captchaFolder, "mark_deleted.tmp");
                // A marker file flags the cached captcha as stale, so its presence alone forces
                // regeneration even when the cache file exists.
                markDeleted = markDeletedFile.exists();
                finalMarkDeletedFile = markDeletedFile;
                // Example: file present, no marker and force false gives false, so the captcha is
                // loaded; any one of the three conditions flips it to rendering.
                generateImage = !finalFile.exists() || markDeleted || force;
            }
            // finalMarkDeletedFile is non-null here because markDeleted can only become true
            // inside the block above; the marker is removed before rendering so it triggers a
            // single regeneration.
            if (markDeleted)
                finalMarkDeletedFile.delete();
            if (generateImage) {
                generate(finalFile);
                return;
            }
            try {
                cacheType.loadCaptchaCache(this.getNullCordX(), finalFile, holder);
            } catch (Exception e) {
                // An unreadable cache file is logged and rendered again into the same path, so one
                // bad file does not cancel the whole run.
                logger.log(Level.SEVERE, "Failed to load captcha #" + holder.getNumber() + " from cache. Regenerating...", e);
                generate(finalFile);
            }
        } catch (Throwable e) {
            // Catching Throwable also covers errors such as OutOfMemoryError; setting the flag
            // makes the other tasks sharing this wrapper skip their work.
            this.generationStateWrapper.setCancelled(true);
            this.logger.log(Level.SEVERE, "Failed to generate captcha #" + holder.getNumber(), e);
        }
    }

    /**
     * Renders a new captcha into the holder and, unless cancelled, saves it to finalFile, which
     * may be null. A captcha whose parts were skipped by a cancel is not handed to the holder.
     */
    public abstract void generate(File finalFile);

    public ForkJoinPool getExecutor() {
        return executor;
    }

    public Logger getLogger() {
        return logger;
    }

    public NullCordXImpl getNullCordX() {
        return nullCordX;
    }

    public GenerationStateWrapper getGenerationStateWrapper() {
        return generationStateWrapper;
    }

    public CompressorThreadLocal getCompressorThreadLocal() {
        return compressorThreadLocal;
    }

    public boolean isForce() {
        return force;
    }

    public CaptchaHolderImpl<T> getHolder() {
        return holder;
    }

    public List<Color> getColors() {
        return colors;
    }

    public List<RenderLayer> getGroupedRenderLayers() {
        return groupedRenderLayers;
    }

    public List<RenderLayer> getPostRenderLayers() {
        return postRenderLayers;
    }

    public String getCacheHash() {
        return cacheHash;
    }

    public CaptchaFileCacheType<T> getCacheType() {
        return cacheType;
    }
}
