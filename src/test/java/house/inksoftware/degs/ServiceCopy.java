/*
 * Builds a throwaway copy of the example and lets a test change it through chained edit, write,
 * delete and compile calls. It then runs chosen check classes in a child JVM rooted at the copy.
 * passes and fails end a chain, each launching the console launcher once and asserting on the exit
 * code and output. commitAll is static and takes its own root, so the repository can sit at or
 * above the copy.
 */
package house.inksoftware.degs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

import org.eclipse.jgit.api.Git;

/**
 * A copy of example/ in a temp folder. The checks read paths relative to the working directory, so
 * each run is a child JVM started there, with the test's classpath.
 */
class ServiceCopy {
    static final String SOURCES = "src/main/java/com/example/shop/";
    static final String YML = "src/main/resources/application.yml";
    static final String MIGRATION = "src/main/resources/db/migration/table/V1__create_orders.sql";

    /**
     * Also serves as the working directory of the child runs; it may not exist until the
     * constructor copies into it.
     */
    final Path root;

    ServiceCopy(Path root) throws IOException {
        this.root = root;
        Path example = Paths.get("example");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(example)) {
            files = walk.filter(file -> !file.startsWith(example.resolve("target"))).collect(Collectors.toList());
        }
        for (Path file : files) {
            // Paths are collected first so the walk is closed, and the filter drops example/target
            // and everything in it. The top-down walk copies each directory, empty, before its
            // files. Its first entry, example itself, maps to root and creates it when a test
            // passes a new subfolder such as dir/shop.
            Files.copy(file, root.resolve(example.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    ServiceCopy edit(String file, String from, String to) throws IOException {
        Path path = root.resolve(file);
        String text = Files.readString(path);
        // Fails fast on an absent fragment so a stale edit cannot leave the file unchanged;
        // replace then changes every occurrence.
        assertTrue(text.contains(from), file + " has no " + from);
        Files.writeString(path, text.replace(from, to));
        return this;
    }

    ServiceCopy write(String file, String text) throws IOException {
        Path path = root.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
        return this;
    }

    ServiceCopy delete(String path) throws IOException {
        try (Stream<Path> walk = Files.walk(root.resolve(path))) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted; a single file works too.
            for (Path file : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(file);
            }
        }
        return this;
    }

    /** Compiles plain classes under SOURCES into classes/, which the runs put on the classpath. */
    ServiceCopy compile(String... files) {
        List<String> arguments = new ArrayList<>(List.of("-d", root.resolve("classes").toString()));
        Arrays.stream(files).map(file -> root.resolve(SOURCES + file).toString()).forEach(arguments::add);
        // All files are compiled in one javac call, so classes that refer to each other resolve; a
        // return value of 0 means success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(new String[0])));
        return this;
    }

    /** Makes a repository at repositoryRoot and commits everything in it. */
    static Git commitAll(Path repositoryRoot) throws Exception {
        Git git = Git.init().setDirectory(repositoryRoot.toFile()).call();
        git.add().addFilepattern(".").call();
        // Signing is off so the commit ignores the machine's git signing setup; the caller must
        // close the returned Git.
        git.commit().setMessage("first").setSign(false).call();
        return git;
    }

    void passes(Class<?>... checks) throws Exception {
        String output = run(0, checks);
        // Requiring whitespace right before the count makes the match exact, so 1 cannot match 11;
        // one successful test is expected for each class given.
        assertTrue(output.matches("(?s).*\\[\\s+" + checks.length + " tests successful.*"), output);
    }

    void fails(Class<?> check, String message) throws Exception {
        String output = run(1, check);
        assertTrue(output.contains(message), output);
    }

    private String run(int exitCode, Class<?>... checks) throws Exception {
        String classpath = root.resolve("classes") + File.pathSeparator + System.getProperty("java.class.path");
        // --include-classname=.* widens the launcher's default class-name filter, which keeps only
        // Test-style names such as *Test or *Tests and would skip classes such as
        // PropertySanityCheck.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classpath, "org.junit.platform.console.ConsoleLauncher", "execute", "--disable-banner",
                "--disable-ansi-colors", "--include-classname=.*"));
        Arrays.stream(checks).map(check -> "--select-class=" + check.getName()).forEach(command::add);
        Process process = new ProcessBuilder(command).directory(root.toFile()).redirectErrorStream(true).start();
        // Output is read to the end before waitFor so the child cannot block on a full pipe;
        // stderr is already merged into it.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(exitCode, process.waitFor(), output);
        return output;
    }
}
