package house.inksoftware.degs;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.MemberValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;

public class KafkaListenerCorrectnessTest implements DEGSTest {
    private static final String VIOLATION_SOURCE = "[KAFKA LISTENER VIOLATION]: ";
    /**
     * Both fields are static, so they stay filled across runs in the same JVM. The map is keyed by
     * file path.
     */
    private static List<Path> allPaths;
    private static final String PATH = "src/main/java";
    private static final Map<String, CompilationUnit> parsers = new HashMap<>();

    /**
     * Lombok lets the IOException from findAllFilePaths escape without a throws clause.
     */
    @Test
    @SneakyThrows
    public void runDEGSTests() {
        // 1. Preparing data (reading files into stream)
        findAllFilePaths();

        // 2. Testing part
        testTopicHasDefaultRetrialMechanism();
    }

    // Get all file paths in the directory and its subdirectories
    public static void findAllFilePaths() throws IOException {
        // Filter for regular files (excluding directories)
        try (Stream<Path> paths = Files.walk(Paths.get(PATH))) {
            allPaths = paths
                    .filter(Files::isRegularFile)
                    .filter(file -> file.toString().endsWith(".java"))
                    .collect(Collectors.toList());
        }
        // Every .java file under src/main/java is parsed up front, though only handler files are
        // checked later.
        allPaths.stream()
                .map(Path::toFile)
                .forEach(file -> parsers.put(file.getPath(), parseFile(file)));
    }

    private static CompilationUnit parseFile(File file) {
        try {
            return StaticJavaParser.parse(file);
        } catch (FileNotFoundException e) {
            // Wrapped unchecked so the parse can be called from inside the forEach lambda.
            throw new RuntimeException(e);
        }
    }

    public void testTopicHasDefaultRetrialMechanism() {

        allPaths.stream()
                // check only KafkaIncomingEventHandler classes
                .filter(file -> file.toString().endsWith("KafkaIncomingEventHandler.java"))
                .forEach(path -> {
                            processHandlerMethods(path);
                        }
                );
    }

    private void processHandlerMethods(Path path) {

        // Looked up by file path, matching how findAllFilePaths filled the map.
        CompilationUnit compilationUnit = parsers.get(path.toFile().getPath());
        List<MethodDeclaration> methods = compilationUnit.findAll(MethodDeclaration.class);

        // Requiring a body leaves out abstract and interface methods. Any other method with no
        // annotation fails, helpers included. The first failure stops the test.
        methods.stream()
                // Check if the method has a body
                .filter(methodDeclaration -> methodDeclaration.getBody().isPresent())
                // find handler methods without any annotation
                .filter(methodDeclaration -> methodDeclaration.getAnnotations().isEmpty())
                .forEach(method -> {
                    fail(VIOLATION_SOURCE + "Method: " + method.getDeclarationAsString()
                            + " should be annotated with @KafkaListener");
                });

        // The annotation is matched by simple name, and the attribute is looked up on it.
        methods.stream()
                // Check if the method has a body
                .filter(methodDeclaration -> methodDeclaration.getBody().isPresent())
                .filter(methodDeclaration -> {
                    return methodDeclaration.getAnnotationByName("KafkaListener").isPresent();
                })
                // find handler methods without 'concurrency' attribute defined in @KafkaListener annotation
                .filter(methodDeclaration -> !hasConcurrencyAttribute(methodDeclaration))
                .forEach(method -> {
                    fail(VIOLATION_SOURCE + "Method: " + method.getDeclarationAsString()
                            + " should have the 'concurrency' attribute defined in @KafkaListener annotation");
                });

        methods.stream()
                // Check if the method has a body
                .filter(methodDeclaration -> methodDeclaration.getBody().isPresent())
                // find handler methods without containerFactory
                .filter(methodDeclaration -> methodDeclaration.getAnnotationByName("KafkaListener").isPresent())
                .filter(methodDeclaration -> !hasContainerFactory(methodDeclaration))
                .forEach(method -> {
                    fail(VIOLATION_SOURCE + "Method: " + method.getDeclarationAsString()
                            + " should have containerFactory defined.\n " +
                            "Please add containerFactory as part of the topic to have a default retrial mechanism in case event processing has failed");
                });
    }

    // Looks for the given attribute among the members of the method's @KafkaListener annotation
    private boolean hasAttribute(MethodDeclaration methodDeclaration, String attributeName) {
        if (methodDeclaration.getAnnotationByName("KafkaListener").isPresent()) {
            // Only key = value members are MemberValuePair nodes. A single-value form such as
            // @KafkaListener("topic") has none and yields false.
            return methodDeclaration.getAnnotationByName("KafkaListener").get().getChildNodes().stream()
                    .filter(node -> node instanceof MemberValuePair)
                    .anyMatch(node -> ((MemberValuePair) node).getName().getIdentifier().equals(attributeName));
        }
        return false;
    }

    private boolean hasConcurrencyAttribute(MethodDeclaration method) {
        return hasAttribute(method, "concurrency");
    }

    private boolean hasContainerFactory(MethodDeclaration method) {
        return hasAttribute(method, "containerFactory");
    }

    @Override
    public String name() {
        return "kafka-listener-correctness-test";
    }
}
