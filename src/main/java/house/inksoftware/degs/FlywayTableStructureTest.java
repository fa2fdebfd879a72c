/*
 * Checks each file directly inside src/main/resources/db/migration/table and fails on the first
 * line that starts with DELETE, TRUNCATE or INSERT. The test method lists the folder and hands
 * each entry to assertSQLContent, which reads it line by line. A read error becomes a failure that
 * names the file. A project without that folder passes with nothing checked.
 */
package house.inksoftware.degs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;

public class FlywayTableStructureTest implements DEGSTest {

    private static final String VIOLATION_SOURCE = "[FLYWAY VIOLATION]: ";
    private static final String EXPLANATION = " Flyway is designed to evolve database table structures, not for one time migrations.";

    @Test
    public void testMigrationSQLContent() {
        String migrationDirectoryPath = "src/main/resources/db/migration/table";
        File migrationDirectory = new File(migrationDirectoryPath);
        // A missing folder, or a path that is a plain file, leaves nothing to check, so the test
        // ends as a pass.
        if (!migrationDirectory.isDirectory()) {
            return;
        }

        // listFiles does not recurse. It returns null instead of an array when the folder can't be
        // listed, which is the case the else branch reports.
        File[] migrationFiles = migrationDirectory.listFiles();
        if (migrationFiles != null) {
            for (File migrationFile : migrationFiles) {
                String migrationFileName = migrationFile.getName();
                try {
                    assertSQLContent(migrationFile);
                } catch (IOException e) {
                    fail(VIOLATION_SOURCE + "Error reading migration file: " + migrationFileName, e);
                }
            }
        } else {
            fail(VIOLATION_SOURCE + "Migration directory is empty or not readable.");
        }
    }

    private void assertSQLContent(File migrationFile) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(migrationFile))) {
            String line;
            // Each assertion throws on failure, so checking stops at the first offending line and
            // later files are not read.
            while ((line = reader.readLine()) != null) {
                // Only the start of each trimmed line is checked, case-insensitively, for the whole
                // word. "  delete from t" fails, but "SELECT 1; DELETE FROM t" on one line and a
                // column line such as "INSERTED_AT TIMESTAMP" pass.
                assertFalse(line.trim().toUpperCase().matches("DELETE\\b.*"),
                        VIOLATION_SOURCE + "Migration script contains DELETE operation: " + migrationFile.getName() + EXPLANATION);
                assertFalse(line.trim().toUpperCase().matches("TRUNCATE\\b.*"),
                        VIOLATION_SOURCE + "Migration script contains TRUNCATE operation: " + migrationFile.getName() + EXPLANATION);
                assertFalse(line.trim().toUpperCase().matches("INSERT\\b.*"),
                        VIOLATION_SOURCE + "Migration script contains INSERT operation: " + migrationFile.getName() + EXPLANATION);
            }
        }
    }

    @Override
    public String name() {
        return "flyway-table-structure-tests";
    }
}
