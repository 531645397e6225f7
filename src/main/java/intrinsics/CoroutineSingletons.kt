package intrinsics

object CoroutineSingletons {
    /** The standard library's marker, so that kotlinx code understands a suspension. */
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}
