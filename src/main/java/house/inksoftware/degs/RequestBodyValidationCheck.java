/*
 * Fails the test when any method parameter in the Java sources under src/main/java carries
 * @RequestBody without @Valid. The test method walks the source tree, processJavaFile parses each
 * .java file into a syntax tree, and a visitor inspects the parameters of every method
 * declaration. A read error, a parse error and the first violation all end the run through
 * Assertions.fail. The error it throws stops the stream walk, so only one problem is reported per
 * run.
 */
package house.inksoftware.degs;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class RequestBodyValidationCheck implements DEGSTest {

    private static final String VIOLATION_SOURCE = "[REQUEST BODY VALIDATION VIOLATION]: ";
    private static final String EXPLANATION = "Every @RequestBody annotation must be accompanied by @Valid to ensure the request body adheres to validation constraints. This ensures the data integrity and prevents invalid or malformed data from entering the system.";

    @Test
    public void testRequestBodyValidation() {
        // The path is relative to the working directory; when it is missing or not a directory the
        // test returns and passes without checking anything.
        String sourceDirectoryPath = "src/main/java";
        File sourceDirectory = new File(sourceDirectoryPath);
        if (!sourceDirectory.isDirectory()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(Paths.get(sourceDirectoryPath))) {
            paths
                    .filter(Files::isRegularFile) // Get only regular files, not directories
                    .filter(path -> path.toString().endsWith(".java")) // Filter files by extension
                    .forEach(this::processJavaFile);

        } catch (IOException e) {
            Assertions.fail(VIOLATION_SOURCE + "Failed to read source files: " + e.getMessage());
        }
    }

    private void processJavaFile(Path path) {
        try {
            JavaParser javaParser = new JavaParser();
            // A parse that yields no result is turned into an IOException, so it reaches the same
            // failure message as an unreadable file.
            CompilationUnit compilationUnit = javaParser.parse(path).getResult().orElseThrow(() -> new IOException(path + " has no parse result"));

            compilationUnit.accept(new RequestBodyValidationVisitor(), null);
        } catch (IOException e) {
            Assertions.fail(VIOLATION_SOURCE + "Failed to parse Java file: "+ e.getMessage());
        }
    }

    private static class RequestBodyValidationVisitor extends VoidVisitorAdapter<Void> {
        @Override
        public void visit(MethodDeclaration n, Void arg) {
            // Calling the superclass first keeps the traversal going into the method body, so
            // methods declared inside it, such as in anonymous or local classes, are checked too.
            super.visit(n, arg);
            // Check if the method has parameters annotated with @RequestBody
            for (Parameter param : n.getParameters()) {
                // Both flags are reset for each parameter, so a @Valid on one parameter does not
                // cover a @RequestBody on another.
                boolean hasRequestBody = false;
                boolean hasValid = false;
                for (AnnotationExpr annotation : param.getAnnotations()) {
                    // Annotations are compared by their name string only, and their order does not
                    // matter: @Valid @RequestBody sets both flags just as the reverse order does.
                    if (annotation.getNameAsString().equals("RequestBody")) {
                        hasRequestBody = true;
                    } else if (annotation.getNameAsString().equals("Valid")) {
                        hasValid = true;
                    }
                }
                if (hasRequestBody && !hasValid) {
                    Assertions.fail(VIOLATION_SOURCE+"Found @RequestBody without @Valid annotation in method: " + n.getNameAsString() + " "+ EXPLANATION);
                }
            }
        }
    }
    @Override
    public String name() {
        return "request-body-validation-check";
    }
}
