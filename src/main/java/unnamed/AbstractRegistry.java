/*
 * Registry that can also be closed, with the lookup by Kotlin class left to subclasses.
 */
package unnamed;

import kotlin.reflect.KClass;

public abstract class AbstractRegistry implements Registry, AutoCloseable {
    @Override
    public abstract Object get(KClass kClass);
}
