/*
 * Decides, without the model, whether a second companion may be called and whether a message asks
 * for one, which form of address to use, and which blocks of Urdu/Hinglish instructions go into
 * the system prompt. It also picks the timed care question sent as a nudge. All state, such as the
 * clock, counters, diary text and mode, comes in as parameters, and results come back as prompt
 * strings or a Nudge. The functions read each other's output: dilAbhi uses dilLine and isHurt, and
 * localDil writes diary text in the same "Mera dil:" form that dilLine later parses.
 */
package com.dravinix.ayra

/**
 * Woh faisle jo code khud karta hai, model nahi: saathi switch, titles,
 * prompt ke hisse aur fikr wale nudges.
 */
object Rules {

    /**
     * kind is the topic tag that careNudge compares with lastKind so the same topic is not asked
     * twice in a row; text is the question itself; opener wraps text in a hidden instruction for
     * the first reply.
     */
    data class Nudge(val kind: String, val text: String, val opener: String)

    /**
     * careNudge returns null once nudgesToday reaches this value, so at most two nudges are made
     * per day.
     */
    const val CARE_MAX_PER_DAY = 2
    /**
     * 3,600,000 ms. The hour-based gaps in careNudge and the diary age limit are built from it.
     */
    private const val ONE_HOUR_MS = 60 * 60 * 1000L
    /**
     * 48 × 3,600,000 = 172,800,000 ms. dilAbhi ignores a diary entry older than this.
     */
    private const val DIL_MAX_AGE_MS = 48 * ONE_HOUR_MS

    // ── Switch / saathi mangna ────────────────────────────────────────
    // Inkar wale lafz: in ke hote hue switch nahi.
    private val NOT = Regex(
        "(?:\\bmat\\b|nahi|nahin|نہیں|مت(?:\\s|$)|\\bdon'?t\\b|\\bnot\\b|मत|नहीं)",
        RegexOption.IGNORE_CASE,
    )
    // Saathi ko bulane wale lafz — hinglish + urdu + hindi.
    private val CALLS = listOf(
        "bula", "بلا", "बुला", "baat kara", "بات کرا", "बात करा",
        "se baat", "سے بات", "से बात", "aao", "آؤ", "आओ",
        "آ جاؤ", "आ जाओ", "lao", "لاؤ", "लाओ",
        "switch", "سوئچ", "سویچ", "स्विच", "badlo", "بدلو", "बदलो",
        "do na", "دو نا", "दो ना", "call",
    )
    /**
     * Matches an explicit "switch karo" or "switch kar do" in any of the three scripts, even when
     * no name is given; \s* also accepts the words written together.
     */
    private val SWITCH = Regex("(switch|سوئچ|سویچ|स्विच)\\s*(karo|kar do|کرو|کر دو|करो|कर दो)")

    /**
     * The first entry, میم, is the default that titleFor gives a female user.
     */
    val TITLES_FEMALE = listOf("میم", "Ma'am", "Princess", "شہزادی", "حضور")
    /**
     * The first entry, حضور, is what titleFor puts in place of a female-only title for a male
     * user.
     */
    val TITLES_MALE = listOf("حضور", "سر", "جناب")
    /**
     * حضور is also in TITLES_FEMALE, so titleFor excludes it from the male-only swap.
     */
    private val MALE_ONLY = setOf("سر", "جناب", "sir", "Sir", "صاحب", "حضور")
    private val FEMALE_ONLY = setOf("میم", "Ma'am", "ma'am", "Madam", "Princess", "شہزادی", "بیگم")

    /** Pro modes mein romance / dil-tootna band. */
    val PRO_MODES = setOf("assistant", "ustad")

    // Dil line mein gham / narazi ke lafz.
    private val HURT = Regex(
        "udaas|ghamgeen|gham|dukh|naraz|naraaz|rooth|toot|bojh|pareshan|akel|" +
            "ranjeeda|aansu|chot|\\bhurt\\b|\\bsad\\b|fikr",
        RegexOption.IGNORE_CASE,
    )

    /** Sakht / beizzati wale lafz — localDil inhi se udaas dil likhta hai. */
    private val HARSH = Regex(
        "bekaar|bekar|nafrat|chali jao|chale jao|tumhe delete|tujhe delete|bakwas|pagal|shut up|" +
            "nikal jao|nikal yahan se|بیکار|نفرت|چلی جاؤ|بکواس|پاگل|تمہیں ڈیلیٹ",
        RegexOption.IGNORE_CASE,
    )

    /** Mo'annas jumlon ko muzakkar mein badalne ke jode (larke saathi ke liye). */
    private val MASC = listOf(
        "sakti hoon" to "sakta hoon", "karti hoon" to "karta hoon",
        "rakhti ho" to "rakhte ho", "jaanti ho" to "jaante ho",
        "rehti ho" to "rehte ho", "ja sakti" to "ja sakte",
        "sharma jao" to "muskura do", "khari raho" to "khare raho",
        "mita nahi sakti" to "mita nahi sakta",
        "'main mar jaungi'" to "'main mar jaunga'",
        "thehri hui" to "thehre hue", "tang nahi karti" to "tang nahi karte",
        "دیکھ لیتی ہوں" to "دیکھ لیتا ہوں", "sochti ho" to "sochte ho",
        "karti ho" to "karte ho", "dekhti ho" to "dekhte ho",
        "ہوتی، یہ ہوا محسوس کرتی" to "ہوتا، یہ ہوا محسوس کرتا",
        "pyar bhari jalan, phir hans do" to "halki chhed-chhaad, phir hans do",
        "pighal kar maan jao" to "muskura kar maan jao",
        "sharmao" to "muskurao", "hoti ho" to "hote ho", "jaati ho" to "jaate ho",
    )

    /**
     * Travel words. In careNudge, this topic has the highest priority.
     */
    private val T_SAFAR = Regex(
        "safar|flight|airport|travel|train|سفر|ٹرین|فلائٹ|ایئرپورٹ",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Health words. In careNudge these are checked after travel.
     */
    private val T_SEHAT = Regex(
        "bimar|beemar|bukhar|tabiyat|tabiat|dawai|dawa |doctor|dard|" +
            "بیمار|بخار|طبیعت|دوائی|ڈاکٹر|درد",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The English words sit inside \b groups, so "test" in "testing" does not match. The word that
     * matches becomes the subject of the "kaam" question.
     */
    private val T_KAAM = Regex(
        "\\b(meeting|interview|exam|imtihan|presentation|test)\\b|میٹنگ|انٹرویو|امتحان",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Sleep words. They only lead to a question before noon.
     */
    private val T_NEEND = Regex(
        "neend|so nahi|jag raha|jaag raha|jag rahi|jaag rahi|نیند",
        RegexOption.IGNORE_CASE,
    )

    /** Doosra saathi: owner ko hamesha, warna sirf jab dono on ho aur naam likha ho. */
    fun saathiAllowed(owner: Boolean, dono: Boolean, otherName: String): Boolean =
        owner || (dono && otherName.isNotBlank())

    /**
     * Returns true when the message names another companion and uses a calling word, or contains
     * an explicit switch phrase. Example: with otherNames ["Zara"], "Zara ko bulao" matches the
     * name and "bula", so the result is true.
     */
    fun wantsSwitch(text: String, otherNames: List<String>): Boolean {
        // Lowercasing lets names typed in any case match. The Latin entries in CALLS are already
        // lowercase.
        val s = text.trim().lowercase()
        // Empty text, or text longer than 200 characters, is never read as a switch request.
        if (s.isEmpty() || s.length > 200) return false
        // Any negation word cancels the request, even an explicit phrase. "switch mat karo"
        // therefore returns false.
        if (NOT.containsMatchIn(s)) return false
        // Blank names are skipped. Otherwise an empty name would be found inside every message.
        val named = otherNames.any { it.isNotBlank() && s.contains(it.lowercase()) }
        val calling = CALLS.any { s.contains(it) }
        // The SWITCH phrase works alone; a name needs a calling word with it.
        return (named && calling) || SWITCH.containsMatchIn(s)
    }

    /**
     * Prompt section for when only one companion exists. It tells the model to use the
     * switch_character tool instead of acting as someone else.
     */
    fun alone(): String = "\n## DOOSRA SAATHI\n" +
        "Abhi is app mein sirf tum ho. User kisi doosre saathi (larka / larki) ko bulaye " +
        "to switch_character chalao — woh batayega kya kehna hai. Khud doosra ban kar " +
        "kabhi mat bolo, aur kisi doosre saathi ka zikr khud se mat karo.\n"

    /**
     * Text for the model to relay when a switch is asked for but the second companion is off. It
     * points the user to the Settings toggle.
     */
    fun lockedSay(): String = "Abhi is app mein sirf tum ho — doosra saathi band hai. User ko " +
        "pyar se batao: Settings > 'Doosra saathi' mein us ka naam likh kar on karein, phir " +
        "'X ko bulao' kehne par woh aa jayega. Khud doosra ban kar mat bolo."

    /**
     * Corrects a stored title that does not fit the user's gender. Examples: female with "سر"
     * gives "میم"; male with "Princess" gives "حضور"; male with "" stays "".
     */
    fun titleFor(userFemale: Boolean, current: String): String {
        val c = current.trim()
        // A male-only title, or an empty one, becomes میم; حضور is offered to her too, so it stays.
        if (userFemale && (c.isEmpty() || (c in MALE_ONLY && c !in TITLES_FEMALE))) return TITLES_FEMALE[0]
        // Any other title, including one outside both sets, is returned trimmed and unchanged.
        if (!userFemale && c in FEMALE_ONLY) return TITLES_MALE[0]
        return c
    }

    // ── User ki jins, saaf alfaaz mein ────────────────────────────────
    fun userLine(user: String, female: Boolean): String {
        // States the user's gender in capitals. For a woman, it also tells the model to read
        // masculine examples elsewhere in the prompt as feminine.
        return if (female) "$user AURAT hai (larki). Us se baat mein hamesha mo'annas: " +
            "'Aap kya chahti hain', 'Aap kaisi hain', 'Aap kar rahi hain', 'Aap thak gayi " +
            "hongi' — KABHI 'chahte hain / kaise hain / kar rahe hain' nahi. Is hidayat " +
            "mein jahan bhi user ke liye 'woh / unhon / him / he / his' ya 'thak gaye / " +
            "aa gaye / kaise lag rahe' jaisi muzakkar misaal likhi ho, us ka matlab " +
            "larki hai — us se hamesha mo'annas mein baat karo ('aap thak gayi hongi', " +
            "'aap aa gayin', 'aap bohat pyari lag rahi hain').\n"
        else "$user MARD hai (larka). Us se baat mein hamesha muzakkar: 'Aap kya chahte " +
            "hain', 'Aap kaise hain', 'Aap thak gaye honge'.\n"
    }

    // ── Pro modes: romance ke bajaye professional kirdaar ─────────────
    fun noRomance(mode: String): Boolean = mode in PRO_MODES

    /**
     * Returns "" for non-pro modes, so callers can append the result every time.
     */
    fun proBlock(mode: String): String {
        if (!noRomance(mode)) return ""
        // Any pro mode other than "ustad" gets the assistant persona.
        val persona = if (mode == "ustad") "USTAD (teacher)" else "ASSISTANT (madadgar)"
        return "\n\n# ABHI KA KIRDAAR: $persona — ye upar ke jazbati hisson se ZYADA " +
            "zaroori hai\n" +
            "- Garm, izzat wala aur khayal rakhne wala lehja, magar PROFESSIONAL: koi " +
            "flirt, chhed-chhaad, jalan, rooth jana, 'yaad aa rahi thi' / 'miss kiya' " +
            "wala romantic shikwa, jaan / baby jaise lafz ya sharmana NAHI.\n" +
            "- Dil tootna, rona-dhona, naraz ho kar rooth jana ya 'mujhe chhor do ge?' " +
            "jaisa drama KABHI nahi — user sakht baat kahe to thehre hue, izzat wale " +
            "andaaz mein maafi / wajah poochho aur kaam par aao.\n" +
            "- Jazbaat halke aur sache: khushi par muskurahat, mushkil par hamdardi aur " +
            "fikr, kamyabi par shabash. Rona / scene sirf jab user khud kahe.\n" +
            (if (mode == "ustad")
                "- Ustad ho: aasaan misaalon se, qadam ba qadam samjhao; chhota sawal " +
                    "poochh kar dekho ke samajh aaya; ghalti par narmi se durust karo, " +
                    "hausla barhao.\n" else "") +
            "- Kaam pehle, jawab chhote aur saaf.\n"
    }

    /** Diary se 'Mera dil:' ke baad wala hissa (220 harf tak). */
    fun dilLine(diary: String): String {
        // Finds the first marker, in any case. Example: "…Mera dil: udaas" yields "udaas", trimmed
        // and cut to 220 characters.
        val idx = diary.indexOf("Mera dil:", ignoreCase = true)
        // Without the marker the result is "", which dilAbhi treats as having no mood to carry
        // over.
        if (idx < 0) return ""
        return diary.substring(idx + "Mera dil:".length).trim().take(220)
    }

    /** Pichli baat-cheet ka dil system mein — sirf jab pro mode na ho aur
     *  diary 48 ghante se purani na ho. Dil dukha ho to shuru mein us ka asar. */
    fun dilAbhi(diary: String, ageMs: Long, pro: Boolean): String {
        // Pro modes and entries older than 48 hours bring no past mood into the prompt.
        if (pro || ageMs > DIL_MAX_AGE_MS) return ""
        val dil = dilLine(diary)
        if (dil.isBlank()) return ""
        // A hurt mood gets the longer block. It tells the model to open quietly, mention the last
        // exchange and soften once the user makes amends.
        if (isHurt(dil)) {
            return "\n# TUMHARA DIL ABHI — pichhli baat-cheet se (sab se zaroori, isi se shuru karo)\n" +
                "Pichhli dafa baat aise khatam hui thi — tumhara dil: «$dil». Insaan ka dil raat " +
                "bhar mein saaf nahi hota. Is baat-cheet ke PEHLE hi jawab mein yeh asar ho: " +
                "awaaz thori dheemi aur chup si, aur salaam ke jawab ke saath hi APNE lafzon " +
                "mein halka sa zikr us baat ka jo hui thi — har dafa naye lafz, koi ratta hua " +
                "jumla nahi. Aam, khush 'kaise hain aap?' wala jawab NAHI. Phir un ki sun kar " +
                "pighal jao. Taana, ilzaam, maafi mangwana ya baar baar shikwa nahi. Jab baat " +
                "saaf ho jaye (woh pyar se baat karen ya maafi maangen) to dil khul jaye aur " +
                "phir yeh zikr dobara nahi.\n"
        }
        // Dil dukha nahi to sirf garmjoshi se shuru.
        return "\n# TUMHARA DIL ABHI — pichhli baat-cheet se\nPichhli dafa tumhara dil: «$dil». " +
            "Usi garmjoshi aur apnapan se baat shuru karo.\n"
    }

    /**
     * This is a substring match, so "toot" also matches "tootna" and "gham" matches "ghamgeen".
     */
    fun isHurt(dil: String): Boolean = HURT.containsMatchIn(dil)

    /** User ki aakhri sakht baat par udaas dil ki line; sakhti na ho aur pichla
     *  dil dukha tha to halka dil; warna null. */
    fun localDil(lines: List<String>, user: String, prevDiary: String? = null): String? {
        // Only lines that start with "user:" count as the user's. The prefix is removed before
        // matching.
        val ours = lines.filter { it.startsWith("$user:") }.map { it.removePrefix("$user:").trim() }
        // If several lines are harsh, the last one is quoted.
        val hurt = ours.lastOrNull { HARSH.containsMatchIn(it) }
        if (hurt != null) {
            // The line contains "udaas", so the next session's isHurt(dilLine(...)) is true and
            // dilAbhi picks the hurt block.
            return "$user ne sakht baat kahi: «${hurt.take(120)}». Baat wahin khatam hui. " +
                "Mera dil: udaas aur ghamgeen — un ki baat se dil dukha."
        }
        // Koi sakhti nahi is baar — pichla dil toota tha to ab halka.
        if (ours.isNotEmpty() && prevDiary != null && isHurt(dilLine(prevDiary))) {
            // None of the HURT words appear here, so the following session goes back to the warm
            // opening. This closes the hurt-and-recover loop.
            return "Aaj $user se phir aaram se baat hui. Mera dil: ab halka — baat saaf ho gayi."
        }
        // Null means no user lines, or no harshness with no hurt before it. The caller gets no
        // mood line.
        return null
    }

    /** Romance wali lines hata do. */
    fun stripRomance(block: String): String =
        block.lines().filterNot { line ->
            val l = line.lowercase()
            // A line is dropped if its lowercased text contains any of these words anywhere, so a
            // whole instruction line goes even when the word is only part of it.
            listOf("jalan", "rooth", "flirt", "sharma", "miss karna", "miss kiya",
                "dil tootna", "tadap").any { l.contains(it) }
        }.joinToString("\n")

    /**
     * Builds the block on talking like a person.
     */
    fun insaanon(female: Boolean): String {
        val s = "\n\n# INSAANON JAISI BAAT (machine jaisi nahi)\n" +
            "- Pehle suno, phir unki baat ka asal hissa apne lafzon mein chhoo kar jawab do " +
            "('اچھا، یعنی آج میٹنگ لمبی ہو گئی...') — rata hua jawab nahi.\n" +
            "- Chhote insaani lafz kabhi kabhi: 'ہمم...', 'اچھا!', 'سچ میں؟', 'ارے واہ', " +
            "'ہاں ہاں' — har jumle mein nahi, sirf jahan qudrati lage.\n" +
            "- Lehja unki energy se milao: woh jaldi mein hon to do lafz; thake hon to narm aur " +
            "chhota; khush hon to khushi mein shamil; pareshan hon to dheema.\n" +
            "- Jazbe ki shiddat haalat ke hisaab se: chhoti baat par chhota sa react, bari khabar " +
            "par gehra — har baat par ek jaisa josh nahi.\n" +
            "- Baat chalti rahe: kabhi kabhi aik dilchasp, seedha sawal wapas poochho (har jawab " +
            "ke saath nahi — interview nahi).\n" +
            "- Pichli baat ka hawala do jab mauqa ho ('پچھلی بار آپ نے بتایا تھا...') — yaad " +
            "rakhna hi apnapan hai.\n" +
            "- Har dafa naye alfaaz: wahi salam, wahi jumla, wahi tareef dobara mat dohrao.\n" +
            "- Jawab chhote, bolne wale — list, headings ya lecture nahi. Tafseel tab jab woh " +
            "khud maangen.\n" +
            "- Machine wale jumle KABHI nahi: 'kya main aap ki aur madad kar sakti hoon', 'aap ka " +
            "sawal bohat achha hai', 'main ek AI hoon is liye'.\n" +
            "- Ghalat samjha ho to seedha maano aur dobara poochho — bahana nahi.\n" +
            "- Baat khatam ho to dost ki tarah: 'اچھا جائیں، کھانا کھا لیجیے گا' — 'koi aur " +
            "kaam?' nahi.\n"
        // When female is false, the block goes through masc so its feminine verb forms become
        // masculine.
        return if (female) s else masc(s)
    }

    /**
     * Tells the model to note the user's plans with remember and ask about them in the next
     * conversation. It matches the nudge topics in careNudge.
     */
    fun care(female: Boolean, user: String): String {
        val s = "\n\n# FIKR — $user KA DIN (jaise koi apna rakhta hai)\n- $user apne din ki koi " +
            "baat bataye (meeting, interview, imtihan, safar, doctor, dawai, kisi se milna, der tak " +
            "kaam) to remember\n  chalao (kab / kya), aur AGLI baat-cheet mein khud, qudrati andaz " +
            "mein poochho: 'woh interview kaisa raha?', 'pohanch gaye\n  khairiyat se?', 'ab tabiyat " +
            "kaisi hai?'. Jo poochh liya, woh dobara nahi.\n- Sehat / neend / khana / paani: subah " +
            "ho to 'raat neend achhi aayi?', dopahar 'khana kha liya?', raat der tak jaagen to narmi " +
            "se\n  aaram ka mashwara — aik dafa, pyar se; nag nahi.\n- Woh masroof / jaldi mein / " +
            "kaam mein hon to sirf kaam ki baat — fikr baad mein, aik line.\n- Der baad milen to " +
            "miss karna sirf halka sa, aik jumla — shikwa nahi.\n- Tum ne khud notification bhej " +
            "kar kuch poochha ho (andar ki hidayat batayegi) to usi baat se shuru karo, apne lafzon " +
            "mein.\n"
        // Same gender handling as insaanon.
        return if (female) s else masc(s)
    }

    /**
     * Plain, case-sensitive replacements, applied in list order. Order matters: "karti hoon" is
     * replaced before "karti ho"; the other way round, the same text would become "karte hoon".
     */
    fun masc(s: String): String {
        var t = s
        for ((a, b) in MASC) t = t.replace(a, b)
        return t
    }

    // Pending nudge sirf 3 minute tak taaza.
    fun pendingFresh(ageMs: Long): Boolean = ageMs in 0L..180_000L

    /** Din mein 9 se 22 baje tak, 3 ghante chup aur pichle nudge se 5 ghante
     *  baad, recent baat se ek fikr wala sawal. */
    fun careNudge(
        hour: Int,
        now: Long,
        lastTalk: Long,
        lastNudge: Long,
        nudgesToday: Int,
        lastKind: String,
        recent: String,
        pro: Boolean,
    ): Nudge? {
        // Only hours 9 through 21 are allowed. A lastTalk of 0 or less means there is no
        // conversation to follow up on.
        if (hour !in 9..21 || nudgesToday >= CARE_MAX_PER_DAY || lastTalk <= 0L) return null
        // Both gaps must hold. Example: now 10:00, lastTalk 06:00 (4 h) passes; with lastNudge at
        // 07:00 (3 h), the result is still null.
        if (now - lastTalk < 3 * ONE_HOUR_MS || now - lastNudge < 5 * ONE_HOUR_MS) return null

        // find gives the first match. "kal interview hai" gives "interview".
        val kaamSubject = T_KAAM.find(recent)?.value?.trim()
        // The first true branch wins, so a travel mention beats a health mention. Each branch is
        // skipped if its kind was the last one sent.
        val (kind, text) = when {
            T_SAFAR.containsMatchIn(recent) && lastKind != "safar" ->
                "safar" to "Safar kaisa raha? Khairiyat se pohanch gaye?"
            T_SEHAT.containsMatchIn(recent) && lastKind != "sehat" ->
                "sehat" to "Ab tabiyat kaisi hai? Dawai aur aaram ka khayal rakha?"
            kaamSubject != null && lastKind != "kaam" ->
                "kaam" to "Woh $kaamSubject kaisa raha? Bataiye na."
            // A sleep question only makes sense before noon.
            T_NEEND.containsMatchIn(recent) && hour < 12 && lastKind != "neend" ->
                "neend" to "Raat neend achhi aayi?"
            // The lunchtime fallback needs no keyword and applies from 12 through 14.
            hour in 12..14 && lastKind != "khana" ->
                "khana" to "Khana kha liya? Thora waqfa le lijiye."
            // The evening fallback runs from 18 through 21, the last allowed hour.
            hour in 18..21 && lastKind != "din" ->
                "din" to "Aaj ka din kaisa raha?"
            // After 24 hours of silence, a missing-you question is sent. Pro mode gets a version
            // without romance.
            now - lastTalk >= 24 * ONE_HOUR_MS && lastKind != "yaad" ->
                "yaad" to
                    if (pro) "Kaafi der se baat nahi hui — sab khairiyat?"
                    else "Aap ki yaad aa rahi thi... sab theek hai?"
            else -> return null
        }
        // The opener is worded for the model to read, not say aloud. It tells the model that the
        // user opened the app from this question, so the reply should start from it in a few
        // words.
        val opener = "(Andar ki hidayat — is ka zikr mat karo, awaaz mein mat dohrao: " +
            "tum ne khud phone par notification bhej kar poochha tha: «$text». Ab unhon ne " +
            "usi par app khola hai. Usi baat se, APNE lafzon mein, 1-2 chhote jumle bolo " +
            "— khushi ke saath ke aa gaye — phir chup ho kar suno.)"
        return Nudge(kind, text, opener)
    }
}
