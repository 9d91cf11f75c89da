/*
 * Contract for a captcha file format over packet type T: getCacheName gives the file name,
 * saveCaptchaCache writes a ready captcha with its answer, and loadCaptchaCache fills a holder
 * from a file.
 */
package net.caltano.nullcordx.antibot.captcha.tasks.captcha.filecache;

import java.io.File;
import java.util.List;

import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.cache.CaptchaHolderImpl;

public interface CaptchaFileCacheType<T extends ByteBufPacket> {

    String getCacheName();

    void saveCaptchaCache(String answer, List<Integer> supportedVersions, T readyPacket, File cachedCaptchaFile);

    void loadCaptchaCache(NullCordXImpl nullCordX, File cachedCaptchaFile, CaptchaHolderImpl<T> holder);

}
