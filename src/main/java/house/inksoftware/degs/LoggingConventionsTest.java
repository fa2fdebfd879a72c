/*
 * Parses every .java file under src/main/java and fails on the first class or interface that
 * carries one of several logging annotations other than Slf4j. The test walks the tree and passes
 * each file to processJavaFile, which parses it and runs LoggingAnnotationVisitor over the syntax
 * tree. A missing source folder makes the test pass with nothing checked.
 */
package house.inksoftware.degs;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;

public class LoggingConventionsTest implements DEGSTest {

    private static final String VIOLATION_SOURCE = "[LOGGING CONVENTION VIOLATION]: ";

    @Test
    public void testLoggingConventions() {
        String sourceDirectoryPath = "src/main/java";
        File sourceDirectory = new File(sourceDirectoryPath);
        if (!sourceDirectory.isDirectory()) {
            return;
        }

        // Files.walk descends into every subfolder, and the stream must be closed, hence
        // try-with-resources. A fail thrown inside forEach is not an IOException, so it passes
        // through the catch and stops the walk.
        try (Stream<Path> paths = Files.walk(Paths.get(sourceDirectoryPath))) {
            paths.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".java"))
                    .forEach(this::processJavaFile);
        } catch (IOException e) {
            fail(VIOLATION_SOURCE + "Failed to read source files: " + e.getMessage());
        }
    }

    private void processJavaFile(Path path) {
        try {
            JavaParser javaParser = new JavaParser();
            // A parse that yields no tree is turned into an IOException, so it gets the same
            // failure message as a read error.
            CompilationUnit compilationUnit = javaParser.parse(path).getResult().orElseThrow(() -> new IOException(path + " has no parse result"));
            compilationUnit.accept(new LoggingAnnotationVisitor(), null);
        } catch (IOException e) {
            fail(VIOLATION_SOURCE + "Failed to parse Java file: " + e.getMessage());
        }
    }

    private static class LoggingAnnotationVisitor extends VoidVisitorAdapter<Void> {
        @Override
        public void visit(ClassOrInterfaceDeclaration n, Void arg) {
            // The superclass call visits nested members first, so annotations on inner classes are
            // checked before those of the enclosing class. Only class and interface declarations
            // reach this method.
            super.visit(n, arg);
            for (AnnotationExpr annotation : n.getAnnotations()) {
                // The comparison is exact and case-sensitive, on the name as written in the
                // source.
                String annotationName = annotation.getNameAsString();
                // Logging annotations other than Slf4j are rejected
                if (annotationName.equals("Log4j2") || annotationName.equals("Log") || annotationName.equals("CommonsLog")
                        || annotationName.equals("JBossLog") || annotationName.equals("Flogger") || annotationName.equals("XSlf4j")) {
                    fail(VIOLATION_SOURCE + "Found annotation: @" + annotationName
                            + ". We should use @Sl4j logging annotation, because Sl4j is the most generic logging interface.");
                }
            }
        }
    }

    @Override
    public String name() {
        return "logging-conventions-test";
    }
}
