/*
 * Checks that src/main/resources/application.yml holds a complete Hikari pool setup under
 * spring.datasource. The test loads the YAML into nested maps and descends through spring,
 * datasource and hikari, failing at the first level that is absent. The two helpers then require
 * minimum-idle, maximum-pool-size and connection-timeout to have non-null values, and auto-commit,
 * connection-test-query and the datasource type to equal fixed values. Every check fails through
 * Assertions, so the first problem found ends the test.
 */
package house.inksoftware.degs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

public class SpringDataSourcePropertiesCompletenessTest implements DEGSTest{

    private static final String VIOLATION_SOURCE = "[SPRING DATASOURCE PROPERTIES VIOLATION]: ";
    private static final String EXPLANATION = "Ensure completeness of spring.datasource properties.";

    @Test
    public void testSpringDataSourcePropertiesCompleteness() {
        String ymlFilePath = "src/main/resources/application.yml";
        Path ymlFile = Paths.get(ymlFilePath);
        // Assert that application.yml is present
        Assertions.assertTrue(Files.exists(ymlFile), VIOLATION_SOURCE + "application.yml is not present.");

        try (InputStream inputStream = Files.newInputStream(ymlFile)) {
            Yaml yaml = new Yaml();
            // SnakeYAML turns each mapping into a Map and types scalars, so auto-commit: true
            // arrives as Boolean true and equals the expected true, while a quoted 'true' is a
            // String and fails; an empty file loads as null and is caught next.
            Map<String, Object> obj = yaml.load(inputStream);

            if(obj == null || !obj.containsKey("spring")) {
                Assertions.fail(VIOLATION_SOURCE + "spring property is missing in application file. " + EXPLANATION);
                return;
            }

            // The cast is unchecked: if spring holds a scalar such as a string, a
            // ClassCastException is thrown here and reported by the second catch.
            var springProperty = (Map<String, Object>) obj.get("spring");

            if(springProperty == null || !springProperty.containsKey("datasource")) {
                Assertions.fail(VIOLATION_SOURCE + "spring.datasource property is missing in application file." + EXPLANATION);
                return;
            }

            var datasource = (Map<String, Object>) springProperty.get("datasource");
            if(datasource == null || !datasource.containsKey("hikari")) {
                Assertions.fail(VIOLATION_SOURCE + "spring.datasource.hikari property is missing in application file. " + EXPLANATION);
                return;
            }

            var hikariProperties = (Map<String, Object>) datasource.get("hikari");
            // Each helper call can fail on its own, so the checks run in this order and the first
            // missing key is the one reported.
            assertPropertyPresence(hikariProperties, "minimum-idle");
            assertPropertyPresence(hikariProperties, "maximum-pool-size");
            assertPropertyPresence(hikariProperties, "connection-timeout");
            assertPropertyPresenceWithValue(hikariProperties, "auto-commit", true);
            assertPropertyPresenceWithValue(hikariProperties, "connection-test-query", "SELECT 1");
            assertPropertyPresenceWithValue(datasource, "type", "com.zaxxer.hikari.HikariDataSource");
        } catch (IOException e) {
            Assertions.fail(VIOLATION_SOURCE + "Failed to read application file: " + e.getMessage());
        }catch (ClassCastException e) {
            Assertions.fail(VIOLATION_SOURCE + "Failed to cast to YAML fields: " + e.getMessage());
        }
    }

    private void assertPropertyPresence(Map<String, Object> properties, String propertyName) {
        // Assertions.fail throws, so a null map never reaches the get below; a key written with no
        // value, such as minimum-idle:, loads as null and fails the second check instead.
        if(properties == null || !properties.containsKey(propertyName)) {
            Assertions.fail(VIOLATION_SOURCE + "Property \"" + propertyName + "\" is missing. " + EXPLANATION);
        }
        if(properties.get(propertyName) == null) {
            Assertions.fail(VIOLATION_SOURCE + "Property \"" + propertyName + "\" is missing value.");
        }
    }

    private void assertPropertyPresenceWithValue(Map<String, Object> properties, String propertyName, Object expectedValue) {
        assertPropertyPresence(properties, propertyName);
        // The helper call above guarantees the map is non-null and the value present, so this
        // lookup only reads a value already checked.
        Object actualValue = properties.get(propertyName);
        Assertions.assertEquals(expectedValue, actualValue, VIOLATION_SOURCE + "Property \"" + propertyName + "\" has an unexpected value. Expected: " + expectedValue + ", Actual: " + actualValue + EXPLANATION);
    }

    @Override
    public String name() {
        return "spring-datasource-properties-completeness";
    }
}
