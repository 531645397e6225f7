package store

/** The value a store starts from, while its migrations run on it. */
class StoreInitializer(@JvmField var value: Any?)
