/*
 * Asks a remote endpoint for the latest release and logs whether the built-in version is behind
 * it. startCheckForUpdate enforces an hourly cooldown kept in a static field, then runs the
 * request on the common fork-join pool, sending the product name as a form entity. The response
 * body is taken as the latest version string and compared part by part with a fixed current
 * version by isUpdateAvailable. Any failure inside the task, including a non-200 status or a
 * version part that is not a number, is logged as severe rather than thrown to the caller.
 */
package net.caltano.nullcordx.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public final class SimpleUpdateChecker {
    private static final URI API_ENTRYPOINT = URI.create("http://203.0.113.10:23446/api/update/check");
    private static final int DEFAULT_TIMEOUT = 15000; // 15 seconds
    /**
     * Millisecond timestamp of the last started check; starting at 0 makes the first call always
     * pass the cooldown.
     */
    private static long updateCheckCooldown = 0;

    public static void startCheckForUpdate(final Logger logger) {
        // Whole seconds since the last check; a new check runs only when strictly more than 3600
        // have passed.
        final long cooldownTime = (System.currentTimeMillis() - updateCheckCooldown) / 1000;
        if (!(cooldownTime > 3600)) {
            return;
        }
        // Stamped before the asynchronous request is queued, so the cooldown applies even if that
        // request later fails.
        updateCheckCooldown = System.currentTimeMillis();
        ForkJoinPool.commonPool().execute(() -> {
            try {
                logger.log(Level.WARNING, ChatColor.GOLD + "Checking for updates...");
                final HttpGetWithEntity httpGet = new HttpGetWithEntity(API_ENTRYPOINT);
                // The product name travels as a URL-encoded form body attached to the GET request.
                httpGet.setEntity(new UrlEncodedFormEntity(Collections.singletonList(new BasicNameValuePair("product", "NullCordX"))));
                try (final HttpUtils.HttpByteArrayInputStream inputStream = HttpUtils.makeRequest(httpGet, DEFAULT_TIMEOUT)) {
                    final int code = inputStream.getCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        // The response text goes into the message, and the outer catch logs it.
                        throw new IOException("Expected response code " + HttpURLConnection.HTTP_OK + " (HTTP_OK) but received: " + code + ": '" + inputStream.getTextResponse() + "'");
                    }
                    final String currentVersion = "3.8.4";
                    // The whole body is used as the version, so it must be dot-separated integers
                    // such as 3.9.0.
                    final String latestVersion = inputStream.getTextResponse();
                    if (isUpdateAvailable(currentVersion, latestVersion)) {
                        logger.log(Level.WARNING, ChatColor.GOLD + "############## WARNING ##############");
                        logger.log(Level.WARNING, " ");
                        logger.log(Level.WARNING, ChatColor.GOLD + "You are using an outdated version of NullCordX - " + currentVersion + ".");
                        logger.log(Level.WARNING, ChatColor.GOLD + "Please update your proxy to the latest version - " + latestVersion + "!");
                        logger.log(Level.WARNING, ChatColor.GOLD + "You can download the latest version from BuiltByBit.com or Polymart.org");
                        logger.log(Level.WARNING, " ");
                        logger.log(Level.WARNING, ChatColor.GOLD + "############## WARNING ##############");
                    } else {
                        logger.log(Level.WARNING, ChatColor.GREEN + "You are using the latest version of NullCordX - " + latestVersion + "!");
                    }
                }
            } catch (final Exception e) {
                logger.log(Level.SEVERE, "Failed to check for update", e);
            }
        });
    }

    private static boolean isUpdateAvailable(String currentVersion, String latestVersion) {
        String[] currentVersionParts = currentVersion.split("\\.");
        String[] latestVersionParts = latestVersion.split("\\.");

        for (int i = 0; i < Math.min(currentVersionParts.length, latestVersionParts.length); i++) {
            int currentPart = Integer.parseInt(currentVersionParts[i]);
            int latestPart = Integer.parseInt(latestVersionParts[i]);

            if (currentPart < latestPart) {
                return true;
            } else if (currentPart > latestPart) {
                return false;
            }
        }

        return currentVersionParts.length < latestVersionParts.length;
    }

    private SimpleUpdateChecker() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
