package jobs

import kotlin.coroutines.CoroutineContext

class Scope(@JvmField val context: CoroutineContext)
