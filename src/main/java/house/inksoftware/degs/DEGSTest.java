package house.inksoftware.degs;

/**
 * Interface for building DEGS tests.
 */
public interface DEGSTest {

    /**
     * Short kebab-case identifier for the check, e.g. "coding-convention-tests".
     */
    String name();
}
