/*
 * Keeps the latest state and note globally and forwards each event to a single listener on the
 * main thread. Producers may call set, line, level, partial, out and roop from any thread. The
 * listener is read inside each posted task, so whichever listener is current at delivery time
 * receives the event.
 */
package com.dravinix.ayra

import android.os.Handler
import android.os.Looper

/** Live-activity bus. Listener calls are posted to the main thread so the
 *  UI can update directly. */
object Bus {
    enum class State { OFF, WAKE, CONNECTING, LISTENING, SPEAKING, ERROR }

    interface Listener {
        fun onState(state: State, note: String)
        fun onLine(role: String, text: String)
        fun onLevel(level: Float)
        fun onPartial(role: String, text: String) { }
        /** Level of the voice output. */
        fun onOutLevel(level: Float) { }
        /** 'roop' — a character switch happened. */
        fun onRoop() { }
    }

    /**
     * Single slot: assigning it replaces any earlier listener, and while it is null, posted events
     * are dropped.
     */
    @Volatile var listener: Listener? = null
    @Volatile var state: State = State.OFF
        private set
    @Volatile var note: String = ""
        private set

    private val main = Handler(Looper.getMainLooper())

    fun set(s: State, n: String = "") {
        // The fields change at once, so state read right after set already shows s before the
        // listener runs.
        state = s; note = n
        main.post { listener?.onState(s, n) }
    }
    fun line(role: String, text: String) = main.post { listener?.onLine(role, text) }
    fun level(v: Float) = main.post { listener?.onLevel(v) }
    fun partial(role: String, text: String) = main.post { listener?.onPartial(role, text) }
    fun out(v: Float) = main.post { listener?.onOutLevel(v) }
    fun roop() = main.post { listener?.onRoop() }
}
