/*
 * Wraps the store's value, so a null value still differs from no value yet.
 */
package store

class FlowValue(@JvmField val value: Any?)
