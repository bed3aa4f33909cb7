// Stand-in for the uni-app runtime's UTSPromise: then and catch. A throw in the executor or in a
// callback rejects, a rejection passes down to catch, callbacks added after it settles still run.
package io.dcloud.uts

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	private var settled = false
	private var rejected = false
	private var value: Any? = null
	private val pending = mutableListOf<() -> Unit>()

	init {
		try {
			executor({ settle(false, it) }, { settle(true, it) })
		} catch (e: Throwable) {
			settle(true, e)
		}
	}

	private fun settle(failed: Boolean, result: Any?) {
		if (settled) return
		settled = true
		rejected = failed
		value = result
		pending.forEach { it() }
		pending.clear()
	}

	private fun <R> next(step: (resolve: (R) -> Unit, reject: (Any?) -> Unit) -> Unit) = UTSPromise<R> { resolve, reject ->
		val run = {
			try {
				step(resolve, reject)
			} catch (e: Throwable) {
				reject(e)
			}
		}
		// Once settled, a callback runs at once on the caller's stack, unlike a standard
		// JavaScript promise, which always defers it.
		if (settled) run() else pending.add(run)
	}

	@Suppress("UNCHECKED_CAST")
	fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> =
		next { resolve, reject -> if (rejected) reject(value) else resolve(onFulfilled(value as T)) }

	fun `catch`(onRejected: (Any?) -> Unit): UTSPromise<Any?> =
		next { resolve, _ -> resolve(if (rejected) onRejected(value) else value) }
}
