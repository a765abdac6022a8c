/*
 * Base for engine factories: subclasses build the engine in createEngine, each instance holds a
 * lazily created value in lazyEngine, and isSupported accepts any request by default.
 */
package unnamed;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class AbstractEngine {
    public final Lazy lazyEngine = LazyKt.lazy(new LazyFactory((byte) 8, this));

    static {
        new DefaultValues();
        new DefaultOptions();
        new UseCaseEntry(UseCaseKind.PREVIEW);
        new DefaultRegistry();
    }

    public abstract Engine createEngine();

    public boolean isSupported(EngineRequest request, EngineTarget target) {
        return true;
    }
}
