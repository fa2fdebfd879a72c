/*
 * Fails the test when a Flyway .sql script under src/main/resources/db/migration has uncommitted
 * edits in the enclosing Git repository. The test method walks the directory recursively and calls
 * checkGitHistory for each script. checkGitHistory locates the repository root from the working
 * directory, asks JGit for status, and compares the script's repository-relative path with the
 * modified and staged-changed sets. A project without the migration directory passes at once.
 */
package house.inksoftware.degs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class FlywayMigrationImmutabilityCheck implements DEGSTest {

    private static final String VIOLATION_SOURCE = "[FLYWAY IMMUTABILITY VIOLATION]: ";
    private static final String EXPLANATION = "Flyway migration scripts should be immutable after their initial commit. Modifying a migration script can lead to inconsistent database states across environments.";

    @Test
    public void testMigrationScriptImmutability() {
        String migrationDirectoryPath = "src/main/resources/db/migration";
        File migrationDirectory = new File(migrationDirectoryPath);

        if (!migrationDirectory.isDirectory()) {
            return;
        }

        try (Stream<Path> paths = Files.walk(Paths.get(migrationDirectoryPath))) {
            paths.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".sql"))
                    .forEach(this::checkGitHistory);
        } catch (Exception e) {
            Assertions.fail(VIOLATION_SOURCE + "Failed to check migrations: " + e.getMessage());
        }
    }

    private void checkGitHistory(Path migrationPath) {
        // The search starts at the working directory and is repeated for every script.
        File gitRoot = findGitRootDirectory(new File("").getAbsoluteFile());
        if (gitRoot == null) {
            Assertions.fail(VIOLATION_SOURCE + "Failed to find git root directory for " + migrationPath);
            return;
        }

        try (Git git = Git.open(gitRoot)) {
            // Check for unstaged changes
            Set<String> unstagedChanges = git.status().call().getModified();
            // JGit status paths are relative to the repository root, with '/' as separator.
            String repositoryPath = gitRoot.toPath().relativize(migrationPath.toAbsolutePath()).toString().replace(File.separatorChar, '/');
            if (unstagedChanges.contains(repositoryPath)) {
                Assertions.fail(VIOLATION_SOURCE + migrationPath + " has uncommitted local changes. " + EXPLANATION);
                return;
            }


            // getChanged lists tracked files whose staged content differs from the last commit.
            Set<String> stagedChanges = git.status().call().getChanged();
            if (stagedChanges.contains(repositoryPath)) {
                Assertions.fail(VIOLATION_SOURCE + migrationPath + " has staged changes that are not yet committed. " + EXPLANATION);
            }
        } catch (Exception e) {
            Assertions.fail(VIOLATION_SOURCE + "Failed to parse git history for " + migrationPath + ": " + e.getMessage());
        }
    }

    private File findGitRootDirectory(File startDir) {
        int maxDepth = 3; // Maximum depth to search upwards
        int currentDepth = 0;
        String userHome = System.getProperty("user.home");

        // Checks at most three directories: the start, its parent and its grandparent. For
        // example, starting from /w/repo/svc it tries /w/repo/svc, /w/repo and /w.
        for (File currentDir = startDir;
             currentDir != null && currentDepth < maxDepth;
             currentDir = currentDir.getParentFile(), currentDepth++) {

            File gitDir = new File(currentDir, ".git");
            if (gitDir.exists() && gitDir.isDirectory()) {
                return currentDir;
            }

            // Break if we've reached the user's home directory
            if (currentDir.getAbsolutePath().equals(userHome)) {
                break;
            }
        }

        // Return null if Git directory isn't found within max depth
        return null;
    }

    @Override
    public String name() {
        return "flyway-migration-immutability-check";
    }
}
