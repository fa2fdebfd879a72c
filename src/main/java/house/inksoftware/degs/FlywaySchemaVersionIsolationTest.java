/*
 * Requires src/main/resources/application.yml to set spring.flyway.table to a non-null value, but
 * only when the directory src/main/resources/db/migration/table exists. The test descends through
 * spring, then flyway, then table, and fails with a message naming the first level that is absent.
 */
package house.inksoftware.degs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

public class FlywaySchemaVersionIsolationTest implements DEGSTest {
    private static final String VIOLATION_SOURCE = "[FLYWAY SCHEMA VIOLATION]: ";
    private static final String EXPLANATION = "We must add it because one database can be shared between multiple "
            + "microservices that have Flyway and keeping migration history in one table would cause conflicts.";

    @Test
    public void testFlywaySchemaTableProperty() {
        String migrationDirectoryPath = "src/main/resources/db/migration/table";
        File migrationDirectory = new File(migrationDirectoryPath);

        if (!migrationDirectory.isDirectory()) {
            return;
        }

        String ymlFilePath = "src/main/resources/application.yml";
        Path ymlFile = Paths.get(ymlFilePath);
        assertTrue(Files.exists(ymlFile), VIOLATION_SOURCE + "application.yml is not present.");


        try (InputStream inputStream = Files.newInputStream(ymlFile)) {
            Yaml yaml = new Yaml();

            // An empty file loads as null and fails at the next check. A top level that is a list
            // rather than a map throws ClassCastException, which is caught below.
            Map<String, Object> obj = yaml.load(inputStream);
            if (obj == null || !obj.containsKey("spring")) {
                fail(VIOLATION_SOURCE + "spring property is missing in application file. " + EXPLANATION);
                return;
            }

            // A scalar here, e.g. "spring: x", makes the cast throw ClassCastException.
            Map<String, Object> spring = (Map<String, Object>) obj.get("spring");
            if (spring == null || !spring.containsKey("flyway")) {
                fail(VIOLATION_SOURCE + "spring.flyway property is missing in application file." + EXPLANATION);
                return;
            }

            Map<String, Object> flyway = (Map<String, Object>) spring.get("flyway");
            if (flyway == null || !flyway.containsKey("table")) {
                fail(VIOLATION_SOURCE + "spring.flyway.table property is missing in application file." + EXPLANATION);
                return;
            }

            // The key may be present with no value. For example, "table:" with nothing after it
            // loads as null and fails here, while "table: flyway_history_orders" passes.
            assertNotNull(flyway.get("table"), VIOLATION_SOURCE + "spring.flyway.table property is null in application file.");
        } catch (IOException e) {
            fail(VIOLATION_SOURCE + "Failed to read application file: " + e.getMessage());
        } catch (ClassCastException e) {
            fail(VIOLATION_SOURCE + "Failed to cast YAML fields: " + e.getMessage());
        }
    }

    @Override
    public String name() {
        return "flyway-schema-version-isolation-test";
    }
}
