/*
 * Contract for a source that fetches images into a group directory and reports which categories it
 * serves and how many images to fetch.
 */
package net.caltano.nullcordx.antibot.captcha.imagesource;

import java.io.File;
import java.util.Set;

public interface ImageDataSource {

    String getName();

    void downloadAndSaveImage(File groupFile, String groupName, String imageName, int width, int height) throws Exception;

    Set<String> getGroups();
    int getImagesCount();

}
