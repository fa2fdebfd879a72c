/*
 * Fails the test on the first method call in the Java sources under src/main/java whose text
 * contains System.out.print. The test walks the source tree, following symbolic links, and
 * processJavaFile parses each .java file into a syntax tree. A visitor then checks every method
 * call expression in it. Read failures, parse failures and the first matching call all end the
 * test through Assertions.fail.
 */
package house.inksoftware.degs;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.visitor.VoidVisitorAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class SystemOutPrintlnCheck implements DEGSTest {

    private static final String VIOLATION_SOURCE = "[SYSTEM.OUT.PRINTLN VIOLATION]: ";
    private static final String EXPLANATION = "Found a System.out.println call which is not allowed.";

    @Test
    public void testSystemOutPrintlnConvention() {
        String sourceDirectoryPath = "src/main/java";
        File sourceDirectory = new File(sourceDirectoryPath);
        if (!sourceDirectory.isDirectory()) {
            // If the directory does not exist or is not a directory, return
            return;
        }

        // With FOLLOW_LINKS, directories reached through symbolic links are walked as well.
        try (Stream<Path> paths = Files.walk(Paths.get(sourceDirectoryPath), FileVisitOption.FOLLOW_LINKS)) {
            paths
                    .filter(Files::isRegularFile) // Get only regular files, not directories
                    .filter(path -> path.toString().endsWith(".java")) // Filter Java files
                    .forEach(this::processJavaFile);
        } catch (IOException e) {
            Assertions.fail(VIOLATION_SOURCE + "Failed to read source files: " + e.getMessage());
        }
    }

    private void processJavaFile(Path path) {
        try {
            JavaParser javaParser = new JavaParser();
            CompilationUnit compilationUnit = javaParser.parse(path).getResult().orElseThrow(() -> new IOException(path + " has no parse result"));

            compilationUnit.accept(new SystemOutPrintlnVisitor(), null);
        } catch (IOException e) {
            Assertions.fail(VIOLATION_SOURCE + "Failed to parse Java file: " + e.getMessage());
        }
    }

    private static class SystemOutPrintlnVisitor extends VoidVisitorAdapter<Void> {
        @Override
        public void visit(MethodCallExpr n, Void arg) {
            // Visiting children first means a matching call nested in another call's arguments
            // fails before the outer call is checked.
            super.visit(n, arg);
            // The match is on the whole printed call, including its scope and arguments, not on
            // the resolved method.
            if (n.toString().contains("System.out.println")) {
                Assertions.fail(VIOLATION_SOURCE + "Found a System.out.println call in file." + " "+EXPLANATION);
            }

            // System.out.println also contains System.out.print, but the failure above throws
            // first, so println calls always get the println message and this one covers print and
            // other matches.
            if (n.toString().contains("System.out.print")) {
                Assertions.fail(VIOLATION_SOURCE + "Found a System.out.print call in file." + " "+EXPLANATION);
            }
        }
    }
    @Override
    public String name() {
        return "system-out-println-check";
    }
}
