/*
 * Turns a list of configured path strings into files under the NullCordX directory. A path that is
 * a directory is expanded into its direct children that are not directories. The expansion runs
 * once in the constructor. calculateExistsFiles then checks that stored list against the file
 * system on each call and logs a warning for each missing file.
 */
package net.caltano.nullcordx.config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Getter
@ToString
@EqualsAndHashCode
public class FilePaths {

    List<String> originalList;
    List<File> files;

    public FilePaths(List<String> originalList) {
        this.originalList = originalList;
        List<File> files = new ArrayList<>();
        // Null or empty input gives an empty files list, and empty strings are skipped.
        if (this.originalList != null && !this.originalList.isEmpty()) {
            for (String filePath : this.originalList) {
                if (filePath.isEmpty()) {
                    continue;
                }
                File file = new File("NullCordX", filePath);
                // Only one level is listed, and subdirectories are skipped rather than searched.
                // Paths that are not directories are kept whether or not they exist;
                // calculateExistsFiles checks existence later.
                if (file.isDirectory()) {
                    File[] potentialFiles = file.listFiles();
                    // listFiles returns null on an I/O error, and then the directory adds nothing.
                    if (potentialFiles != null) {
                        for (File imageFile : potentialFiles) {
                            if (imageFile.isDirectory()) {
                                continue;
                            }
                            files.add(imageFile);
                        }
                    }
                    continue;
                }
                files.add(file);
            }
        }
        this.files = files;
    }

    public List<File> calculateExistsFiles(Logger logger, String name) {
        List<File> files = new ArrayList<>();
        for (File file : this.files) {
            if (!file.exists()) {
                logger.log(Level.WARNING, "Failed to find file '" + file.toPath() + "' for " + name);
                continue;
            }
            files.add(file);
        }
        return files;
    }
}
