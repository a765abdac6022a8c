/*
 * Exposes one PendingTask through getTask.
 */
package unnamed;

public interface ResultProvider {
    PendingTask getTask();
}
