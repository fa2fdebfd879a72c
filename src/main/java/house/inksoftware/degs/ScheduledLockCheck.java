/*
 * Fails the test when a method declared in the Java sources under src/main/java has @Scheduled but
 * not @SchedulerLock. The test method walks the source tree, processJavaFile parses each .java
 * file, and the visitor checks the annotations of every method declaration it reaches. A read
 * failure, a parse failure and the first violation all go through Assertions.fail, so the walk
 * stops at the first problem.
 */
package house.inksoftware.degs;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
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

public class ScheduledLockCheck implements DEGSTest {

    private static final String VIOLATION_SOURCE = "[SCHEDULED LOCK VIOLATION]: ";
    private static final String EXPLANATION = "Every @Scheduled method should also have a @SchedulerLock annotation to prevent overlapping executions.";

    @Test
    public void testScheduledLockConventions() {
        String sourceDirectoryPath = "src/main/java";
        File sourceDirectory = new File(sourceDirectoryPath);
        if (!sourceDirectory.isDirectory()) {
            // If the directory does not exist or is not a directory, return
            return;
        }

        // Files.walk recurses into every subdirectory, and the try-with-resources closes the
        // stream, which holds open directory handles.
        try (Stream<Path> paths = Files.walk(Paths.get(sourceDirectoryPath))) {
            paths
                    .filter(Files::isRegularFile) // Get only regular files, not directories
                    .filter(path -> path.toString().endsWith(".java")) // Filter files by extension
                    .forEach(this::processJavaFile);

        } catch (IOException e) {
            Assertions.fail(VIOLATION_SOURCE+"Failed to read source files: " + e.getMessage());
        }
    }

    private void processJavaFile(Path path) {
        try {
            JavaParser javaParser = new JavaParser();
            // A fresh parser is made for each file; an empty parse result becomes an IOException,
            // which ends in the parse failure below.
            CompilationUnit compilationUnit = javaParser.parse(path).getResult().orElseThrow(() -> new IOException(path + " has no parse result"));

            // Visit the AST to find @Scheduled methods and their @SchedulerLock annotations
            compilationUnit.accept(new ScheduledLockVisitor(), null);
        } catch (IOException e) {
            Assertions.fail(VIOLATION_SOURCE+"Failed to parse Java file: "+ e.getMessage());
        }
    }

    private static class ScheduledLockVisitor extends VoidVisitorAdapter<Void> {
        @Override
        public void visit(MethodDeclaration n, Void arg) {
            // The superclass call continues the traversal into the method body, so methods of
            // anonymous or local classes nested inside are also checked.
            super.visit(n, arg);

            boolean hasScheduled = false;
            boolean hasSchedulerLock = false;

            // Check if the method has @Scheduled and @SchedulerLock annotations
            for (AnnotationExpr annotation : n.getAnnotations()) {
                // Only the method's own annotations are read, matched by name string, so
                // @SchedulerLock on the class rather than the method does not count.
                if (annotation.getNameAsString().equals("Scheduled")) {
                    hasScheduled = true;
                } else if (annotation.getNameAsString().equals("SchedulerLock")) {
                    hasSchedulerLock = true;
                }
            }

            // If @Scheduled is present but @SchedulerLock is missing, trigger the test to fail
            if (hasScheduled && !hasSchedulerLock) {
                // The thrown assertion error ends the test, so the remaining methods and files are
                // not examined after the first violation.
                Assertions.fail(VIOLATION_SOURCE+"Found @Scheduled without @SchedulerLock annotation in method: " + n.getNameAsString()+ " " + EXPLANATION);
            }
        }
    }

    @Override
    public String name() {
        return "scheduled-lock-check";
    }
}
