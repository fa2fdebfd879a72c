/*
 * Fails the test when a SQL script in src/main/resources/db/migration/table names a schema on the
 * target table of a CREATE TABLE, ALTER, INSERT, UPDATE or DELETE statement. Each regular file
 * directly in that directory is split into statement pieces. Pieces that start with a recognized
 * keyword are parsed with JSqlParser, and a fresh SchemaChecker visitor records whether the parsed
 * statement's table carries a schema name. A missing directory passes, and a piece that does not
 * parse fails the test.
 */
package house.inksoftware.degs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.StatementVisitorAdapter;
import net.sf.jsqlparser.statement.alter.Alter;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.update.Update;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class FlywaySchemaPresenceTest implements DEGSTest {

    private static final String VIOLATION_SOURCE = "[FLYWAY SCHEMA VIOLATION]: ";
    private static final String EXPLANATION = " Flyway scripts should not reference schemas directly.";

    @Test
    public void testFlywaySchemaReferences() {
        String migrationDirectoryPath = "src/main/resources/db/migration/table";
        File migrationDirectory = new File(migrationDirectoryPath);

        if (migrationDirectory.exists() && migrationDirectory.isDirectory()) {
            // Only files directly in the directory are read; subdirectories are skipped by the
            // isFile check.
            for (File migrationFile : migrationDirectory.listFiles()) {
                if (migrationFile.isFile()) {
                    try {
                        assertNoSchemaReference(migrationFile);
                    } catch (IOException e) {
                        Assertions.fail("Failed to read migration file: " + e.getMessage());
                    }
                }
            }
        }
    }

    private void assertNoSchemaReference(File migrationFile) throws IOException {
        // Read the file content
        String fileContent = new String(Files.readAllBytes(Paths.get(migrationFile.toURI())));

        // A split happens at a semicolon, or at the word go in any case, only when a line break
        // follows. For example "CREATE TABLE a (id INT);\nINSERT INTO a VALUES (1);\n" gives two
        // pieces without their semicolons, and split drops the trailing empty piece. "a; b" on one
        // line stays a single piece.
        String[] statements = fileContent.split("(?i)(;|\\bgo\\b)(\\s*\\r?\\n\\s*)+");
        // Cleared at the end of each iteration, so it holds exactly one trimmed piece when tested.
        StringBuilder currentStatement = new StringBuilder();
        for (String statementString : statements) {
            // The buffer is parsed when its text, after leading "--" comment lines, starts with a
            // keyword in any case. A piece of another kind, such as SET, is dropped.
            currentStatement.append(statementString.trim());
            if (isStatement(currentStatement.toString())) {
                try {

                    // Parse the SQL query into a Statement object
                    Statement statement = CCJSqlParserUtil.parse(currentStatement.toString());

                    // Check if the SQL query contains a schema reference
                    SchemaChecker schemaChecker = new SchemaChecker();
                    // The adapter's other visit methods do nothing, so statements such as EXEC or
                    // CREATE INDEX never set the flag.
                    statement.accept(schemaChecker);

                    if (schemaChecker.containsSchemaReference()) {
                        Assertions.fail(VIOLATION_SOURCE + "Migration script references schema in " + migrationFile.getName() + EXPLANATION);
                    }
                } catch (JSQLParserException e) {
                    System.out.println(migrationFile.getName());
                    Assertions.fail(VIOLATION_SOURCE + "Failed to parse SQL statement: " + currentStatement + e.getMessage());
                }
            }
            // Reset the StringBuilder for the next statement
            currentStatement.setLength(0);
        }
    }

    private boolean isStatement(String line) {
        // For example, "-- add table\nCREATE TABLE t (id INT)" becomes "CREATE TABLE T (ID INT)"
        // and passes. The uppercasing affects only this prefix test, not the text later parsed.
        line = line.replaceFirst("^(--[^\\n]*\\s*)+", "").toUpperCase();
        return line.startsWith("CREATE") || line.startsWith("DELETE") || line.startsWith("ALTER") || line.startsWith("UPDATE") || line.startsWith("INSERT") || line.startsWith("EXEC");
    }

    /**
     * One instance serves each parsed statement; its flag starts false and can only become true.
     */
    private static class SchemaChecker extends StatementVisitorAdapter {

        private boolean containsSchemaReference = false;

        @Override
        public void visit(Alter alter) {
            checkAlterTable(alter);
        }

        @Override
        public void visit(CreateTable createTable) {
            checkCreateTable(createTable);
        }

        @Override
        public void visit(Insert insert) {
            checkInsert(insert);
        }

        @Override
        public void visit(Update update) {
            checkUpdate(update);
        }

        @Override
        public void visit(Delete delete) {
            checkDelete(delete);
        }

        private void checkAlterTable(Alter alter) {
            // A qualified name such as public.users yields the schema name public and sets the
            // flag; an unqualified users yields null.
            if (alter.getTable().getSchemaName() != null) {
                containsSchemaReference = true;
            }
        }

        private void checkCreateTable(CreateTable createTable) {
            if (createTable.getTable().getSchemaName() != null) {
                containsSchemaReference = true;
            }
        }

        private void checkInsert(Insert insert) {
            if (insert.getTable().getSchemaName() != null) {
                containsSchemaReference = true;
            }
        }

        private void checkUpdate(Update update) {
            if (update.getTable().getSchemaName() != null) {
                containsSchemaReference = true;
            }
        }

        private void checkDelete(Delete delete) {
            if (delete.getTable().getSchemaName() != null) {
                containsSchemaReference = true;
            }
        }

        public boolean containsSchemaReference() {
            return containsSchemaReference;
        }
    }

    @Override
    public String name() {
        return "flyway-schema-presence-test";
    }
}
