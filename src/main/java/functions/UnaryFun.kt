package functions

/** A plain one-argument function. */
fun interface UnaryFun {
    fun invoke(value: Any?): Any?
}
