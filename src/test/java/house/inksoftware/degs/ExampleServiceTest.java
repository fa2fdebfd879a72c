/*
 * Baseline for every other case: all seventeen checks must pass on the unmodified example, each
 * contributing one successful test.
 */
package house.inksoftware.degs;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleServiceTest {

    @Test
    void everyCheckPassesOnTheExample(@TempDir Path dir) throws Exception {
        ServiceCopy service = new ServiceCopy(dir);
        // Commits the copy into a fresh repository so the migration immutability check finds a git
        // root; the Git handle is closed at once.
        ServiceCopy.commitAll(dir).close();
        service.passes(CircularReferenceConfigurationCheck.class, CodingConventionTests.class,
                FlywayMigrationImmutabilityCheck.class, FlywaySchemaPresenceTest.class,
                FlywaySchemaVersionIsolationTest.class, FlywayTableStructureTest.class,
                HibernateValidateSchemeTest.class, HikariSchemaConfigPresenceTest.class,
                KafkaListenerCorrectnessTest.class, LoggingConventionsTest.class, ProjectStructureTests.class,
                PropertySanityCheck.class, RequestBodyValidationCheck.class, ScheduledLockCheck.class,
                SpringDataSourcePropertiesCompletenessTest.class, SwaggerConventionTest.class,
                SystemOutPrintlnCheck.class);
    }
}
