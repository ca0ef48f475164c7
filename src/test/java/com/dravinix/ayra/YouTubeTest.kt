/*
 * Pins YouTube.best's pick among four results: a plain song query should choose the full-length
 * official video over a jingle, a cover and a long mix, a query asking for a mix should choose the
 * mix, and an empty list gives null.
 */
package com.dravinix.ayra

import com.dravinix.ayra.YouTube.Vid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class YouTubeTest {
    private val list = listOf(
        Vid("aaaaaaaaaa1", "Tajdar e Haram jingle", "Ads", "0:30"),
        Vid("aaaaaaaaaa2", "Tajdar e Haram lyrics cover", "Fan", "4:10"),
        Vid("aaaaaaaaaa3", "Tajdar-e-Haram | Atif Aslam | Official Video", "Coke Studio", "8:05"),
        Vid("aaaaaaaaaa4", "Atif Aslam non stop mix Tajdar e Haram", "Mixes", "1:30:00"),
    )

    @Test fun bestPicksTheFullSongOverJingleCoverAndMix() {
        assertEquals("aaaaaaaaaa3", YouTube.best("Atif Aslam Tajdar e Haram song", list)!!.id)
        // mix maanga ho to lamba video theek hai
        assertEquals("aaaaaaaaaa4", YouTube.best("Atif Aslam Tajdar e Haram non stop mix", list)!!.id)
        assertNull(YouTube.best("kuch bhi", emptyList()))
    }
}
