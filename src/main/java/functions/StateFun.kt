package functions

/** A suspending one-argument block in continuation-passing form: returns its result or COROUTINE_SUSPENDED. */
fun interface StateFun {
    fun invoke(value: Any?, completion: Any?): Any?
}
