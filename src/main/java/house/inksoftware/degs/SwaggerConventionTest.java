/*
 * Fails the test when build.gradle in the working directory declares an implementation dependency
 * on SpringFox. The file is read line by line, and the first matching line ends the test.
 */
package house.inksoftware.degs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class SwaggerConventionTest implements DEGSTest {

    private static final String VIOLATION_SOURCE = "[SWAGGER CONVENTION VIOLATION]: ";

    @Test
    public void testIfSpringFoxIsImplemented() {
        // Specify the path to the root build.gradle file
        File buildGradle = new File("build.gradle");

        try (BufferedReader reader = new BufferedReader(new FileReader(buildGradle))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines whose trimmed text begins with implementation count, so a
                // commented-out line or another configuration such as compileOnly does not match.
                if (line.trim().startsWith("implementation") && (line.contains("io.springfox") || line.contains("springfox-boot-starter"))) {
                    Assertions.fail(VIOLATION_SOURCE+"Spring Fox should not be used for API documentation. Remove the dependency and use Swagger instead.");
                }
            }
        } catch (IOException e) {
            // A missing build.gradle raises FileNotFoundException, an IOException, so the test
            // fails here rather than passing.
            Assertions.fail(VIOLATION_SOURCE+"Failed to read build.gradle file: " + e.getMessage());
        }
    }

    @Override
    public String name() {
        return "swagger-convention-test";
    }
}
