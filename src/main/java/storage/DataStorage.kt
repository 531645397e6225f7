package storage

import app.coroutines.FlowContinuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import prefs.PrefsSnapshot
import store.StoreController

/** Preferences kept in a store: each edit runs a transform on a mutable copy and answers the new snapshot. */
class DataStorage(@JvmField val store: StoreController) {
    /** Set on a thread while an edit runs on it. */
    @JvmField
    val editing = ThreadLocal<Boolean>()

    fun edit(transform: Function1<Any?, Any?>): PrefsSnapshot = runBlocking {
        suspendCoroutineUninterceptedOrReturn<Any?> { c -> FlowContinuation(this@DataStorage, transform, null, 5).invoke(null, c) }
    } as PrefsSnapshot
}
