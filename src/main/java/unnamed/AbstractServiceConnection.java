/*
 * Abstract base combining ServiceBinding with Android's ServiceConnection, so subclasses implement
 * both sets of methods.
 */
package unnamed;

import android.content.ServiceConnection;

public abstract class AbstractServiceConnection implements ServiceBinding, ServiceConnection {
    public AbstractServiceConnection() {
        super();
    }
}
