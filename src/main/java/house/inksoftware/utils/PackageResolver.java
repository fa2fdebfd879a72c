/*
 * Finds the deepest shared package directory by walking down from ./src/main/java while each
 * directory holds exactly one subdirectory. findActualRoot recurses through findSubdirectories,
 * which lists the direct child directories of one path.
 */
package house.inksoftware.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PackageResolver {

    /**
     * Resolves against the working directory and rethrows any failure, such as a missing source
     * folder, unchecked.
     */
    public static String findActualRoot() {
        try {
            return findActualRoot("./src/main/java");
        } catch (Exception e) {
            throw new RuntimeException("Can't extract actual root: " + e);
        }
    }

    /**
     * Stops at zero or several subdirectories, and files are ignored. For example, java holding
     * only house, and house holding only inksoftware, where inksoftware holds utils and app,
     * returns the inksoftware path.
     */
    public static String findActualRoot(String path) throws IOException {
        List<Path> subDirectories = findSubdirectories(path);
        if (subDirectories.size() == 1) {
            return findActualRoot(subDirectories.get(0).toString());
        }
        return path;
    }

    public static List<Path> findSubdirectories(String path) throws IOException {
        // A depth of 1 also yields the start path itself, so the filter drops it, and the try
        // closes the stream.
        try (Stream<Path> entries = Files.walk(Paths.get(path), 1)) {
            return entries
                    .filter(entry -> Files.isDirectory(entry) && !entry.equals(Path.of(path)))
                    .collect(Collectors.toList());
        }
    }
}
