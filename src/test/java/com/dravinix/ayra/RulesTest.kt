/*
 * Plain JVM tests, with no Robolectric, for the pure decisions in Rules: when a phrase asks for a
 * switch, which title titleFor gives, when a care nudge may fire and what it says, and how a
 * hurtful exchange becomes diary text that colours later prompts.
 */
package com.dravinix.ayra

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * A switch needs a listed name with a call word, or a switch phrase alone; a negating mat
     * cancels it, a name without a call word is not enough, and an empty name must not match every
     * text.
     */
    @Test fun switchNeedsNameAndCallOrSwitchPhraseWithoutNegation() {
        assertTrue(Rules.wantsSwitch("Ayaan ko bulao", listOf("Ayaan")))
        assertTrue(Rules.wantsSwitch("switch karo", emptyList()))
        assertFalse(Rules.wantsSwitch("Ayaan ko mat bulao", listOf("Ayaan")))
        assertFalse(Rules.wantsSwitch("Ayaan kaisa hai", listOf("Ayaan")))
        assertFalse(Rules.wantsSwitch("usay bula do", listOf("")))
    }

    /**
     * Each flag has a default title that replaces a blank or the other flag's default, while a
     * custom title such as Boss is kept; an empty title with false stays empty.
     */
    @Test fun titleFollowsUserGender() {
        assertEquals("میم", Rules.titleFor(true, "سر"))
        assertEquals("میم", Rules.titleFor(true, " "))
        assertEquals("حضور", Rules.titleFor(false, "Ma'am"))
        assertEquals("", Rules.titleFor(false, ""))
        assertEquals("Boss", Rules.titleFor(true, "Boss"))
    }

    @Test fun careNudgeAsksAboutRecentTopicWithinLimits() {
        // h is one hour in ms; now is 1000 h and the last talk 4 h earlier.
        val h = 3_600_000L; val now = 1_000L * h; val talk = now - 4 * h
        // A topic in the recent text at hour 10 gives a kaam nudge whose text is quoted inside the
        // opener.
        val n = Rules.careNudge(10, now, talk, 0L, 0, "", "kal mera interview hai", false)!!
        assertEquals("kaam" to "Woh interview kaisa raha? Bataiye na.", n.kind to n.text)
        assertTrue(n.opener.contains("«${n.text}»"))
        // same kind twice nahi: agla hissa (dopahar ka khana)
        assertEquals("khana", Rules.careNudge(13, now, talk, 0L, 0, "kaam", "kal mera interview hai", false)!!.kind)
        // The last flag with a 25 h gap gives the long-silence text even with no topic.
        assertEquals("Kaafi der se baat nahi hui — sab khairiyat?", Rules.careNudge(10, now, now - 25 * h, 0L, 0, "", "", true)!!.text)
        // Null cases, one change each: no topic, hour 8, a talk only 2 h ago, a nudge 4 h ago, and
        // two nudges already given.
        assertNull(Rules.careNudge(10, now, talk, 0L, 0, "", "", false))
        assertNull(Rules.careNudge(8, now, talk, 0L, 0, "", "interview", false))
        assertNull(Rules.careNudge(10, now, now - 2 * h, 0L, 0, "", "interview", false))
        assertNull(Rules.careNudge(10, now, talk, now - 4 * h, 0, "", "interview", false))
        assertNull(Rules.careNudge(10, now, talk, 0L, 2, "", "interview", false))
    }

    @Test fun hurtDiaryOpensNextTalkThenHeals() {
        // An insult from the user turns into diary text that opens with the quoted words.
        val hurt = Rules.localDil(listOf("Hamza: tum bekaar ho", "Ayra: aisa na kahein"), "Hamza")!!
        assertTrue(hurt, hurt.startsWith("Hamza ne sakht baat kahi: «tum bekaar ho»"))
        // At 1 h the entry goes into the prompt; at 49 h, or when the last flag is true, dilAbhi
        // returns an empty string.
        assertTrue(Rules.dilAbhi(hurt, 3_600_000L, false).contains("TUMHARA DIL ABHI — pichhli baat-cheet se (sab se zaroori"))
        assertEquals("", Rules.dilAbhi(hurt, 49 * 3_600_000L, false))
        assertEquals("", Rules.dilAbhi(hurt, 0L, true))
        // A thanks after the hurt entry gives a lightened entry once; a second thanks with the
        // lightened one gives null, and the same insult from the Ayra speaker gives nothing.
        val light = Rules.localDil(listOf("Hamza: shukriya"), "Hamza", hurt)!!
        assertTrue(light.contains("Mera dil: ab halka"))
        assertTrue(Rules.dilAbhi(light, 0L, false).contains("«ab halka — baat saaf ho gayi.». Usi garmjoshi"))
        assertNull(Rules.localDil(listOf("Hamza: shukriya"), "Hamza", light))
        assertNull(Rules.localDil(listOf("Ayra: tum bekaar ho"), "Hamza"))
        // leaving home or deleting a photo is no insult; being told to get out is
        assertNull(Rules.localDil(listOf("Hamza: ghar se nikal raha hoon, purani photo delete kar do"), "Hamza"))
        // Being told to get out does count and yields an entry containing udaas.
        assertTrue(Rules.localDil(listOf("Hamza: nikal jao"), "Hamza")!!.contains("udaas"))
    }
}
