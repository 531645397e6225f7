package prefs

/** The stored preferences at one moment. */
class PrefsSnapshot(@JvmField val values: Map<String, Any?>) {
    override fun toString() = values.toString()
}
