package com.dravinix.ayra

import android.content.Context

/** Small persisted settings store (API key, model, voice, turn mode). */
class Prefs(context: Context) {
    /**
     * The application context is kept when there is one, so a Prefs held for a long time does not
     * pin an Activity.
     */
    val ctx: Context = context.applicationContext ?: context

    private val sp = context.getSharedPreferences("ayra_prefs", Context.MODE_PRIVATE)

    init {
        // One-time migration: drop a pinned preview model name and replace the
        // old romanized user title.
        if (!sp.getBoolean("mig_11", false)) {
            // Each migration puts its edits and its own flag in one editor and one apply, so they
            // land together. Every block only writes fixed values or removes keys, so running one
            // again would change nothing.
            val e = sp.edit()
            // Matches the name with or without the "models/" prefix. Removing the key makes the
            // model getter return DEFAULT_MODEL.
            if (sp.getString("model", "")?.contains("2.5-flash-native-audio-preview-12-2025") == true) {
                e.remove("model") }
            // Only an exact match is replaced; any other custom title stays.
            if (sp.getString("user_title", "") == "Huzoor") e.putString("user_title", "حضور")
            e.putBoolean("mig_11", true).apply()
        }
        // One-time resets of the voice, subtitles, mode and barge-in defaults.
        if (!sp.getBoolean("mig_18", false)) {
            sp.edit().putString("voice", "Aoede").putBoolean("mig_18", true).apply()
        }
        if (!sp.getBoolean("mig_17", false)) {
            sp.edit().putBoolean("subtitles", false).putBoolean("mig_17", true).apply()
        }
        if (!sp.getBoolean("mig_19", false)) {
            val e = sp.edit()
            // A missing mode key reads as "dost", so it is left absent rather than written.
            if (sp.getString("mode", "dost") == "saathi") e.putString("mode", "dost")
            e.putBoolean("expressive", false).putBoolean("strong_barge_in", false)
                .putBoolean("mig_19", true).apply()
        }
        if (!sp.getBoolean("mig_22", false)) {
            sp.edit().putBoolean("strong_barge_in", false)
                .putBoolean("mig_22", true).apply()
        }
        // One-time: turn clean voice on for existing installs.
        if (!sp.getBoolean("mig_21", false)) {
            sp.edit().putBoolean("clean_voice", true).putBoolean("mig_21", true).apply()
        }
        if (!sp.getBoolean("mig_20", false)) {
            val e = sp.edit()
            // The whole ex_ namespace is cleared for every API key hash. After this, the
            // exhaustedUntil calls read 0 until markExhausted runs again.
            sp.all.keys.filter { it.startsWith("ex_") }.forEach { e.remove(it) }
            e.putBoolean("mig_20", true).apply()
        }
        // A grant saved before the device marker existed records the current
        // phone and resets the last license check.
        if (sp.getBoolean("activated", false) && !sp.contains("activated_on")) {
            sp.edit().putString("activated_on", Plan.phoneId(ctx))
                .putLong("license_checked", 0L).apply()
        }
        // Seed the companion form from the older gender choice; an existing
        // value is never overwritten.
        if (!sp.contains("companion_form")) {
            // Copies the speaking gender that is stored now. Later changes to gender do not move
            // the primary form.
            sp.edit().putString("companion_form", sp.getString("gender", "female") ?: "female").apply()
        }
        // Drop a pinned 3.8 model and clear all exhaustion marks once.
        if (!sp.getBoolean("mig_12", false)) {
            val e = sp.edit()
            // Exact match only; the same name is still the last entry of FALLBACK_MODELS.
            if (sp.getString("model", "") == "models/gemini-3.8-live") e.remove("model")
            sp.all.keys.filter { it.startsWith("ex_") }.forEach { e.remove(it) }
            e.putBoolean("mig_12", true).apply()
        }
    }

    /**
     * The key is trimmed on save. Changing it changes the exKey prefix, so exhaustion marks saved
     * under the old key are no longer read.
     */
    var geminiKey: String
        get() = sp.getString("gemini_key", "") ?: ""
        set(v) = sp.edit().putString("gemini_key", v.trim()).apply()

    var model: String
        get() = sp.getString("model", DEFAULT_MODEL) ?: DEFAULT_MODEL
        set(v) = sp.edit().putString("model", v.trim().ifEmpty { DEFAULT_MODEL }).apply()

    // unknown stored names fall back to Aoede
    var voice: String
        get() = (sp.getString("voice", "Aoede") ?: "Aoede").let { if (it in VOICES) it else "Aoede" }
        set(v) = sp.edit().putString("voice", v.trim().ifEmpty { "Zephyr" }).apply()

    // voice used for the male form; unknown stored names fall back to Charon
    var voiceMale: String
        get() = (sp.getString("voice_male", "Charon") ?: "Charon")
            .let { if (it in VOICES_MALE) it else "Charon" }
        set(v) = sp.edit().putString("voice_male", v.trim().ifEmpty { "Charon" }).apply()

    // the form currently speaking
    var gender: String
        get() = sp.getString("gender", "female") ?: "female"
        set(v) = sp.edit().putString("gender", if (v == "male") "male" else "female").apply()

    /**
     * The gender setter stores only "male" or "female", so anything that is not "male" counts as
     * female.
     */
    val female: Boolean get() = gender != "male"

    // the voice of the form currently speaking
    val activeVoice: String get() = if (female) voice else voiceMale

    val formName: String get() = nameOf(female)

    // The other form uses the shared saathi name when set; the primary form
    // uses the assistant name, with a male default for generic names.
    fun nameOf(isFemale: Boolean): String {
        // Example: with the primary form female and the male form asked for, a blank saathiName
        // gives "Ayaan" and "Dev" gives "Dev".
        if (isFemale != primaryFemale) {
            val shared = saathiName.takeIf { it.isNotBlank() }
            if (shared != null) return shared
            return if (isFemale) "Ayra" else "Ayaan"
        }
        val name = assistantName
        // The comparisons ignore case, so "AYRA" or "Dravinix" on a male primary form also becomes
        // "Ayaan".
        if (!isFemale && (name.isBlank() || name.equals("ayra", true) || name.equals("dravinix", true))) {
            return "Ayaan"
        }
        // The assistantName setter already turns a blank into "Ayra". This fallback covers a blank
        // value written straight to the store.
        return name.ifBlank { "Ayra" }
    }

    // primary form; falls back to the speaking gender when unset
    var primaryForm: String
        get() = sp.getString("companion_form", null) ?: gender
        set(v) = sp.edit().putString("companion_form", if (v == "male") "male" else "female").apply()

    val primaryFemale: Boolean get() = primaryForm != "male"

    // whether one companion speaks both forms
    var saathiDono: Boolean
        get() = sp.getBoolean("saathi_dono", false)
        set(v) = sp.edit().putBoolean("saathi_dono", v).apply()

    // name shared across forms; blank when not set
    var saathiName: String
        get() = sp.getString("saathi_name", "") ?: ""
        set(v) = sp.edit().putString("saathi_name", v.trim()).apply()

    val saathiAllowed: Boolean
        get() = Rules.saathiAllowed(false, saathiDono, saathiName)

    // the user's own gender: "m" or "f"
    var userGender: String
        get() = sp.getString("user_gender", "m") ?: "m"
        set(v) = sp.edit().putString("user_gender", if (v == "f") "f" else "m").apply()

    val userFemale: Boolean get() = userGender == "f"

    // avatar look: "classic" or "hud"
    var look: String
        get() = sp.getString("look", "classic") ?: "classic"
        set(v) = sp.edit().putString("look", if (v == "hud") "hud" else "classic").apply()

    // ===== Proactive care =====
    var careOn: Boolean
        get() = sp.getBoolean("care_on", true)
        set(v) = sp.edit().putBoolean("care_on", v).apply()
    var careLast: Long
        get() = sp.getLong("care_last", 0L)
        set(v) = sp.edit().putLong("care_last", v).apply()
    var careDay: String
        get() = sp.getString("care_day", "") ?: ""
        set(v) = sp.edit().putString("care_day", v).apply()
    var careCount: Int
        get() = sp.getInt("care_count", 0)
        set(v) = sp.edit().putInt("care_count", v).apply()
    var careKind: String
        get() = sp.getString("care_kind", "") ?: ""
        set(v) = sp.edit().putString("care_kind", v).apply()

    var careOpener: String
        get() = sp.getString("care_opener", "") ?: ""
        set(v) = sp.edit().putString("care_opener", v).apply()
    var careOpenerAt: Long
        get() = sp.getLong("care_opener_at", 0L)
        set(v) = sp.edit().putLong("care_opener_at", v).apply()

    // conversation mode; defaults to "dost"
    var mode: String
        get() = sp.getString("mode", "dost") ?: "dost"
        set(v) = sp.edit().putString("mode", v).apply()

    // playback gain, clamped to 0.3–1.0
    var ayraGain: Float
        get() = sp.getFloat("ayra_gain", 1.0f)
        set(v) = sp.edit().putFloat("ayra_gain", v.coerceIn(0.3f, 1.0f)).apply()

    // hands-free wake word; off by default
    var wakeWord: Boolean
        get() = sp.getBoolean("wake_word", false)
        set(v) = sp.edit().putBoolean("wake_word", v).apply()

    // per (API key, model) exhaustion time, keyed by a hash of the API key so a
    // new key never inherits a previous key's entries
    private fun exKey(model: String): String = "ex_${Integer.toHexString(geminiKey.hashCode())}_$model"
    /**
     * Returns 0 when this key and model pair has never been marked.
     */
    fun exhaustedUntil(model: String): Long = sp.getLong(exKey(model), 0L)
    /**
     * The mark is tied to the geminiKey current at call time, so set the key before marking.
     */
    fun markExhausted(model: String, until: Long) = sp.edit().putLong(exKey(model), until).apply()

    // expressive voice; off by default
    var expressive: Boolean
        get() = sp.getBoolean("expressive", false)
        set(v) = sp.edit().putBoolean("expressive", v).apply()

    // first-run onboarding completed
    var onboarded: Boolean
        get() = sp.getBoolean("onboarded", false)
        set(v) = sp.edit().putBoolean("onboarded", v).apply()

    // animated avatar; on by default
    var noorAvatar: Boolean
        get() = sp.getBoolean("noor_avatar", true)
        set(v) = sp.edit().putBoolean("noor_avatar", v).apply()

    // on-screen captions; off by default
    var subtitles: Boolean
        get() = sp.getBoolean("subtitles", false)
        set(v) = sp.edit().putBoolean("subtitles", v).apply()

    var activated: Boolean
        get() = sp.getBoolean("activated", false)
        set(v) = sp.edit().putBoolean("activated", v).apply()
    // phone id bound at activation; empty when never bound
    var activatedOn: String
        get() = sp.getString("activated_on", "") ?: ""
        set(v) = sp.edit().putString("activated_on", v).apply()
    var licenseKey: String
        get() = sp.getString("license_key", "") ?: ""
        set(v) = sp.edit().putString("license_key", v.trim()).apply()
    var licenseChecked: Long
        get() = sp.getLong("license_checked", 0L)
        set(v) = sp.edit().putLong("license_checked", v).apply()
    // local usage meter (seconds used per day)
    var usageDay: String
        get() = sp.getString("usage_day", "") ?: ""
        set(v) = sp.edit().putString("usage_day", v).apply()
    var usageSec: Int
        get() = sp.getInt("usage_sec", 0)
        set(v) = sp.edit().putInt("usage_sec", v).apply()

    // owner's name; blank until the owner sets it
    var userName: String
        get() = sp.getString("user_name", DEFAULT_USER) ?: DEFAULT_USER
        set(v) = sp.edit().putString("user_name", v.trim()).apply()

    // title used for the owner
    var userTitle: String
        get() = sp.getString("user_title", "حضور") ?: "حضور"
        set(v) = sp.edit().putString("user_title", v.trim()).apply()

    // assistant's display name
    var assistantName: String
        get() = sp.getString("assistant_name", "Ayra") ?: "Ayra"
        set(v) = sp.edit().putString("assistant_name", v.trim().ifEmpty { "Ayra" }).apply()

    var pcLink: String
        get() = sp.getString("pc_link", "") ?: ""
        set(v) = sp.edit().putString("pc_link", v.trim()).apply()

    // HD voice; on by default
    var hdVoice: Boolean
        get() = sp.getBoolean("hd_voice", true)
        set(v) = sp.edit().putBoolean("hd_voice", v).apply()

    // clean voice; on by default
    var cleanVoice: Boolean
        get() = sp.getBoolean("clean_voice", true)
        set(v) = sp.edit().putBoolean("clean_voice", v).apply()

    // strong barge-in; off by default
    var strongBargeIn: Boolean
        get() = sp.getBoolean("strong_barge_in", false)
        set(v) = sp.edit().putBoolean("strong_barge_in", v).apply()

    companion object {
        const val DEFAULT_MODEL =
            "models/gemini-2.5-flash-native-audio-preview-12-2025"
        val DEFAULT_USER = ""

        // The first entry equals DEFAULT_MODEL.
        val FALLBACK_MODELS = listOf(
            "models/gemini-2.5-flash-native-audio-preview-12-2025",
            "models/gemini-2.5-flash-native-audio-preview-09-2025",
            "models/gemini-3.1-flash-live-preview",
            "models/gemini-3.8-live"
        )

        // The voice getter checks against this list. Removing a name here makes a stored choice of
        // it read back as "Aoede".
        val VOICES = listOf(
            "Zephyr", "Kore", "Leda", "Aoede", "Despina", "Sulafat", "Achernar",
            "Autonoe", "Callirrhoe", "Erinome", "Gacrux", "Laomedeia", "Pulcherrima", "Vindemiatrix"
        )
        // The voiceMale getter checks against this list. A stored name missing from it reads back
        // as "Charon".
        val VOICES_MALE = listOf(
            "Charon", "Puck", "Fenrir", "Orus", "Enceladus", "Iapetus", "Umbriel",
            "Algieba", "Algenib", "Rasalgethi", "Alnilam", "Schedar",
            "Achird", "Zubenelgenubi", "Sadachbia", "Sadaltager"
        )
    }
}
