/*
 * Fails when a profile YAML file repeats a property with the same value it has in application.yml.
 * The base file is flattened into dotted keys and kept in defaultProperties. Every other file
 * under src/main/resources whose path ends in application.yml or application-<word>.yml is
 * flattened the same way and compared key by key in checkRedundancy. The base file must be loaded
 * before the walk, because checkRedundancy reads the field it fills.
 */
package house.inksoftware.degs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

public class PropertySanityCheck implements DEGSTest {

    private static final String VIOLATION_SOURCE = "[PROPERTY SANITY CHECK]: ";

    private Map<String, Object> defaultProperties = new HashMap<>();

    @Test
    public void testRedundantProperties() {
        try {
            // Fetch the base YAML file (application.yml)
            Path defaultPath = Paths.get("src/main/resources/application.yml");

            try (InputStream inputStream = Files.newInputStream(defaultPath)) {
                Yaml yaml = new Yaml();
                // A read failure here throws from fail, so no profile file is ever checked against
                // an empty base.
                defaultProperties = flattenMap(yaml.load(inputStream), "");
            } catch (IOException e) {
                fail(VIOLATION_SOURCE + "Failed to read YAML file: " + e.getMessage());
            }

            // Recursively fetch all the profile-specific YAML files
            try (Stream<Path> paths = Files.walk(Paths.get("src/main/resources"))) {
                paths
                    .filter(Files::isRegularFile)
                    .filter(path -> path.toString().matches(".*application(-\\w+)?\\.yml$"))
                    .filter(path -> !path.equals(defaultPath)) // Exclude base YAML file
                    .forEach(path -> {
                        try (InputStream inputStream = Files.newInputStream(path)) {
                            Yaml yaml = new Yaml();
                            Map<String, Object> currentProperties = flattenMap(yaml.load(inputStream), "");
                            checkRedundancy(currentProperties, path.toString());
                        } catch (IOException e) {
                            fail(VIOLATION_SOURCE + "Failed to read YAML file: " + e.getMessage());
                        }
                    });
            }
        } catch (IOException e) {
            fail(VIOLATION_SOURCE + "Failed to read YAML files: " + e.getMessage());
        }
    }

    // Recursively flatten nested YAML properties
    private Map<String, Object> flattenMap(Map<String, Object> original, String prefix) {
        Map<String, Object> flatMap = new HashMap<>();
        // An empty or comment-only file loads as null and has no properties.
        if (original == null) {
            return flatMap;
        }
        for (Map.Entry<String, Object> entry : original.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // For example, {spring: {datasource: {url: x}}} becomes the single entry
            // spring.datasource.url = x.
            String fullKey = prefix.isEmpty() ? key : prefix + "." + key;

            // Only maps are descended into; a list stays one value and is compared whole with
            // equals.
            if (value instanceof Map) {
                flatMap.putAll(flattenMap((Map<String, Object>) value, fullKey));
            } else {
                flatMap.put(fullKey, value);
            }
        }
        return flatMap;
    }

    // Compare the current properties with the default properties to check for redundancy
    private void checkRedundancy(Map<String, Object> current, String filePath) {
        for (Map.Entry<String, Object> entry : current.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // containsKey is needed because get returns null for an absent key, which would
            // otherwise match a profile key set to null; a key set to null in both files still
            // counts. For example, server.port 8080 in both files fails, while 8081 in the profile
            // passes.
            if (defaultProperties.containsKey(key) && Objects.equals(defaultProperties.get(key), value)) {
                fail(VIOLATION_SOURCE + "Redundant property in " + filePath + ": " + key + "=" + value);
            }
        }
    }

    @Override
    public String name() {
        return "property-sanity-check";
    }
}
