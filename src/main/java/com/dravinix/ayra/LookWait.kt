package com.dravinix.ayra

import java.util.concurrent.CountDownLatch

/** Hands a photo from LookActivity back to whoever waits on it. */
object LookWait {
    /**
     * Set by the waiter; LookActivity counts it down when the photo or a failure arrives.
     */
    @Volatile var latch: CountDownLatch? = null
    @Volatile var jpeg: ByteArray? = null

    // true while a tool call is waiting on the camera
    @Volatile var inTool = false

    // one slot holding a (jpeg, question) pair to be routed later;
    // taking it empties the slot
    @Volatile private var ready: Pair<ByteArray, String>? = null
    fun setReady(j: ByteArray, q: String) { ready = j to q }
    /**
     * Returns null when the slot is empty, so a second take right after also gets null.
     */
    fun takeReady(): Pair<ByteArray, String>? = ready.also { ready = null }
}
