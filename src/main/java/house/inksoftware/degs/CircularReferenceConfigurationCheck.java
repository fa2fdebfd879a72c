/*
 * Scans the application*.yml files directly inside src/main/resources and fails the test when any
 * YAML document in them sets spring.main.allow-circular-references to the boolean true. The test
 * method opens a directory stream over the glob and hands each match to checkYmlFile. checkYmlFile
 * walks the parsed maps level by level and skips any document that lacks a level. A file that
 * cannot be read, or a level that is not a map, fails the test with its own message instead.
 */
package house.inksoftware.degs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

public class CircularReferenceConfigurationCheck implements DEGSTest {

    private static final String VIOLATION_SOURCE = "[CIRCULAR REFERENCE CONFIG VIOLATION]: ";
    private static final String EXPLANATION = "Circular references can lead to undesired behavior in a Spring application.";

    @Test
    public void testCircularReferenceConfiguration() {
        Path resourcesPath = Paths.get("src/main/resources");

        // The glob matches names in this directory only, not in subdirectories, e.g.
        // application.yml and application-dev.yml. A missing directory makes newDirectoryStream
        // throw an IOException, which lands in the catch below.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(resourcesPath, "application*.yml")) {
            for (Path ymlFile : directoryStream) {
                checkYmlFile(ymlFile);
            }
        } catch (IOException e) {
            fail(VIOLATION_SOURCE + "Failed to read application files: " + e.getMessage());
        }
    }

    private void checkYmlFile(Path ymlFile) {
        assertTrue(Files.exists(ymlFile), VIOLATION_SOURCE + ymlFile.getFileName() + " is not present.");

        try (InputStream inputStream = Files.newInputStream(ymlFile)) {
            Yaml yaml = new Yaml();
            // Each YAML document in the file is checked, e.g. the profile sections after "---".
            for (Object document : yaml.loadAll(inputStream)) {
                // A document that is a list or a scalar rather than a map throws
                // ClassCastException here, which is caught at the end of the method.
                Map<String, Object> obj = (Map<String, Object>) document;
                // A document with no top-level spring key cannot set the property.
                if (obj == null || !obj.containsKey("spring")) {
                    continue;
                }

                Map<String, Object> spring = (Map<String, Object>) obj.get("spring");
                if (spring == null || !spring.containsKey("main")) {
                    continue;
                }

                Map<String, Object> main = (Map<String, Object>) spring.get("main");
                if (main == null) {
                    continue;
                }

                Object allowCircularReferences = main.get("allow-circular-references");
                // SnakeYAML loads unquoted true as a Boolean, so only that form matches; a quoted
                // "true" loads as a String and is not reported.
                if (Boolean.TRUE.equals(allowCircularReferences)) {
                    fail(VIOLATION_SOURCE + "spring.main.allow-circular-references is set to true in " + ymlFile.getFileName() + ". " + EXPLANATION);
                }
            }
        } catch (IOException e) {
            fail(VIOLATION_SOURCE + "Failed to read " + ymlFile.getFileName() + ": " + e.getMessage());
        } catch (ClassCastException e) {
            fail(VIOLATION_SOURCE + "Failed to cast YAML fields in " + ymlFile.getFileName() + ": " + e.getMessage());
        }
    }

    @Override
    public String name() {
        return "circular-reference-configuration-check";
    }
}
