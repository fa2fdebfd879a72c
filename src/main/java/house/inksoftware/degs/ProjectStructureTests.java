/*
 * Enforces a layered layout under the project's root package. Only controller, service, dao and
 * infrastructure folders are allowed, dao needs repository and model subfolders, and ArchUnit
 * rules forbid certain dependencies between the layers. The base package is worked out once from
 * PackageResolver.findActualRoot when the class loads, and the four layer patterns build on it.
 * runProjectStructureTests imports the compiled non-test classes first, then checks folder names,
 * then the dependency rules, and each check stops the test at its first failure.
 */
package house.inksoftware.degs;

import com.tngtech.archunit.core.domain.JavaClasses;
import com.tngtech.archunit.core.importer.ClassFileImporter;
import com.tngtech.archunit.core.importer.ImportOption;

import static com.tngtech.archunit.lang.syntax.ArchRuleDefinition.noClasses;
import static house.inksoftware.utils.PackageResolver.findActualRoot;
import static house.inksoftware.utils.PackageResolver.findSubdirectories;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;

public class ProjectStructureTests implements DEGSTest {

    /**
     * The root folder relative to ./src/main/java, with either separator turned into a dot, so
     * "com/acme" or "com\\acme" becomes "com.acme".
     */
    private static String BASE_PACKAGE = Paths.get("./src/main/java").relativize(Paths.get(findActualRoot())).toString().replaceAll("[\\\\/]", ".");
    /**
     * The trailing ".." is ArchUnit syntax for this package and all its subpackages, so
     * "com.acme.controller.." also covers "com.acme.controller.api".
     */
    private static String CONTROLLER_PACKAGE = BASE_PACKAGE + ".controller..";
    private static String SERVICE_PACKAGE = BASE_PACKAGE + ".service..";
    private static String DAO_PACKAGE = BASE_PACKAGE + ".dao..";
    private static String INFRASTRUCTURE_PACKAGE = BASE_PACKAGE + ".infrastructure..";
    private static final String VIOLATION_SOURCE = "[PROJECT STRUCTURE VIOLATION]: ";

    private JavaClasses classes;

    @Test
    public void runProjectStructureTests() throws IOException {
        // Must run first, since the dependency rules read classes, which is null until it is set
        // here.
        initiateClasses();
        testPackagesFollowNamingConvention();
        testDependenciesHaveProperConfiguration();
    }

    private void initiateClasses() {
        // Test classes are left out, so they are never subject to the layer rules.
        classes = new ClassFileImporter()
                .withImportOption(ImportOption.Predefined.DO_NOT_INCLUDE_TESTS)
                .importPackages(BASE_PACKAGE);

    }

    private void testPackagesFollowNamingConvention() throws IOException {
        List<String> directories = findSubdirectories(findActualRoot())
                .stream()
                .map(Path::toString)
                .collect(Collectors.toList());
        validateFolderNames(directories);
    }

    private void validateFolderNames(List<String> paths) {
        for (String path : paths) {
            // The name is lowercased before comparing, so folders named "DAO" or "Service" are
            // accepted as well.
            String lastFolderName = Paths.get(path).getFileName().toString().toLowerCase();
            if (lastFolderName.equals("dao")) {
                File dir = new File(path);
                // exists() is true for a file as well as a folder of that name.
                boolean hasRepository = new File(dir, "repository").exists();
                boolean hasModel = new File(dir, "model").exists();
                if (!hasRepository || !hasModel) {
                    fail(VIOLATION_SOURCE + "'dao' package must contain 'repository' and 'model' subpackages");
                }
            } else if (!(lastFolderName.equals("service")
                    || lastFolderName.equals("controller")
                    || lastFolderName.equals("infrastructure"))) {
                // For example, a folder named "util" fails here, with its lowercased name in the
                // message.
                fail(VIOLATION_SOURCE + "Package cannot be named " + lastFolderName + ". There are allowed only 'service', 'controller, 'dao', 'infrastructure' packages in the root.");
            }
        }
    }

    private void testDependenciesHaveProperConfiguration() {
        controllerDependsOnService();
        infrastructureDependsOnService();
        serviceDependsOnDao();
        daoDependsOnNothing();
    }

    private void controllerDependsOnService() {
        // Controller classes may not depend on dao or infrastructure classes.
        // allowEmptyShould(true) lets the rule pass when no class lives in the controller package.
        // Otherwise check throws an AssertionError listing the violations.
        noClasses().that().resideInAnyPackage(CONTROLLER_PACKAGE)
                .should().dependOnClassesThat()
                .resideInAnyPackage(DAO_PACKAGE, INFRASTRUCTURE_PACKAGE)
                .allowEmptyShould(true)
                .check(classes);
    }

    private void infrastructureDependsOnService() {
        // Infrastructure classes may not depend on dao or controller classes.
        noClasses().that().resideInAnyPackage(INFRASTRUCTURE_PACKAGE)
                .should().dependOnClassesThat()
                .resideInAnyPackage(DAO_PACKAGE, CONTROLLER_PACKAGE)
                .allowEmptyShould(true)
                .check(classes);
    }

    private void serviceDependsOnDao() {
        // Service classes may not depend on controller or infrastructure classes; dao is allowed.
        noClasses().that().resideInAnyPackage(SERVICE_PACKAGE)
                .should().dependOnClassesThat()
                .resideInAnyPackage(CONTROLLER_PACKAGE, INFRASTRUCTURE_PACKAGE)
                .allowEmptyShould(true)
                .check(classes);
    }

    private void daoDependsOnNothing() {
        // Dao classes may depend on none of the other three layers.
        noClasses().that().resideInAnyPackage(DAO_PACKAGE)
                .should().dependOnClassesThat()
                .resideInAnyPackage(SERVICE_PACKAGE, CONTROLLER_PACKAGE, INFRASTRUCTURE_PACKAGE)
                .allowEmptyShould(true)
                .check(classes);
    }

    @Override
    public String name() {
        return "project-structure-tests";
    }
}
