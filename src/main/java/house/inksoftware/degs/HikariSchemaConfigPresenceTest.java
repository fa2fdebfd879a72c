/*
 * Fails unless application.yml sets spring.datasource.hikari.schema to a non-null value, but only
 * for projects that have the db/migration/table folder. The YAML is loaded with SnakeYAML into
 * nested maps and walked one level at a time. The failure message names the first missing level. A
 * read error, or a level that is not a map, ends in a failure message rather than an uncaught
 * exception.
 */
package house.inksoftware.degs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

public class HikariSchemaConfigPresenceTest implements DEGSTest {

    private static final String VIOLATION_SOURCE = "[HIKARI SCHEMA VIOLATION]: ";
    private static final String EXPLANATION = "Hikari schema is needed in the application file for defining the default database schema and ensuring proper data access management";

    @Test
    public void testHikariSchemaConfigPresence() {
        String migrationDirectoryPath = "src/main/resources/db/migration/table";
        File migrationDirectory = new File(migrationDirectoryPath);
        // Without table migrations the setting is not required, so the test passes at once.
        if (!migrationDirectory.isDirectory()) {
            return;
        }

        String ymlFilePath = "src/main/resources/application.yml";
        Path ymlFile = Paths.get(ymlFilePath);
        assertTrue(Files.exists(ymlFile), VIOLATION_SOURCE + "application.yml is not present.");
        try (InputStream inputStream = Files.newInputStream(ymlFile)) {
            Yaml yaml = new Yaml();
            Map<String, Object> obj = yaml.load(inputStream);

            // An empty file loads as null, so it fails here as a missing spring key.
            if (obj == null || !obj.containsKey("spring")) {
                fail(VIOLATION_SOURCE + "spring property is missing in application file." + EXPLANATION);
                return;
            }
            // If spring holds a scalar, as in "spring: x", this cast throws ClassCastException,
            // which is caught below; the same holds for the two casts that follow.
            Map<String, Object> spring = (Map<String, Object>) obj.get("spring");

            if (spring == null || !spring.containsKey("datasource")) {
                fail(VIOLATION_SOURCE + "spring.datasource property is missing in application file." + EXPLANATION);
                return;
            }
            Map<String, Object> datasource = (Map<String, Object>) spring.get("datasource");

            if (datasource == null || !datasource.containsKey("hikari")) {
                fail(VIOLATION_SOURCE + "spring.datasource.hikari property is missing in application file." + EXPLANATION);
                return;
            }
            Map<String, Object> hikari = (Map<String, Object>) datasource.get("hikari");

            if (hikari == null || !hikari.containsKey("schema")) {
                fail(VIOLATION_SOURCE + "spring.datasource.hikari.schema property is missing in application file." + EXPLANATION);
                return;
            }
            // A key written with no value, as "schema:", passes containsKey but yields null, which
            // the next assertion catches.
            Object schema = hikari.get("schema");
            assertNotNull(schema, VIOLATION_SOURCE + "spring.datasource.hikari.schema property is null." + EXPLANATION);
        } catch (IOException e) {
            fail(VIOLATION_SOURCE + "Failed to read application file: " + e.getMessage());
        } catch (ClassCastException e) {
            fail(VIOLATION_SOURCE + "Failed to cast to YAML fields: " + e.getMessage());
        }
    }

    @Override
    public String name() {
        return "hikari-schema-config-presence";
    }
}
