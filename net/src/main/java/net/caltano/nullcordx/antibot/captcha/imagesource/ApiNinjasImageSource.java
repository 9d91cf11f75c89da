/*
 * Downloads random images from a remote HTTP image API into a caller-given group directory and
 * caches them on disk. The constructor keeps only the requested category names that appear in a
 * fixed supported set, and falls back to nature and city when none remain. downloadAndSaveImage
 * skips the request while the target file is younger than maxCacheTime milliseconds. Otherwise it
 * sends a GET carrying the size and the key, and writes the body to the file.
 */
package net.caltano.nullcordx.antibot.captcha.imagesource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import net.caltano.nullcordx.utils.HttpUtils;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.HttpGet;

public class ApiNinjasImageSource implements ImageDataSource {

    private static final String API_URL = "https://api.api-ninjas.com/v1/randomimage";
    /**
     * Category names the constructor accepts; any other requested name is dropped without error.
     */
    private static final Set<String> SUPPORTED_GROUPS = new HashSet<>(
            Arrays.asList("nature", "city", "technology", "food", "still_life", "abstract", "wildlife")
    );

    private final String license;
    private final int timeout;
    private final long maxCacheTime;
    private final Set<String> groups;
    private final int imagesCount;

    public ApiNinjasImageSource(String license, int timeout, long maxCacheTime, Collection<String> groups, int imagesCount) {
        this.license = license;
        this.timeout = timeout;
        this.maxCacheTime = maxCacheTime;
        // Matching is exact and case-sensitive, so "Nature" is dropped, and repeated names
        // collapse into one entry.
        Set<String> newGroups = new HashSet<>();

        for (String group : groups) {
            if (SUPPORTED_GROUPS.contains(group)) {
                newGroups.add(group);
            }
        }

        // If set of groups is empty, add default groups
        if (newGroups.isEmpty()) {
            newGroups.add("nature");
            newGroups.add("city");
        }

        this.groups = newGroups;
        this.imagesCount = imagesCount;
    }

    @Override
    public String getName() {
        return "ApiNinjas";
    }

    @Override
    public void downloadAndSaveImage(File groupFile, String groupName, String imageName, int width, int height) throws Exception {
        // The name is built from the source name, a dash and imageName, so imageName "3" gives
        // "ApiNinjas-3.jpeg", and a later download reuses and overwrites that file.
        File imageFile = new File(groupFile, getName() + "-" + imageName + ".jpeg");
        if (imageFile.exists()) {
            long lastModified = imageFile.lastModified();
            // File age in milliseconds is compared against maxCacheTime; with a negative
            // maxCacheTime the file is always fetched again.
            if(System.currentTimeMillis() - lastModified <= maxCacheTime) {
                return;
            }
        }

        URI uri = URI.create(API_URL + "?category=" + groupName + "&width=" + width + "&height=" + height);
        HttpGet httpGet = new HttpGet(uri);
        httpGet.setHeader(HttpHeaders.ACCEPT_ENCODING, "UTF-8");
        httpGet.setHeader(HttpHeaders.ACCEPT, "image/jpg");
        // The configured license string is sent as the API key header on every request.
        httpGet.setHeader("X-Api-Key", license);

        try (HttpUtils.HttpByteArrayInputStream inputStream = HttpUtils.makeRequest(httpGet, timeout)) {
            int code = inputStream.getCode();
            // Any status other than 200 throws before the output file is opened, so an existing
            // older image is left in place.
            if (inputStream.getCode() != 200) {
                throw new IllegalStateException("Expected response code 200 (HTTP_OK) but received: " + code + ": '" + inputStream.getTextResponse() + "'");
            }

            byte[] bytes = inputStream.getOriginalBuf();

            // The file is opened only after a 200 response, so an older image is truncated and
            // replaced only when a full body has arrived.
            try(FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                outputStream.write(bytes);
            }
        }
    }

    @Override
    public Set<String> getGroups() {
        return this.groups;
    }

    @Override
    public int getImagesCount() {
        return imagesCount;
    }

}
