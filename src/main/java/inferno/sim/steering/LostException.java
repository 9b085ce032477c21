package inferno.sim.steering;

/**
 * Thrown when an agent can't find a route to its goal.
 */
@SuppressWarnings("serial")
public class LostException extends Exception {
    /**
     * Shared instance, so throwing it allocates nothing. Its stack trace is taken when the class
     * loads, not where it is thrown.
     */
    public static final LostException INSTANCE = new LostException();
}
