/*
 * Static flag, counter and lock object shared across the process; instances hold no state.
 */
package unnamed;

public abstract class SharedState {
    public static boolean enabled = false;
    public static int counter = 0;
    public static final Object lock = new Object();

    public SharedState() {
        super();
    }
}
