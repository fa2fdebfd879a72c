/*
 * Checks the configuration rules by breaking one thing at a time in a fresh copy of the example's
 * YAML or build file, then asserting either the expected violation text or a pass. fails matches a
 * substring, so several cases assert only the tail of a message.
 */
package house.inksoftware.degs;

import static house.inksoftware.degs.ServiceCopy.YML;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationChecksTest {
    private static final String DEV_YML = "src/main/resources/application-dev.yml";

    @TempDir
    Path dir;
    ServiceCopy service;

    /**
     * A new copy for each test keeps one case's edits out of the next.
     */
    @BeforeEach
    void copyExample() throws Exception {
        service = new ServiceCopy(dir);
    }

    @Test
    void circularReferencesAllowedInProfileFileFails() throws Exception {
        // Nests the flag under the file's existing top-level spring key; edit asserts that the
        // key's line is present.
        service.edit(DEV_YML, "spring:\n", "spring:\n  main:\n    allow-circular-references: true\n")
                .fails(CircularReferenceConfigurationCheck.class, "[CIRCULAR REFERENCE CONFIG VIOLATION]: spring.main.allow-circular-references is set to true in application-dev.yml.");
    }

    @Test
    void circularReferencesAllowedInLaterDocumentFails() throws Exception {
        // Replaces the whole profile file with two YAML documents and puts the flag in the second,
        // so the check must read past the first document.
        service.write(DEV_YML, "server:\n  port: 8081\n---\nspring:\n  main:\n    allow-circular-references: true\n")
                .fails(CircularReferenceConfigurationCheck.class, "spring.main.allow-circular-references is set to true in application-dev.yml.");
    }

    @Test
    void commentOnlyProfileFilePasses() throws Exception {
        // A file holding only a comment has no properties, and both checks must accept it rather
        // than fail on the empty input.
        service.write(DEV_YML, "# no overrides\n").passes(CircularReferenceConfigurationCheck.class, PropertySanityCheck.class);
    }

    @Test
    void profileFileRepeatingBaseValueFails() throws Exception {
        // Setting the profile value to 10 is reported as redundant with the base configuration, as
        // the expected message shows.
        service.edit(DEV_YML, "maximum-pool-size: 5", "maximum-pool-size: 10")
                .fails(PropertySanityCheck.class, "[PROPERTY SANITY CHECK]: Redundant property in src/main/resources/application-dev.yml: spring.datasource.hikari.maximum-pool-size=10");
    }

    @Test
    void ddlAutoOtherThanValidateFails() throws Exception {
        service.edit(YML, "ddl-auto: validate", "ddl-auto: update")
                .fails(HibernateValidateSchemeTest.class, "[HIBERNATE SCHEME VALIDATION VIOLATION]: Property \"ddl-auto\" has an unexpected value. Expected: validate, Actual: update");
    }

    @Test
    void ddlAutoWithoutValueFails() throws Exception {
        // A bare key parses as null, which is reported as a missing value rather than as an
        // unexpected one.
        service.edit(YML, "ddl-auto: validate", "ddl-auto:")
                .fails(HibernateValidateSchemeTest.class, "[HIBERNATE SCHEME VALIDATION VIOLATION]: Property \"ddl-auto\" is missing value.");
    }

    @Test
    void missingApplicationYmlFails() throws Exception {
        service.delete(YML)
                .fails(HibernateValidateSchemeTest.class, "[HIBERNATE SCHEME VALIDATION VIOLATION]: application.yml is not present.");
    }

    @Test
    void hikariSchemaMissingFails() throws Exception {
        // Removes the whole line including its six spaces of indentation; the fragment must match
        // the file exactly, or edit fails first.
        service.edit(YML, "      schema: shop\n", "")
                .fails(HikariSchemaConfigPresenceTest.class, "[HIKARI SCHEMA VIOLATION]: spring.datasource.hikari.schema property is missing in application file.");
    }

    @Test
    void hikariSchemaWithoutValueFails() throws Exception {
        service.edit(YML, "schema: shop", "schema:")
                .fails(HikariSchemaConfigPresenceTest.class, "[HIKARI SCHEMA VIOLATION]: spring.datasource.hikari.schema property is null.");
    }

    @Test
    void hikariPropertyMissingFails() throws Exception {
        service.edit(YML, "      minimum-idle: 2\n", "")
                .fails(SpringDataSourcePropertiesCompletenessTest.class, "[SPRING DATASOURCE PROPERTIES VIOLATION]: Property \"minimum-idle\" is missing.");
    }

    @Test
    void connectionTestQueryOtherThanSelectOneFails() throws Exception {
        // The expected value is compared case-sensitively, so lowercase select 1 counts as
        // unexpected; edit rewrites every SELECT 1 in the file.
        service.edit(YML, "SELECT 1", "select 1")
                .fails(SpringDataSourcePropertiesCompletenessTest.class, "Property \"connection-test-query\" has an unexpected value. Expected: SELECT 1, Actual: select 1");
    }

    @Test
    void flywayTableMissingFails() throws Exception {
        service.edit(YML, "    table: shop_schema_history\n", "")
                .fails(FlywaySchemaVersionIsolationTest.class, "[FLYWAY SCHEMA VIOLATION]: spring.flyway.table property is missing in application file.");
    }

    @Test
    void flywayTableWithoutValueFails() throws Exception {
        service.edit(YML, "table: shop_schema_history", "table:")
                .fails(FlywaySchemaVersionIsolationTest.class, "[FLYWAY SCHEMA VIOLATION]: spring.flyway.table property is null in application file.");
    }

    @Test
    void checksGatedOnTableMigrationsPassWithoutThem() throws Exception {
        // Deletes all migrations, then removes the Hikari schema and the whole flyway block. With
        // migrations present, removing the schema or the table alone fails in the cases above, so
        // these checks apply only when table migrations exist. The immutability check also passes
        // here without any repository.
        service.delete("src/main/resources/db/migration")
                .edit(YML, "      schema: shop\n", "")
                .edit(YML, "  flyway:\n    table: shop_schema_history\n", "")
                .passes(FlywaySchemaVersionIsolationTest.class, HikariSchemaConfigPresenceTest.class,
                        FlywayTableStructureTest.class, FlywaySchemaPresenceTest.class, FlywayMigrationImmutabilityCheck.class);
    }

    @Test
    void springfoxInBuildGradleFails() throws Exception {
        // Inserts a springfox starter as the first entry of the dependencies block; the check
        // reads build.gradle from the copy's root.
        service.edit("build.gradle", "dependencies {\n", "dependencies {\n    implementation 'io.springfox:springfox-boot-starter:3.0.0'\n")
                .fails(SwaggerConventionTest.class, "[SWAGGER CONVENTION VIOLATION]: Spring Fox should not be used for API documentation.");
    }
}
