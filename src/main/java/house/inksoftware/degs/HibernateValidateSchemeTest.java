/*
 * Reads the project's application.yml with SnakeYAML and walks the nested maps spring, jpa and
 * hibernate, failing the JUnit test at the first level that is absent. If every level is present,
 * it asserts that ddl-auto equals the string "validate". All failure messages share one prefix,
 * and name() supplies the identifier that DEGSTest asks for.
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

/**
 * Checks that application.yml sets spring.jpa.hibernate.ddl-auto to validate, failing with a
 * message that names the first missing level.
 */
public class HibernateValidateSchemeTest implements DEGSTest {

    private static final String VIOLATION_SOURCE = "[HIBERNATE SCHEME VALIDATION VIOLATION]: ";

    @Test
    @SuppressWarnings("unchecked")
    public void testHibernateDdlAutoIsValidate() {
        // Relative path, so it is resolved against the working directory the test runs in.
        String ymlFilePath = "src/main/resources/application.yml";


        Path ymlFile = Paths.get(ymlFilePath);
        Assertions.assertTrue(Files.exists(ymlFile), VIOLATION_SOURCE + "application.yml is not present.");

        try (InputStream inputStream = Files.newInputStream(ymlFile)) {
            Yaml yaml = new Yaml();
            // An empty file loads as null, which the next line reports as a missing jpa property;
            // a top-level list fails the Map assignment with the ClassCastException handled below.
            Map<String, Object> obj = yaml.load(inputStream);

            Map<String, Object> spring = obj == null ? null : (Map<String, Object>) obj.get("spring");
            if (spring == null || !spring.containsKey("jpa")) {
                Assertions.fail(VIOLATION_SOURCE + "jpa property is missing in application file. ");
                return;
            }
            Map<String, Object> jpa = (Map<String, Object>) spring.get("jpa");
            if (jpa == null || !jpa.containsKey("hibernate")) {
                Assertions.fail(VIOLATION_SOURCE + "hibernate property is missing in application file.");
                return;
            }
            Map<String, Object> hibernate = (Map<String, Object>) jpa.get("hibernate");
            if (hibernate == null || !hibernate.containsKey("ddl-auto")) {
                Assertions.fail(VIOLATION_SOURCE + "ddl-auto property is missing in application file.");
                return;
            }

            // Comparison uses equals, so the YAML value must load as exactly the String
            // "validate"; other casing or a non-string value fails.
            assertPropertyPresenceWithValue(hibernate, "ddl-auto","validate");

        } catch (IOException e) {
            Assertions.fail(VIOLATION_SOURCE + "Failed to read application file: " + e.getMessage());
        } catch (ClassCastException e) {
            // Raised when spring, jpa or hibernate holds a scalar or list instead of a nested map.
            Assertions.fail(VIOLATION_SOURCE + "Failed to cast to YAML fields: " + e.getMessage());
        }
    }

    private void assertPropertyPresence(Map<String, Object> properties, String propertyName) {
        if (properties == null || !properties.containsKey(propertyName)) {
            Assertions.fail(VIOLATION_SOURCE + "Property \"" + propertyName + "\" is missing. ");
        }
        // Reached only when the key exists, since Assertions.fail throws; a key written with no
        // value, such as "ddl-auto:", loads as null and fails here.
        if(properties.get(propertyName) == null){
            Assertions.fail(VIOLATION_SOURCE + "Property \"" + propertyName + "\" is missing value.");
        }
    }

    private void assertPropertyPresenceWithValue(Map<String, Object> properties, String propertyName, Object expectedValue) {
        assertPropertyPresence(properties, propertyName);

        Object actualValue = properties.get(propertyName);
        // expectedValue goes first so the assertion report shows expected and actual the right way
        // round.
        Assertions.assertEquals(expectedValue, actualValue, VIOLATION_SOURCE + "Property \"" + propertyName + "\" has an unexpected value. Expected: " + expectedValue + ", Actual: " + actualValue);
    }
    @Override
    public String name() {
        return "hibernate-validate-scheme-test";
    }
}
