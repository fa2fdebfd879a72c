/*
 * Parses every .java file under src/main/java once and runs four convention checks over the parsed
 * trees. Catch blocks must log in a set log.error form, throw, or carry an ignore comment. Methods
 * in Controller files must open with log.info and hold at most five statements. A returned local
 * variable must be named result. runDEGSTests fills the static allPaths list and the parsers map
 * first, and each check then looks up its tree by file path instead of parsing again.
 */
package house.inksoftware.degs;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.ThrowStmt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.fail;

public class CodingConventionTests implements DEGSTest {
    private static final String PATH = "src/main/java";
    /**
     * Used with find() on each catch statement's printed text, so the call may sit anywhere inside
     * it. For example log.error("Exception: {} at: {}", ExceptionUtils.getStackTrace(e), now())
     * matches, but the same call with a variable other than e, or with an argument after now(),
     * does not.
     */
    private static final String ERROR_LOGGING_REGEX = "(?s).*log\\.error\\(\"(.+?)\",\\s*ExceptionUtils\\.getStackTrace\\(e\\),\\s*now\\(\\)\\)(?s).*";
    /**
     * Matches the printed body text when it opens with a brace, optional whitespace and comments,
     * then log.info.
     */
    private static final String INFO_LOGGING_REGEX = "(?s)\\{\\s*(//[^\\n]*\\s*|/\\*.*?\\*/\\s*)*log\\.info.*";
    private static final Pattern ERROR_LOGGING_PATTERN = Pattern.compile(ERROR_LOGGING_REGEX);
    /**
     * Set by findAllFilePaths; each check method reads it and throws NullPointerException if
     * called before that.
     */
    private static List<Path> allPaths;
    private static final String IGNORE_LOG = "// ignore";
    /**
     * Keyed by file path, so each file is checked with its own parse. Static, so entries outlive a
     * single test instance.
     */
    private static final Map<String, CompilationUnit> parsers = new HashMap<>();
    private static final String VIOLATION_SOURCE = "[CODING CONVENTIONS VIOLATION]: ";

    @Test
    @SneakyThrows
    public void runDEGSTests() {
        // Must run first, because it fills allPaths and parsers, which the four checks read. Each
        // fail throws, so a violation in one check keeps the later checks from running.
        findAllFilePaths();
        testLoggingExistsInCatchBlock();
        testControllerContainsLogStatement();
        testMethodReturnsVariableNamedResult();
        testControllerMethodIsNoMoreThanFiveLines();
    }

    public static void findAllFilePaths() throws IOException {
        // The relative path resolves against the working directory, so sources are found only when
        // the test runs from the project root.
        try (Stream<Path> paths = Files.walk(Paths.get(PATH))) {
            allPaths = paths
                    .filter(Files::isRegularFile)
                    .filter(file -> file.toString().endsWith(".java"))
                    .collect(Collectors.toList());
        }
        allPaths.stream()
                .map(Path::toFile)
                .forEach(file -> parsers.put(file.getPath(), parseFile(file)));
    }

    private static CompilationUnit parseFile(File file) {
        try {
            return StaticJavaParser.parse(file);
        } catch (FileNotFoundException e) {
            // Only a missing file is wrapped here; source the parser cannot read fails with the
            // parser's own unchecked exception.
            throw new RuntimeException(e);

        }
    }

    public void testLoggingExistsInCatchBlock() {
        allPaths.forEach(file -> processFileToCheckIfLoggingExistsInCatchBlock(file.toFile()));
    }

    public void testControllerContainsLogStatement() {
        allPaths.stream()
                .filter(file -> file.toString()
                        .endsWith("Controller.java"))
                .forEach(this::processControllerFile);
    }

    public void testMethodReturnsVariableNamedResult() {
        allPaths
                .forEach(this::processFileToCheckReturnVariableNameFromMethod);
    }

    public void testControllerMethodIsNoMoreThanFiveLines() {
        allPaths.stream()
                .filter(file -> file.toString()
                        .endsWith("Controller.java"))
                .forEach(this::processControllerFileToCheckMethodLength);
    }

    private void processControllerFile(Path path) {
        CompilationUnit compilationUnit = parsers.get(path.toFile().getPath());
        List<MethodDeclaration> methods = compilationUnit.findAll(MethodDeclaration.class);
        // Methods with no body, such as abstract or interface methods, are exempt, and so are
        // empty bodies.
        methods.stream()
                .filter(methodDeclaration -> methodDeclaration.getBody().isPresent())
                .filter(methodDeclaration -> methodDeclaration.getBody().get().getStatements().size() > 0)
                .filter(methodDeclaration -> !isLoggingFirstStatementInController(methodDeclaration.getBody().get()))
                .forEach(method -> fail(VIOLATION_SOURCE + "Logging is not first statement in controller method:\n" + method + "\n Please add logs as first statement in the method. Example: log.info(\"....\");"));
    }

    public void processFileToCheckReturnVariableNameFromMethod(Path path) {
        CompilationUnit compilationUnit = parsers.get(path.toFile().getPath());
        List<MethodDeclaration> methods = compilationUnit.findAll(MethodDeclaration.class);
        if (!methods.isEmpty()) {
            methods.stream()
                    .filter(methodDeclaration -> methodDeclaration.getBody().isPresent())
                    .filter(methodDeclaration -> !isVariableResultDefinedInMethodReturned(methodDeclaration))
                    .forEach(method -> fail(VIOLATION_SOURCE + "Variable returned should be named result in method:\n" + method + "\n Please rename the returned variable to result."));
        }
    }

    private void processFileToCheckIfLoggingExistsInCatchBlock(File file) {
        CompilationUnit compilationUnit = parsers.get(file.getPath());
        List<MethodDeclaration> methods = compilationUnit.findAll(MethodDeclaration.class);
        // Every catch clause anywhere within each method is visited. One is reported only when all
        // three filters pass: no leading ignore comment, no matching log.error, and no throw
        // statement. The logging filter matches each statement's printed text, which includes
        // nested blocks, so a log.error inside an if still counts.
        methods.forEach(method ->
                method.findAll(CatchClause.class)
                        .stream()
                        .filter(catchClause -> !catchHasIgnoreComment(catchClause))
                        .filter(catchClause -> !isLoggingStatementPresent(catchClause.getBody().getStatements()))
                        .filter(catchClause -> !catchClauseThrowsException(catchClause))
                        .forEach(catchClause -> {
                            // A clause with no token range is not reported.
                            if (catchClause.getTokenRange().isPresent()) {
                                String location = catchClause.getTokenRange().get().getBegin().toString();
                                fail(VIOLATION_SOURCE + "Catch block without logging found in class:\n"
                                        + file.getName()
                                        + "method:\n"
                                        + method.getDeclarationAsString()
                                        + " at "
                                        + location.substring(location.indexOf("line"), location.indexOf(",", location.indexOf("line")))
                                        + "\nYou can either add \"// ignore\" as first statement in catch block or follow the below steps to add logs:"
                                        + "\n1. Add the following library to build.gradle: implementation 'org.apache.commons:commons-lang3:3.13.0'"
                                        + "\n2. Add log.error(\"Exception: {} at: {}\", ExceptionUtils.getStackTrace(e), now());");
                            }
                        })
        );
    }

    private static boolean isLoggingStatementPresent(List<Statement> statements) {
        return statements
                .stream()
                .anyMatch(statement -> ERROR_LOGGING_PATTERN.matcher(statement.toString()).find());
    }

    private static boolean isLoggingFirstStatementInController(BlockStmt body) {
        // matches requires the whole printed block to fit the pattern, so the first statement
        // after the brace and any comments must be a log.info call; a log.info placed second does
        // not count.
        return body.toString().matches(INFO_LOGGING_REGEX);
    }

    private static boolean isVariableResultDefinedInMethodReturned(MethodDeclaration methodDeclaration) {
        // Only the first return statement found in the method's tree is judged; later returns are
        // not checked.
        Optional<ReturnStmt> returnStmt = methodDeclaration.findFirst(ReturnStmt.class);
        // Collects names from variable declarators anywhere in the method, nested blocks and
        // lambdas included. Parameters are not declarators, so returning a parameter passes.
        List<String> vars = methodDeclaration.findAll(VariableDeclarator.class)
                .stream()
                .map(VariableDeclarator::getName)
                .map(SimpleName::getIdentifier)
                .collect(Collectors.toList());
        if (returnStmt.isPresent()) {
            Expression returnExpression = returnStmt.get().getExpression().orElse(null);
            if (returnExpression instanceof NameExpr) {
                String returnVariableName = ((NameExpr) returnExpression).getNameAsString();
                // The method fails only when that return names a local declared here under another
                // name. For example, int count = 0; return count; fails, return result; passes,
                // and return this.count or return count + 1 pass because they are not plain names.
                return !vars.contains(returnVariableName) || returnVariableName.equals("result");
            } else {
                // A bare return; gives null here, which is not a NameExpr, so it passes like any
                // other non-name expression.
                return true;
            }
        } else {
            return true;
        }
    }

    private static boolean catchClauseThrowsException(CatchClause catchClause) {
        return catchClause.getBody()
                .getStatements()
                .stream()
                .anyMatch(stmt -> stmt instanceof ThrowStmt);
    }

    private static boolean catchHasIgnoreComment(CatchClause catchClause) {
        List<Comment> childNodes = catchClause.getAllContainedComments();
        // Only the first comment reported for the clause is tested, so "// ignore" must come
        // before any other comment in it. A text such as "// ignore this" also passes, since only
        // containment is tested.
        return !childNodes.isEmpty() && childNodes.get(0).toString().contains(IGNORE_LOG);
    }

    private void processControllerFileToCheckMethodLength(Path path) {
        CompilationUnit compilationUnit = parsers.get(path.toFile().getPath());
        List<MethodDeclaration> methods = compilationUnit.findAll(MethodDeclaration.class);
        methods.stream()
                .filter(methodDeclaration -> methodDeclaration.getBody().isPresent())
                .filter(methodDeclaration -> !methodDeclaration.getBody().get().getStatements().isEmpty())
                .filter(methodDeclaration -> methodDeclaration.getBody().get().getStatements().size() > 5)
                .forEach(method -> fail(VIOLATION_SOURCE + "Method: \n"
                        + method.getDeclarationAsString()
                        + "\n has more than 5 lines. \nPlease adjust the method length so that it would have less than 5 lines."));
    }

    @Override
    public String name() {
        return "coding-convention-tests";
    }
}
