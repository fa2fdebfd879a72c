/*
 * Covers the migration checks: immutability against git state, schema-free SQL, parse failures and
 * data statements in table migrations. Immutability cases first commit the copy and then change
 * the migration or add a file, expecting different messages for unstaged and staged changes. Two
 * cases place the service one folder below the repository root.
 */
package house.inksoftware.degs;

import static house.inksoftware.degs.ServiceCopy.MIGRATION;
import static house.inksoftware.degs.ServiceCopy.commitAll;

import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlywayChecksTest {
    /**
     * A line present in V1__create_orders.sql; edits use it as an anchor, and edit asserts that it
     * exists.
     */
    private static final String ALTER = "ALTER TABLE orders ADD COLUMN created_at TIMESTAMP;";

    @TempDir
    Path dir;

    @Test
    void modifiedMigrationFails() throws Exception {
        ServiceCopy service = new ServiceCopy(dir);
        commitAll(dir).close();
        service.edit(MIGRATION, ALTER, ALTER + "\nALTER TABLE orders ADD COLUMN note VARCHAR(50);")
                .fails(FlywayMigrationImmutabilityCheck.class, "[FLYWAY IMMUTABILITY VIOLATION]: " + MIGRATION + " has uncommitted local changes.");
    }

    @Test
    void stagedMigrationOfServiceBelowRepositoryRootFails() throws Exception {
        ServiceCopy service = new ServiceCopy(dir.resolve("shop"));
        // The repository is at dir while the service is at dir/shop, so the staged path needs the
        // shop/ prefix; Git is closed before the check runs.
        try (Git git = commitAll(dir)) {
            service.edit(MIGRATION, "created_at", "updated_at");
            git.add().addFilepattern("shop/" + MIGRATION).call();
        }
        // Staging the edit moves it from the working tree into the index, which produces the
        // staged-changes message instead of the local-changes one.
        service.fails(FlywayMigrationImmutabilityCheck.class, MIGRATION + " has staged changes that are not yet committed.");
    }

    @Test
    void newUntrackedMigrationPasses() throws Exception {
        ServiceCopy service = new ServiceCopy(dir);
        commitAll(dir).close();
        // A file git has never tracked is allowed; only changes to tracked migrations fail.
        service.write("src/main/resources/db/migration/table/V2__add_note.sql", "ALTER TABLE orders ADD COLUMN note VARCHAR(50);\n")
                .passes(FlywayMigrationImmutabilityCheck.class);
    }

    @Test
    void modifiedMigrationOfServiceBelowRepositoryRootFails() throws Exception {
        ServiceCopy service = new ServiceCopy(dir.resolve("shop"));
        // The check must walk up from dir/shop to find the repository at dir.
        commitAll(dir).close();
        service.edit(MIGRATION, "created_at", "updated_at")
                .fails(FlywayMigrationImmutabilityCheck.class, MIGRATION + " has uncommitted local changes.");
    }

    @Test
    void migrationsWithoutGitRootFail() throws Exception {
        // Without commitAll no repository is created for the copy, and the check reports the
        // missing git root.
        new ServiceCopy(dir).fails(FlywayMigrationImmutabilityCheck.class, "[FLYWAY IMMUTABILITY VIOLATION]: Failed to find git root directory for " + MIGRATION);
    }

    @Test
    void schemaQualifiedTableFails() throws Exception {
        new ServiceCopy(dir).edit(MIGRATION, "CREATE TABLE orders", "CREATE TABLE shop.orders")
                .fails(FlywaySchemaPresenceTest.class, "[FLYWAY SCHEMA VIOLATION]: Migration script references schema in V1__create_orders.sql");
    }

    @Test
    void schemaAfterOtherStatementAndCommentFails() throws Exception {
        // The schema is still found after a SET statement, a line comment and lowercase keywords.
        new ServiceCopy(dir).edit(MIGRATION, "CREATE TABLE orders", "SET search_path TO shop;\n-- orders\ncreate table shop.orders")
                .fails(FlywaySchemaPresenceTest.class, "[FLYWAY SCHEMA VIOLATION]: Migration script references schema in V1__create_orders.sql");
    }

    @Test
    void statementThatDoesNotParseFails() throws Exception {
        // The parse error quotes the statement without its trailing semicolon.
        new ServiceCopy(dir).edit(MIGRATION, ALTER, "ALTER TABLE orders ADD COLUMN;")
                .fails(FlywaySchemaPresenceTest.class, "[FLYWAY SCHEMA VIOLATION]: Failed to parse SQL statement: ALTER TABLE orders ADD COLUMN");
    }

    @Test
    void insertInTableMigrationFails() throws Exception {
        new ServiceCopy(dir).edit(MIGRATION, ALTER, ALTER + "\nINSERT INTO orders VALUES (1, 'tea', NULL);")
                .fails(FlywayTableStructureTest.class, "[FLYWAY VIOLATION]: Migration script contains INSERT operation: V1__create_orders.sql");
    }

    @Test
    void columnsNamedDeletedOrInsertedPass() throws Exception {
        // Column names containing deleted or inserted must not be mistaken for statements, so the
        // check cannot match those words as plain substrings.
        new ServiceCopy(dir).edit(MIGRATION, "item VARCHAR", "\ndeleted BOOLEAN,\ninserted_at TIMESTAMP,\nitem VARCHAR")
                .passes(FlywayTableStructureTest.class);
    }
}
