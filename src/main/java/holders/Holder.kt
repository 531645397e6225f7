/*
 * A mutable one-value box; WorkQueue keeps its AtomicInteger count in one.
 */
package holders

class Holder(@JvmField var value: Any?)
