package recovery

object StackRecovery {
    /** Read before a close cause is thrown; no stack trace recovery is done. */
    @JvmField
    var mode: Boolean = false
}
