package com.dravinix.ayra

import kotlin.math.sqrt

/**
 * Saaf awaaz: 24 kHz mono 16-bit PCM se hiss (oonchi sur ki sarsarahat) aur lafzon ke beech ka
 * halka shor neeche karta hai. Lambai wahi rehti hai. Filter aur gate ki haalat aik chunk se
 * agle tak chalti hai, is liye ek stream ke liye ek Clean rakhein.
 */
class Clean {
    private var lp = 0f        // low-pass ki pichhli value
    private var gain = 1f      // gate ka abhi ka gain

    fun process(pcm: ByteArray): ByteArray {
        val n = pcm.size / 2
        val out = pcm.copyOf()
        var i = 0
        // 10 ms frames (240 samples): a frame whose loudness stays under the floor is the gap
        // between words, and its level glides down; speech glides it back up.
        while (i < n) {
            val end = minOf(n, i + FRAME)
            var sum = 0.0
            for (k in i until end) {
                // A one-pole low-pass near 7 kHz takes the hiss off the top.
                lp += ALPHA * (pcmSample(pcm, k) - lp)
                sum += lp * lp
                put(out, k, lp)
            }
            val rms = sqrt(sum / (end - i)).toFloat()
            val target = if (rms < FLOOR) QUIET else 1f
            for (k in i until end) {
                gain += (target - gain) * GLIDE
                put(out, k, pcmSample(out, k) * gain)
            }
            i = end
        }
        return out
    }

    private fun put(b: ByteArray, k: Int, v: Float) {
        val s = v.toInt().coerceIn(-32768, 32767)
        b[2 * k] = s.toByte(); b[2 * k + 1] = (s shr 8).toByte()
    }

    private companion object {
        const val FRAME = 240
        const val ALPHA = 0.85f     // 24 kHz par taqreeban 7 kHz ka cut-off
        const val FLOOR = 300f      // is se neeche ki awaaz shor hai, bol nahi
        const val QUIET = 0.15f     // shor ko itna kar do
        const val GLIDE = 0.01f     // gain dheere badle taake click na ho
    }
}

/** Sample k of 16-bit little-endian PCM. */
internal fun pcmSample(b: ByteArray, k: Int) =
    ((b[2 * k].toInt() and 0xFF) or (b[2 * k + 1].toInt() shl 8)).toShort().toFloat()
