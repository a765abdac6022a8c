/*
 * Wraps ItemCollector.emit as a suspend function reference that takes the collector and the value,
 * with one shared instance held in emitRef.
 */
package unnamed

import kotlin.jvm.internal.FunctionReferenceImpl

internal class EmitFunctionRef(arity: Int, owner: Class<*>, name: String, signature: String, flags: Int) :
    FunctionReferenceImpl(arity, owner, name, signature, flags), suspend (ItemCollector, Any?) -> Any? {




    override suspend fun invoke(p1: ItemCollector, p2: Any?) {
        p1.emit(p2)
    }

    companion object {
        /**
         * Arity 3 counts the continuation as well as the collector and the value.
         */
        @JvmField
        val emitRef = EmitFunctionRef(
            3,
            ItemCollector::class.java,
            "emit",
            "emit(Ljava/lang/Object;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
            0
        )
    }
}
