package store

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import prefs.PrefsSnapshot

@Suppress("UNCHECKED_CAST")
object StoreOperations {
    /** Runs each migration on the initializer's value in order; each result becomes the value. */
    fun runMigrations(migrations: List<*>, initializer: StoreInitializer, continuation: Continuation<Any?>): Any? = suspend {
        for (migration in migrations) {
            initializer.value = suspendCoroutineUninterceptedOrReturn<Any?> { c ->
                (migration as Function2<Any?, Any?, Any?>).invoke(initializer.value, c)
            }
        }
    }.startCoroutineUninterceptedOrReturn(continuation)

    /** Updates the store: action runs on a mutable copy of the current snapshot's values; answers the new snapshot. */
    fun editPreferences(store: StoreController, action: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any? =
        store.update({ value, completion ->
            suspend {
                val values = LinkedHashMap((value as PrefsSnapshot).values)
                suspendCoroutineUninterceptedOrReturn<Any?> { c -> action.invoke(values, c) }
                PrefsSnapshot(values)
            }.startCoroutineUninterceptedOrReturn(completion as Continuation<Any?>)
        }, continuation)
}
