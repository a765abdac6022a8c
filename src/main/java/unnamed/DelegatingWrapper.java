/*
 * Session event that only carries the DataSource it was built with.
 */
package unnamed;

public final class DelegatingWrapper implements SessionEvent {
    public final DataSource source;

    public DelegatingWrapper(DataSource source) {
        this.source = source;
    }
}
