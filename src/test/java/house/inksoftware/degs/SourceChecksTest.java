/*
 * Runs single source-code checks against a fresh copy of the example after one text edit to a Java
 * source, or after adding small plain classes. Each case asserts either the expected violation or
 * a pass. The layering cases compile three tiny classes with chosen fields into classes/, which
 * the child run puts on its classpath.
 */
package house.inksoftware.degs;

import static house.inksoftware.degs.ServiceCopy.SOURCES;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceChecksTest {
    private static final String CONTROLLER = SOURCES + "controller/OrderController.java";
    private static final String SERVICE = SOURCES + "service/OrderService.java";
    private static final String HANDLER = SOURCES + "infrastructure/OrderKafkaIncomingEventHandler.java";
    /**
     * ERROR_LOG and INFO_LOG copy lines of OrderService and OrderController exactly, so edit fails
     * if the sources change.
     */
    private static final String ERROR_LOG = "log.error(\"Exception: {} at: {}\", ExceptionUtils.getStackTrace(e), now());";
    private static final String INFO_LOG = "log.info(\"Creating order for {}\", request.getItem());";

    @TempDir
    Path dir;
    ServiceCopy service;

    @BeforeEach
    void copyExample() throws Exception {
        service = new ServiceCopy(dir);
    }

    @Test
    void catchWithoutErrorLogFails() throws Exception {
        // A catch that logs only at warn level is still reported as lacking logging.
        service.edit(SERVICE, ERROR_LOG, "log.warn(\"purge failed\");")
                .fails(CodingConventionTests.class, "[CODING CONVENTIONS VIOLATION]: Catch block without logging found in class:\nOrderService.java");
    }

    @Test
    void catchThatIsIgnoredOrThrowsPasses() throws Exception {
        // The replacement closes the first catch after an ignore comment, then opens a second try
        // whose IllegalStateException catch rethrows and ends at the original closing brace; both
        // forms pass without a log call.
        service.edit(SERVICE, ERROR_LOG, "// ignore\n        }\n        try {\n            orderRepository.deleteAll();\n"
                        + "        } catch (IllegalStateException e) {\n            throw e;")
                .passes(CodingConventionTests.class);
    }

    @Test
    void controllerMethodNotStartingWithLogFails() throws Exception {
        // Removing the log leaves the assignment as the first statement.
        service.edit(CONTROLLER, INFO_LOG, "")
                .fails(CodingConventionTests.class, "[CODING CONVENTIONS VIOLATION]: Logging is not first statement in controller method");
    }

    @Test
    void returnedVariableNotNamedResultFails() throws Exception {
        service.edit(CONTROLLER, "long result = orderService.create(request);\n        return result;",
                        "long id = orderService.create(request);\n        return id;")
                .fails(CodingConventionTests.class, "[CODING CONVENTIONS VIOLATION]: Variable returned should be named result");
    }

    @Test
    void controllerMethodOverFiveStatementsFails() throws Exception {
        // Appends three statements on the same physical line: log, assignment and return plus
        // three more make six, over the limit of five even though the method gains no lines.
        service.edit(CONTROLLER, INFO_LOG, INFO_LOG + " log.info(\"a\"); log.info(\"b\"); log.info(\"c\");")
                .fails(CodingConventionTests.class, "has more than 5 lines.");
    }

    @Test
    void handlerMethodWithoutAnnotationFails() throws Exception {
        // An unannotated public method in the handler is reported by its signature.
        service.edit(HANDLER, "    @KafkaListener", "    public void skip() {\n    }\n\n    @KafkaListener")
                .fails(KafkaListenerCorrectnessTest.class, "[KAFKA LISTENER VIOLATION]: Method: public void skip() should be annotated with @KafkaListener");
    }

    @Test
    void listenerWithoutConcurrencyFails() throws Exception {
        service.edit(HANDLER, "concurrency = \"3\", ", "")
                .fails(KafkaListenerCorrectnessTest.class, "should have the 'concurrency' attribute defined in @KafkaListener annotation");
    }

    @Test
    void listenerWithoutContainerFactoryFails() throws Exception {
        service.edit(HANDLER, ", containerFactory = \"kafkaListenerContainerFactory\"", "")
                .fails(KafkaListenerCorrectnessTest.class, "should have containerFactory defined.");
    }

    @Test
    void listenerAfterAnotherAnnotationAndAnnotatedHelperPass() throws Exception {
        // Adds a @PostConstruct method and puts @Deprecated ahead of @KafkaListener; both pass, so
        // a method with another annotation is not reported and the listener annotation need not
        // come first.
        service.edit(HANDLER, "    @KafkaListener", "    @PostConstruct\n    public void init() {\n    }\n\n    @Deprecated\n    @KafkaListener")
                .passes(KafkaListenerCorrectnessTest.class);
    }

    @Test
    void catchWithoutLogInEitherOfTwoSameNamedFilesFails() throws Exception {
        // Each pass rewrites both Retry.java files and leaves the empty catch in the bad layer
        // only, so the report must hold whichever same-named file is broken.
        for (String bad : List.of("service", "infrastructure")) {
            for (String layer : List.of("service", "infrastructure")) {
                // The good copy rethrows and the bad copy's catch body is empty; for bad =
                // service, service/Retry has the empty catch and infrastructure/Retry rethrows.
                service.write(SOURCES + layer + "/Retry.java", "package com.example.shop." + layer + ";\n\npublic class Retry {\n"
                        + "    void run() {\n        try {\n            run();\n        } catch (RuntimeException e) {\n"
                        + (layer.equals(bad) ? "" : "            throw e;\n") + "        }\n    }\n}\n");
            }
            service.fails(CodingConventionTests.class, "Catch block without logging found in class:\nRetry.java");
        }
    }

    @Test
    void logAnnotationOtherThanSlf4jFails() throws Exception {
        service.edit(CONTROLLER, "@Slf4j", "@Log4j2")
                .fails(LoggingConventionsTest.class, "[LOGGING CONVENTION VIOLATION]: Found annotation: @Log4j2.");
    }

    @Test
    void requestBodyWithoutValidFails() throws Exception {
        service.edit(CONTROLLER, "@Valid @RequestBody", "@RequestBody")
                .fails(RequestBodyValidationCheck.class, "[REQUEST BODY VALIDATION VIOLATION]: Found @RequestBody without @Valid annotation in method: create");
    }

    @Test
    void scheduledWithoutLockFails() throws Exception {
        service.edit(SERVICE, "@SchedulerLock(name = \"purgeOrders\")", "")
                .fails(ScheduledLockCheck.class, "[SCHEDULED LOCK VIOLATION]: Found @Scheduled without @SchedulerLock annotation in method: purgeOrders");
    }

    @Test
    void systemOutPrintlnFails() throws Exception {
        service.edit(SERVICE, "orderRepository.deleteAll();", "System.out.println(\"purge\");")
                .fails(SystemOutPrintlnCheck.class, "[SYSTEM.OUT.PRINTLN VIOLATION]: Found a System.out.println call in file.");
    }

    @Test
    void layersThatDependDownwardsPass() throws Exception {
        // Api holds a Logic and Logic holds a Row, each pointing one layer down, and nothing
        // points back up.
        layers("service.Logic logic", "dao.model.Row row", "").passes(ProjectStructureTests.class);
    }

    @Test
    void controllerUsingDaoFails() throws Exception {
        // Api refers straight to dao.model.Row and skips the service layer; the message begins
        // with the rule for the controller package.
        layers("dao.model.Row row", "", "")
                .fails(ProjectStructureTests.class, "Rule 'no classes that reside in any package ['com.example.shop.controller..']");
    }

    @Test
    void serviceUsingControllerFails() throws Exception {
        // Logic refers upward to controller.Api.
        layers("", "controller.Api api", "")
                .fails(ProjectStructureTests.class, "Rule 'no classes that reside in any package ['com.example.shop.service..']");
    }

    @Test
    void rootFolderOutsideTheFourNamesFails() throws Exception {
        // A folder other than the example's controller, dao, infrastructure and service; the file
        // needs only a package line.
        service.write(SOURCES + "util/Strings.java", "package com.example.shop.util;\n")
                .fails(ProjectStructureTests.class, "[PROJECT STRUCTURE VIOLATION]: Package cannot be named util.");
    }

    @Test
    void daoWithoutModelFails() throws Exception {
        // Removes Order.java with its folder, leaving dao with repository only.
        service.delete(SOURCES + "dao/model")
                .fails(ProjectStructureTests.class, "[PROJECT STRUCTURE VIOLATION]: 'dao' package must contain 'repository' and 'model' subpackages");
    }

    /** Plain classes controller.Api, service.Logic and dao.model.Row, each with the field given. */
    private ServiceCopy layers(String controllerField, String serviceField, String daoField) throws Exception {
        plain("controller", "Api", controllerField);
        plain("service", "Logic", serviceField);
        plain("dao.model", "Row", daoField);
        // The three classes are written first and compiled together, since the given fields may
        // point at one another.
        return service.compile("controller/Api.java", "service/Logic.java", "dao/model/Row.java");
    }

    private void plain(String layer, String name, String field) throws Exception {
        // Fields use fully qualified types, so no imports are written: service.Logic logic becomes
        // com.example.shop.service.Logic logic;, and an empty string leaves the class body empty.
        String body = field.isEmpty() ? "" : "com.example.shop." + field + ";";
        // A dotted layer such as dao.model becomes the folder dao/model.
        service.write(SOURCES + layer.replace('.', '/') + "/" + name + ".java",
                "package com.example.shop." + layer + ";\n\npublic class " + name + " {\n    " + body + "\n}\n");
    }
}
