package checks

object Checks {
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}
