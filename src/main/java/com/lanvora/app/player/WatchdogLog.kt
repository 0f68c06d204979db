package com.lanvora.app.player

import kotlin.collections.ArrayDeque

// Registro effimero (ultimi 20) degli eventi watchdog/recovery. SOLO in RAM: niente persistenza, niente I/O.
object WatchdogLog {
    private const val MAX_EVENTI = 20
    private val eventi = ArrayDeque<Pair<Long, String>>()

    @Synchronized
    fun add(msg: String) {
        eventi.addLast(System.currentTimeMillis() to msg)
        // When full, the oldest event is dropped first. snapshot returns a copy that can be read
        // outside the lock.
        while (eventi.size > MAX_EVENTI) eventi.removeFirst()
    }

    @Synchronized
    fun snapshot(): List<Pair<Long, String>> = eventi.toList()
}
