// Stand-in for the uni-app runtime's base types and globals that this plug-in's compiled UTS code
// calls: arrays, maps, objects, numbers, console and timers on the main looper.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

open class UTSObject

annotation class JsonNotNull

open class UTSArray<T> : ArrayList<T>() {
	val length: Number get() = size

	fun push(vararg items: T): Number {
		addAll(items)
		return size
	}

	fun includes(item: T): Boolean = contains(item)

	fun filter(predicate: (T) -> Boolean): UTSArray<T> = UTSArray<T>().also { out -> forEach { if (predicate(it)) out.add(it) } }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

open class Map<K, V>(vararg entries: Pair<K, V>) : LinkedHashMap<K, V>() {
	init {
		putAll(entries)
	}

	fun has(key: K): Boolean = containsKey(key)
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

fun Number.toString(radix: Int): String =
	if (toDouble() % 1.0 == 0.0) java.lang.Long.toString(toLong(), radix) else toString()

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))

	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

private val timers = HashMap<Int, Handler>()
private var lastTimerId = 0

fun setTimeout(callback: () -> Unit, timeout: Number): Number {
	val id = ++lastTimerId
	timers[id] = Handler(Looper.getMainLooper()).apply {
		postDelayed({ timers.remove(id); callback() }, timeout.toLong())
	}
	return id
}

fun clearTimeout(id: Number?) {
	timers.remove(id?.toInt())?.removeCallbacksAndMessages(null)
}
