/*
 * Checks Memory's fact, diary and chat storage on the shared instance from Memory.get; clear
 * empties all three tables before each test, so no rows carry over from other tests.
 */
package com.dravinix.ayra

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MemoryTest {
    private val mem = Memory.get(RuntimeEnvironment.getApplication())

    @Before fun clear() = mem.writableDatabase.run { listOf("facts", "diary", "chat").forEach { delete(it, null, null) } }

    @Test fun factsKeepNoDuplicateAndForgetMatches() {
        // The second add differs only by outer spaces and is dropped as a duplicate; forget
        // matches regardless of case and returns how many facts it removed, here 1.
        mem.addFact("Ammi ka naam Sara hai")
        mem.addFact("  Ammi ka naam Sara hai ")
        mem.addFact("Dost ka naam Ali hai")
        assertEquals(listOf("Ammi ka naam Sara hai", "Dost ka naam Ali hai"), mem.facts())
        assertEquals(1, mem.forget("SARA"))
        assertEquals(listOf("Dost ka naam Ali hai"), mem.facts())
    }

    @Test fun diaryChatAndSearchAcrossAll() {
        mem.addDiary("Aaj dog ki baat hui. Mera dil: khush")
        mem.addChat("user", "mera dog Moti kho gaya")
        mem.addChat("ayra", "Moti mil jayega")
        mem.addChat("user", "aaj dog Moti ko dhoondha")
        mem.addFact("Dog ka naam Moti hai")
        assertEquals(listOf("user" to "mera dog Moti kho gaya", "ayra" to "Moti mil jayega", "user" to "aaj dog Moti ko dhoondha"), mem.recentChat())
        assertEquals("Aaj dog ki baat hui. Mera dil: khush", mem.diary().single().second)
        // The expected order lists the fact, then the diary entry with its age in days, then chat
        // lines with their age in hours, the line sharing only one query word coming last.
        assertEquals(listOf("yaad: Dog ka naam Moti hai", "diary (0 din pehle): Aaj dog ki baat hui. Mera dil: khush",
            "user (0h pehle): mera dog Moti kho gaya", "user (0h pehle): aaj dog Moti ko dhoondha", "ayra (0h pehle): Moti mil jayega"),
            mem.searchChat("mera dog Moti"))
        // A word found nowhere gives an empty list.
        assertTrue(mem.searchChat("billi").isEmpty())
    }
}
