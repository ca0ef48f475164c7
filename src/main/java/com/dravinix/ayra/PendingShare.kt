package com.dravinix.ayra

// Holds the raw bytes of a shared picture until it is picked up.
object PendingShare {
    @Volatile private var img: ByteArray? = null
    @Volatile private var storedAt = 0L

    fun put(bytes: ByteArray) { img = bytes; storedAt = System.currentTimeMillis() }

    // Returns and clears the pending image, but only while it's fresh.
    fun take(): ByteArray? {
        val b = img
        // Cleared before the age check, so a stale image is dropped too and a second take returns
        // null.
        img = null
        // Images older than 120,000 ms (two minutes) are discarded.
        return if (b != null && System.currentTimeMillis() - storedAt < 120_000) b else null
    }
}
