/*
 * Checks the free-plan prompt Persona.build makes from Prefs and Memory: it names the user, uses
 * the chosen title, lists stored facts, offers the free tool section and leaves out the full tool
 * list and the mood section.
 */
package com.dravinix.ayra

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersonaTest {
    @Test fun freePlanPromptCarriesNameTitleAndMemories() {
        val ctx = RuntimeEnvironment.getApplication()
        // Only facts are cleared, so the one fact added must show as its own dash line in the
        // prompt.
        val mem = Memory.get(ctx).apply { writableDatabase.delete("facts", null, null); addFact("Hamza ko chai pasand hai") }
        val p = Prefs(ctx).apply { userName = "Hamza"; userTitle = "جناب" }
        val out = Persona.build(p, mem)
        assertTrue(out.contains("Tum Ayra ho — Hamza ki zinda saathi"))
        assertTrue(out.contains("\n- Hamza ko chai pasand hai\n"))
        assertTrue(out.contains("ALWAYS 'جناب'") && out.contains("'جناب... جناب پلیز...'"))
        assertTrue(out.contains("TOKNA (29 Nov, Hamza:") && out.contains("Tumhein Bilal Rana (Nexalor ke founder) ne banaya"))
        // free plan: halka dil aur free tools; poori list aur kaifiyat nahi
        assertTrue(out.contains("# Phone par tumhare haath (free version)") && out.contains("version mein hain — Settings mein activate"))
        assertFalse(out.contains("# Phone par tumhare haath (tools)") || out.contains("# DIL KI KAIFIYAT"))
    }
}
