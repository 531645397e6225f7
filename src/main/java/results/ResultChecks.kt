package results

object ResultChecks {
    /** A failure handed to a resumed body in place of a value. */
    class Failure(@JvmField val exception: Throwable)

    fun throwOnFailure(data: Any?) {
        if (data is Failure) throw data.exception
    }
}
