/*
 * Turns the model's function calls into phone actions and answers each one with a small JSON
 * object that the model reads back. declarations() builds the tool list the model is offered,
 * filtered by plan and partner settings. run() sends each call by name to a private helper, wraps
 * the helper's text with ok or err, and turns any exception into an error result. Calls, WhatsApp
 * messages and SMS take two steps: a prepare method resolves one contact and parks the action as a
 * lambda under a short token in a process-wide map, and only a later confirm_action with that
 * token runs it. Screen gestures go through the accessibility service instance when it exists,
 * activity launches are posted to the main thread, and several tools block the calling thread
 * while they wait, so run() has to be called off the main thread.
 */
package com.dravinix.ayra

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * The phone's hands. Every tool returns JSON the model reads back.
 * Risky actions (calls, messages) never fire directly: they return a pending token and are
 * only executed when Ayra calls confirm_action — after the user said yes.
 */
class Tools(private val ctx: Context, private val memory: Memory, private val prefs: Prefs) {
    /**
     * Main-looper handler. Every activity launch, clipboard write and delayed accessibility tap is
     * posted through it, and the end of the session after a goodbye is scheduled on it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Appended to results whose Send tap is only scheduled. That tap runs seconds after the result
     * has already been returned, so the result cannot know whether it happened.
     */
    private val NOT_SURE_SENT =
        "Abhi pakka nahi ke message chala gaya — user ko 'bhej diya' mat kaho; kaho 'bhej rahi hoon, ek nazar dekh lein'."

    // Shared by every Tools instance in the process.
    companion object {
        /**
         * Pending risky actions, keyed by an 8-character token. Each pair holds a readable
         * description and the lambda that really performs the action. Because the map lives in the
         * companion, a token handed out by one Tools instance can be confirmed through another.
         * Entries are added by the prepare methods and taken out by confirm, by cancel_action or
         * by expiry.
         */
        private val PENDING: MutableMap<String, Pair<String, () -> String>> =
            java.util.Collections.synchronizedMap(mutableMapOf())
        /**
         * Creation time of each token in epoch milliseconds. confirm uses it to drop actions that
         * Rules.pendingFresh no longer accepts.
         */
        private val PENDING_AT = java.util.concurrent.ConcurrentHashMap<String, Long>()
    }
    /**
     * Alias for the shared map, so instance code reads the same entries as every other Tools
     * object.
     */
    private val pendingActions get() = PENDING

    /**
     * Builds the tool list from scratch on every call and reads the plan and partner settings from
     * prefs at that moment, so a changed setting shows up the next time the list is built. Each
     * entry is a function declaration with a name, a description and, when it has parameters, an
     * OBJECT schema.
     */
    fun declarations(): JSONArray {
        val a = JSONArray()
        val full = Plan.full(prefs)
        fun decl(name: String, desc: String, params: Map<String, Pair<String, String>> = emptyMap(), required: List<String> = emptyList()) {
            // Locked tools are dropped before anything is built, so on the free plan they are
            // missing from the list rather than listed and then refused.
            if (!full && name in Plan.LOCKED_TOOLS) return // free plan: the model can't see what it can't have
            val fn = JSONObject().put("name", name).put("description", desc)
            if (params.isNotEmpty()) {
                val props = JSONObject()
                params.forEach { (k, v) -> props.put(k, JSONObject().put("type", v.first).put("description", v.second)) }
                // Schema types are written in upper case (STRING, NUMBER, BOOLEAN, OBJECT). The
                // required array is written even when it is empty, and a tool without parameters
                // gets no parameters key at all.
                fn.put("parameters", JSONObject().put("type", "OBJECT").put("properties", props).put("required", JSONArray(required)))
            }
            a.put(fn)
        }

        // openApp normalises the name to lower-case letters and digits, so spacing and punctuation
        // in the name do not matter.
        decl("open_app", "Phone par koi app kholna (WhatsApp, YouTube, Camera, Gallery, Settings, Chrome, Facebook, TikTok...).",
            mapOf("name" to ("STRING" to "App ka naam, English mein")), listOf("name"))
        decl("take_photo", "Sirf tasveer KHEENCH kar gallery mein rakhni ho ('photo khencho', 'selfie lo'). " +
            "selfie=true ho to saamne wala camera. Dekh kar batana ho ('mujhe dekho', 'ye dekho') to yeh NAHI — look_camera.",
            mapOf("selfie" to ("BOOLEAN" to "Selfie camera")))
        decl("open_gallery", "Gallery / tasveerein kholna.")
        // Calling this only prepares the message. run sends it to prepareWhatsApp, which returns
        // needs_confirmation and an action_id instead of sending.
        decl("whatsapp_message", "Kisi ko WhatsApp message bhejna. Pehle sirf tayyar hota hai; user haan kahe to confirm_action.",
            mapOf("to" to ("STRING" to "Contact ka naam ya number"), "text" to ("STRING" to "Message")), listOf("to", "text"))
        decl("call", "Kisi ko phone call lagana. Pehle tayyar hota hai; user haan kahe to confirm_action.",
            mapOf("to" to ("STRING" to "Contact ka naam ya number")), listOf("to"))
        // The action_id comes from a needs_confirmation result. confirm also accepts an unknown id
        // when exactly one action is waiting.
        decl(
            "confirm_action", "User ne haan kaha: tayyar kaam (message / call) ab karna.",
            mapOf("action_id" to ("STRING" to "needs_confirmation wala action_id")), listOf("action_id")
        )
        decl("cancel_action", "User ne mana kar diya: tayyar kaam radd.", mapOf("action_id" to ("STRING" to "action_id")), listOf("action_id"))
        decl("set_alarm", "Alarm lagana.", mapOf("hour" to ("NUMBER" to "0-23"), "minute" to ("NUMBER" to "0-59"), "label" to ("STRING" to "Kis liye")), listOf("hour", "minute"))
        decl("set_timer", "Timer lagana.", mapOf("seconds" to ("NUMBER" to "Kitne second"), "label" to ("STRING" to "Kis liye")), listOf("seconds"))
        // Matches setVolume: a change word, an optional percent (passed on as -1 when absent) and
        // a what switch between the media stream and Ayra's own voice.
        decl("set_volume", "Awaaz kam / zyada karna. what='phone' = gaana, video, phone ki awaaz (default); " +
            "what='ayra' = sirf TUMHARI apni bolne ki awaaz ('apni awaaz kam karo', 'tum dheere bolo', " +
            "'tumhari awaaz tez karo'). 'kam karo' -> change='down', 'zyada / tez / oonchi karo' -> change='up' " +
            "(har dafa ~15%); koi number bole to percent.",
            mapOf("change" to ("STRING" to "up / down"), "percent" to ("NUMBER" to "0-100 (sirf jab number bola ho)"), "what" to ("STRING" to "phone / ayra")))
        decl("torch", "Torch / flashlight on ya off.", mapOf("on" to ("BOOLEAN" to "true = on")), listOf("on"))
        decl("battery_status", "Phone ki battery kitni hai.")
        decl("open_website", "Website kholna ya Google par dhoondhna.", mapOf("url_or_search" to ("STRING" to "URL ya dhoondhne ki baat")), listOf("url_or_search"))
        decl(
            "read_web", "Internet par KHUD dhoondhna ya kisi website ka page parhna — browser kholay " +
                "baghair, har phone par chalta hai. Khabar, qeemat, maloomat, 'internet par dekho', " +
                "'is site par kya likha hai' -> PEHLE yeh chalao aur nateeje se jawab do. Link do to " +
                "woh page parhta hai, warna search ke nateeje (title, chhota hissa, link) deta hai.",
            mapOf("query" to ("STRING" to "Dhoondhne ki baat ya poora link")), listOf("query")
        )
        // choice indexes the list YouTube kept from its last search. playYoutube reuses that list
        // only when the query is the same, ignoring case.
        decl(
            "play_youtube", "YouTube par gaana / video SEEDHA chalana. Yeh khud YouTube ke asli nataij " +
                "parh kar sab se mel khata video chunta hai aur batata hai kaunsa chala (naam, channel) + " +
                "doosre options. User kahe 'ye nahi, doosra / teesra wala' to wohi query aur choice=2/3 de " +
                "kar dobara chalao.",
            mapOf(
                "query" to ("STRING" to "Gaane / video ka naam, gaane wale ke naam ke saath (jaise 'Tera Hone Laga Hoon Atif Aslam')"),
                "choice" to ("NUMBER" to "Pichhli list ka number (2, 3...) — sirf jab user doosra option maange")
            ),
            listOf("query")
        )
        decl("media_control", "Jo bhi gaana / video chal raha hai (YouTube, Spotify, koi bhi app) us par qaboo: " +
            "pause (roko / band karo), play (phir chalao), next (agla), previous (pichhla), stop. " +
            "Screen dabaye baghair, seedha.", mapOf("action" to ("STRING" to "pause, play, next, previous, stop")), listOf("action"))
        decl("skip_ad", "YouTube (ya kisi video) par chalta ad skip karna — 'Skip ad' button " +
            "dabata hai (agar abhi dabaane layak ho).")
        decl("close_app", "Khuli hui app band karna / hatana (jaise 'YouTube band karo'): jo chal raha ho " +
            "woh rok kar Home par aa jata hai.", mapOf("name" to ("STRING" to "App ka naam (optional)")))
        // run waits up to 90 s for the photo after starting LookActivity, so in the worst case
        // this tool blocks its caller for that long.
        decl(
            "look_camera", "Camera se dekhna / scan karna: user kahe 'ye dekho', 'scan karo', 'ye kya hai', 'ye parho', " +
                "'label / dawai / bill dekho'. Camera khulta hai, user tasveer leta hai, phir tasveer tumhein dikhti hai " +
                "aur tum dekh kar batate ho. Tool ke baad chhota sa jumla, phir intezar. " +
                "USER KO KHUD dekhna ho ('mujhe dekho', 'meri shakal dekho', 'main kaisa lag raha hoon', 'mere kapde / baal dekho') -> front=true (saamne wala selfie camera). " +
                "Koi cheez dekhni ho ('ye dekho', 'scan karo') -> front=false (peeche wala).",
            mapOf(
                "question" to ("STRING" to "Tasveer mein kya dekhna / batana hai"),
                "front" to ("BOOLEAN" to "true = saamne wala (selfie) camera — jab user khud ko dikhana chahe"),
                "gallery" to ("BOOLEAN" to "true = camera ki jagah GALLERY khulti hai — user koi pehle se li hui / aayi hui tasveer dikhana chahe ('meri tasveer dekho', 'gallery se dikhata hoon', 'jo tasveer li thi')")
            )
        )
        decl(
            "get_location",
            "User abhi kahan hai: pata (address), lat/lng aur Google Maps link. 'Main kahan hoon', 'location batao / bhejo'."
        )
        decl(
            "open_maps", "Google Maps mein jagah dhoondhna ya wahan tak raasta (navigate=true). " +
                "'Qareeb petrol pump', 'ghar ka raasta'.",
            mapOf("place" to ("STRING" to "Jagah ya cheez"), "navigate" to ("BOOLEAN" to "true = raasta shuru karo")), listOf("place")
        )
        // ── Hands / eyes: phone screen control (Accessibility) ──
        decl(
            "read_screen",
            "Is waqt phone ki screen par kya likha / kaunse buttons hain (number ke saath)."
        )
        // This and the other screen tools go through hands, so they return an error unless the
        // accessibility service instance exists.
        decl(
            "tap", "Screen par kisi cheez ko dabana: read_screen ka number ya us par likha lafz.",
            mapOf("target" to ("STRING" to "Number ya lafz")), listOf("target")
        )
        decl("type_text", "Khule hue likhne ke box mein likhna.", mapOf("text" to ("STRING" to "Kya likhna hai")), listOf("text"))
        decl("scroll", "Screen upar / neeche karna.", mapOf("direction" to ("STRING" to "down ya up")), listOf("direction"))
        decl(
            "phone_action", "back, home, recents, notifications, quick_settings, lock, screenshot.",
            mapOf("action" to ("STRING" to "Inn mein se aik")), listOf("action")
        )
        decl(
            "read_notifications",
            "Aakhri notifications parhna: kis ka message / call / email aaya, kis app ne kya bataya."
        )
        // ── Full control: swipe, deep scroll, long-press, tap-by-coordinates, Enter, settings, sound ──
        decl(
            "swipe", "Screen par ungli se swipe: left / right / up / down (reels / shorts agla, photos, tabs badalna).",
            mapOf("direction" to ("STRING" to "left, right, up, down")), listOf("direction")
        )
        decl(
            "scroll_to", "Screen par koi cheez (naam / button / gaana / setting) dhoondhte hue neeche scroll karna jab tak mil na jaye; tap=true ho to us par dabaa bhi dena.",
            mapOf("text" to ("STRING" to "Kya dhoondhna hai"), "tap" to ("BOOLEAN" to "Mil jaye to dabaana")), listOf("text")
        )
        decl(
            "long_press", "Kisi cheez ko lamba dabaana (message select, menu kholna). read_screen ka number ya lafz.",
            mapOf("target" to ("STRING" to "Number ya lafz")), listOf("target")
        )
        decl(
            "tap_at", "Screen par kisi jagah dabaana jab us ka naam na ho: x aur y 0-100 (feesad) mein, jaise beech = 50, 50.",
            mapOf("x" to ("NUMBER" to "0-100 baayen se"), "y" to ("NUMBER" to "0-100 upar se")), listOf("x", "y")
        )
        decl("press_enter", "Likhne ke box mein keyboard ka Enter / Search / Go dabaana (type_text ke baad search chalane ke liye).")
        decl(
            "open_settings", "Phone ki koi setting kholna: wifi, bluetooth, hotspot, mobile_data, display, sound, battery, location, apps, notifications, storage, date, language, accessibility, internet_panel, volume_panel.",
            mapOf("page" to ("STRING" to "Kaunsi setting")), listOf("page")
        )
        decl(
            "ringer_mode", "Phone ki ghanti: normal, vibrate ya silent.",
            mapOf("mode" to ("STRING" to "normal, vibrate, silent")), listOf("mode")
        )
        // ── Reminders, notes, calendar, email, clipboard, share, SMS ──
        decl(
            "list_apps", "Phone par lagi apps ke naam (sahi app dhoondhne ke liye, jab open_app ko naam na mile).",
            mapOf("filter" to ("STRING" to "Naam ka hissa (optional)"))
        )
        // When both are given, remindMe uses minutes_from_now if it is above zero, and uses
        // datetime only otherwise.
        decl(
            "remind_me", "Yaad-dihani lagana ('kal 9 baje dawai yaad dilana', '20 minute baad chai'). Waqt par Ayra ki notification bajti hai. " +
                "Ya to minutes_from_now do, ya datetime 'YYYY-MM-DD HH:MM' (24 ghante, aaj ki tareekh prompt mein hai).",
            mapOf(
                "text" to ("STRING" to "Kya yaad dilana hai"),
                "minutes_from_now" to ("NUMBER" to "Kitne minute baad"),
                "datetime" to ("STRING" to "YYYY-MM-DD HH:MM")
            ), listOf("text")
        )
        decl("list_reminders", "Lagi hui yaad-dihaniyan batana.")
        decl("cancel_reminder", "Yaad-dihani hatana.", mapOf("about" to ("STRING" to "Kis baare mein")), listOf("about"))
        decl(
            "add_note", "Note likhna ('note kar lo: gas ka bill 3200', 'ye list likh lo').",
            mapOf("text" to ("STRING" to "Note")), listOf("text")
        )
        decl("read_notes", "Likhe hue notes parhna (sab ya kisi lafz wale).", mapOf("filter" to ("STRING" to "Lafz (optional)")))
        decl("delete_note", "Note mitana.", mapOf("about" to ("STRING" to "Kis baare mein")), listOf("about"))
        // run defaults minutes to 60, and calendarEvent raises it to at least 5.
        decl(
            "add_calendar_event", "Calendar mein meeting / event daalna (calendar app bhar kar khulti hai, user Save dabaye).",
            mapOf(
                "title" to ("STRING" to "Kya hai"),
                "datetime" to ("STRING" to "YYYY-MM-DD HH:MM"),
                "minutes" to ("NUMBER" to "Kitni der (default 60)"),
                "place" to ("STRING" to "Jagah (optional)")
            ),
            listOf("title", "datetime")
        )
        // Only body is required. An empty to still opens the mail app, with a bare mailto address.
        decl(
            "write_email", "Email likhna: email app mein kisko, subject aur message bhar kar kholna (Send user khud dabaye).",
            mapOf(
                "to" to ("STRING" to "Email address"), "subject" to ("STRING" to "Subject"),
                "body" to ("STRING" to "Message")
            ),
            listOf("body")
        )
        decl(
            "copy_text", "Koi likhai phone ke clipboard par copy karna (taake user kahin paste kare).",
            mapOf("text" to ("STRING" to "Kya copy karna hai")), listOf("text")
        )
        decl(
            "share_text", "Koi likhai / link share karna (WhatsApp, email waghaira ka share menu).",
            mapOf("text" to ("STRING" to "Kya share karna hai")), listOf("text")
        )
        decl(
            "send_sms", "Kisi ko SMS (text message) bhejna. Pehle tayyar hota hai; user haan kahe to confirm_action.",
            mapOf("to" to ("STRING" to "Contact ka naam ya number"), "text" to ("STRING" to "Message")),
            listOf("to", "text")
        )
        // ── Self-awareness: real time/date, live phone status, durable facts ──
        decl(
            "get_time",
            "Abhi ka ASAL waqt, din aur tareekh (phone ki ghari se). Waqt / tareekh / din / 'kitne baje' poochha jaye to HAMESHA yeh chalao — andaza kabhi nahi."
        )
        // The phone_status result reuses the get_time and battery_status texts. It then adds
        // network, ringer, media volume, free storage and recent kaam entries from the chat log.
        decl(
            "phone_status", "Phone ka abhi ka haal: waqt, battery (charge ho rahi ya nahi), internet (Wi-Fi / mobile data), ghanti (silent / vibrate), awaaz %, khali jagah, aur haal mein tum ne kya kya kaam kiye."
        )
        decl(
            "remember", "Koi baat hamesha ke liye yaad rakhna (user ki pasand, zaati baat, kaam).",
            mapOf("fact" to ("STRING" to "Yaad rakhne wali baat")), listOf("fact")
        )
        // The reply puts whatever memory.forget returns in front of the fixed text.
        decl("forget", "Yaad ki hui baat bhool jana.", mapOf("about" to ("STRING" to "Kis baare mein")), listOf("about"))
        decl(
            "search_past", "Pichhli baat-cheet, yaadon aur diary mein dhoondhna ('yaad hai…', 'kal / pichhle hafte kya baat hui thi').",
            mapOf("query" to ("STRING" to "Kya dhoondhna hai")), listOf("query")
        )
        decl(
            "stop_listening", "User alvida kahe ya 'bas / chup ho jao' kahe to baat-cheet band karna."
        )
        // Without the second partner, switch_character only explains that the other partner is off.
        val partner = prefs.nameOf(!prefs.female)
        // The early return leaves exactly one switch_character declaration in the list. In both
        // branches it is the last tool added.
        if (!prefs.saathiAllowed) {
            decl(
                "switch_character",
                "User kisi doosre saathi (larka / larki) ko bulaye to ye chalao — jawab batayega " +
                    "ke doosra saathi abhi band hai aur user ko kya kehna hai. Khud doosra ban kar kabhi mat bolo.",
                mapOf("message" to ("STRING" to "User ne kya kaha (chhota)")),
                listOf("message")
            )
            return a
        }
        // partner is the name Prefs gives for the other gender (!prefs.female). It is spliced into
        // the trigger phrases and into the parameter description.
        decl(
            "switch_character", "Apne saathi " + partner + " ko bulana (roop badalna). Jab user kahe " +
                "'" + partner + " ko bulao', '" + partner + " se baat karao', 'switch karo', ya " +
                partner + " ka naam le kar usay bulaye — ya tum dono ki aapas mein baat ho rahi ho aur " +
                "ab " + partner + " ki baari ho. Pehle ek chhota sa jumla bolo, phir ye chalao; " +
                "baat " + partner + " ke paas chali jayegi.",
            mapOf(
                "message" to ("STRING" to (partner + " ke liye: baat ka chhota khulasa aur jo tum us se kehna chahte ho (1-2 jumle)"))
            ),
            listOf("message")
        )
        return a
    }

    /**
     * Sends one tool call to its handler by name. Missing arguments fall back to the org.json
     * defaults: optString gives an empty string, and optInt and optBoolean give 0 and false unless
     * a default is passed. So set_alarm without an hour sets hour 0. Confirmable tools return
     * their own JSON instead of going through ok.
     */
    fun run(name: String, args: JSONObject): JSONObject = try {
        // Names must match exactly. Any name not listed here returns an err that names the tool.
        when (name) {
            "open_app" -> ok(openApp(args.optString("name")))
            "take_photo" -> ok(takePhoto(args.optBoolean("selfie", false)))
            "open_gallery" -> ok(openGallery())
            "whatsapp_message" -> prepareWhatsApp(args.optString("to"), args.optString("text")) // pending — needs yes
            "call" -> prepareCall(args.optString("to"))
            "confirm_action" -> confirm(args.optString("action_id"))
            "cancel_action" -> { pendingActions.remove(args.optString("action_id"))
                ?: (if (pendingActions.size == 1) pendingActions.remove(pendingActions.keys.first()) else null); ok("Theek hai, radd kar diya.") }
            "set_alarm" -> ok(setAlarm(args.optInt("hour"), args.optInt("minute"), args.optString("label")))
            "set_timer" -> ok(setTimer(args.optInt("seconds"), args.optString("label")))
            "set_volume" -> ok(setVolume(
                args.optString("change"),
                if (args.has("percent")) args.optInt("percent") else -1,
                args.optString("what")
            ))
            "torch" -> ok(torch(args.optBoolean("on")))
            "battery_status" -> ok(battery())
            "open_website" -> ok(openWebsite(args.optString("url_or_search")))
            "read_web" -> ok(Web.read(args.optString("query")))
            "play_youtube" -> ok(playYoutube(args.optString("query"), args.optInt("choice", 0)))
            "media_control" -> ok(media(args.optString("action")))
            "skip_ad" -> hands { h ->
                // Known YouTube skip-ad button ids first, then the button texts.
                val clicked = h.clickFirstOf(
                    listOf(
                        "com.google.android.youtube:id/skip_ad_button",
                        "com.google.android.youtube:id/modern_skip_ad_text",
                        "com.google.android.youtube:id/skip_ad_text"
                    ),
                    listOf("Skip ad", "Skip ads", "Skip", "Skip Ad", "Skip Ads")
                )
                // clickFirstOf tries the known view ids first and then the listed labels. false
                // means nothing was clicked.
                if (clicked) "Ad skip kar diya." else "Abhi skip ka button nahi (ad shayad 5 second baad skip hoga, ya skip nahi ho sakta)."
            }
            "close_app" -> ok(closeApp())
            "look_camera" -> {
                // The photo comes back through LookWait's static fields. A fresh latch is
                // installed, LookActivity is started with the question and the camera choice, and
                // this thread waits for the latch or for 90 s.
                val openFront = args.optBoolean("front", false)
                val openGallery = args.optBoolean("gallery", false)
                val question = args.optString("question")
                val l = java.util.concurrent.CountDownLatch(1)
                // jpeg is cleared before the latch is set, so a photo left over from an earlier
                // look cannot be read as this one.
                LookWait.jpeg = null; LookWait.latch = l
                start(Intent(ctx, LookActivity::class.java).putExtra("q", question).putExtra("front", openFront).putExtra("gallery", openGallery))
                val done = try {
                    // start only posts the launch to the main thread, so this wait needs run to be
                    // on another thread. On the main thread the activity could not open until the
                    // wait had timed out.
                    l.await(90, java.util.concurrent.TimeUnit.SECONDS)
                } catch (_: InterruptedException) {
                    false
                }
                // The latch is detached before the photo is read, whether the wait succeeded or
                // not.
                LookWait.latch = null
                val data = LookWait.jpeg
                LookWait.jpeg = null // never leave a photo parked in a static
                // Order matters here. A timeout is checked before a missing photo, so an empty
                // jpeg after 90 s is reported as a timeout, not as a closed camera.
                when {
                    !done -> ok(
                        "Camera khula tha magar 90 second mein tasveer nahi li gayi. ABHI TUM NE KUCH NAHI DEKHA — " +
                            "shakal / cheez par koi baat mat karo; user se poochho tasveer leni hai ya nahi."
                    )
                    data == null -> ok(
                        "User ne tasveer nahi li (camera band kar diya). ABHI TUM NE KUCH NAHI DEKHA — kuch dekhne ka mat kaho."
                    )
                    // Inside a tool call: hand the photo over together with this result.
                    LookWait.inTool -> {
                        // Inside a tool call, the photo is parked with LookWait.setReady together
                        // with the question, and the result only tells the model the photo is
                        // there.
                        LookWait.setReady(data, question)
                        ok(
                            "Tasveer aa gayi aur tumhare saamne hai (upar wala message). Usay dhyan se dekh kar " +
                                "SIRF jo sach mein dikh raha hai woh batao — andaze se tareef nahi."
                        )
                    }
                    // Otherwise send the photo to the live session directly.
                    else -> {
                        // Outside a tool call, the photo goes straight to the running live session
                        // through sendImage, when AyraService.live is set.
                        AyraService.live?.sendImage(data, question)
                        ok("Tasveer Ayra ko dikha di.")
                    }
                }
            }
            "get_location" -> ok(location())
            "open_maps" -> ok(maps(args.optString("place"), args.optBoolean("navigate", false)))
            "stop_listening" -> {
                // A goodbye ends the live session after a short delay.
                main.postDelayed({ AyraService.endLive(ctx) }, 2500)
                // The end of the session is only posted, so this result is returned first and
                // AyraService.endLive runs 2.5 s later on the main thread.
                ok("Theek hai.")
            }
            "read_screen" -> hands { it.readScreen() }
            "tap" -> hands { it.click(args.optString("target")) }
            "type_text" -> hands { it.type(args.optString("text")) }
            "scroll" -> hands { it.scroll(!args.optString("direction").startsWith("up")) }
            "phone_action" -> hands { it.global(args.optString("action")) }
            "read_notifications" -> hands { it.readNotifications() }
            "swipe" -> hands { it.swipeDir(args.optString("direction")) }
            "scroll_to" -> hands { it.scrollTo(args.optString("text"), args.optBoolean("tap", false)) }
            "long_press" -> hands { it.longPress(args.optString("target")) }
            "tap_at" -> hands { it.tapAt(args.optDouble("x", 50.0).toFloat(), args.optDouble("y", 50.0).toFloat()) }
            "press_enter" -> hands { it.pressEnter() }
            "open_settings" -> ok(openSettings(args.optString("page")))
            "ringer_mode" -> ok(ringer(args.optString("mode")))
            "list_apps" -> ok(listApps(args.optString("filter")))
            "remind_me" -> ok(remindMe(
                args.optString("text"), args.optDouble("minutes_from_now", -1.0), args.optString("datetime")
            ))
            "list_reminders" -> ok(Reminders.describeAll(ctx))
            "cancel_reminder" -> ok(Reminders.cancel(ctx, args.optString("about")))
            "add_note" -> ok(Reminders.addNote(ctx, args.optString("text")))
            "read_notes" -> ok(Reminders.describeNotes(ctx, args.optString("filter")))
            "delete_note" -> ok(Reminders.deleteNotes(ctx, args.optString("about")))
            "add_calendar_event" -> ok(
                calendarEvent(args.optString("title"), args.optString("datetime"), args.optInt("minutes", 60), args.optString("place"))
            )
            "write_email" -> ok(email(args.optString("to"), args.optString("subject"), args.optString("body")))
            "copy_text" -> ok(copyText(args.optString("text")))
            "share_text" -> {
                // The chooser wraps a plain-text ACTION_SEND, so the system always asks which app
                // to share to.
                start(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, args.optString("text")),
                        "Share"
                    )
                )
                ok("Share ka menu khol diya.")
            }
            "send_sms" -> prepareSms(args.optString("to"), args.optString("text")) // pending — needs yes
            "get_time" -> ok(nowText())
            "phone_status" -> ok(phoneStatus())
            "remember" -> { memory.addFact(args.optString("fact")); ok("Yaad kar liya.") }
            "forget" -> ok("${memory.forget(args.optString("about"))} baat(ein) bhool gayi.")
            "search_past" -> {
                // Each match from memory.searchChat goes on its own line. An empty join means
                // there was no match at all.
                val hits = memory.searchChat(args.optString("query")).joinToString("\n")
                ok(if (hits.isEmpty()) "Kuch nahi mila." else hits)
            }
            else -> err("Ye tool nahi pata: $name")
        }
    } catch (e: Exception) {
        // Any exception inside a tool becomes an err result carrying its message, or its toString
        // when the message is null. A failing tool therefore never throws out of run.
        err(e.message ?: e.toString())
    }

    /**
     * Success shape: ok true plus the result text. Failures use ok false plus error. Prepared
     * actions and contact choices build their own objects carrying needs_confirmation or
     * needs_choice.
     */
    private fun ok(msg: String) = JSONObject().put("ok", true).put("result", msg)
    private fun err(msg: String) = JSONObject().put("ok", false).put("error", msg)

    /** Runs a phone-screen action if accessibility is on, else gives a clear path to enable it. */
    private fun hands(block: (AyraHands) -> String): JSONObject {
        // The accessibility service exposes a static instance. When it is null, no screen action
        // runs and the model gets an error explaining how to switch it on.
        val h = AyraHands.instance ?: return err(
            "Phone control (Accessibility) on nahi. User se kahein: Ayra app mein 'Phone control on karo' dabayein."
        )
        // block runs on the caller's thread, and its text is always wrapped as a success, even
        // when the text itself says nothing was found.
        return ok(block(h))
    }

    /**
     * Launches an activity from outside any activity. start returns before the launch happens, and
     * a failed launch is not reported back, so the helpers' return texts are chosen before the
     * outcome is known.
     */
    private fun start(i: Intent) {
        // Starting an activity from a service or application context requires
        // FLAG_ACTIVITY_NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Prefer the accessibility service as the launching context; fall back to ctx.
        val host: Context = AyraHands.instance ?: ctx
        // The launch is posted to the main looper. The host context is chosen when start is
        // called, not when the posted block runs.
        main.post {
            try {
                host.startActivity(i)
            } catch (e: Exception) {
                try {
                    // If the chosen host throws, the same intent is tried once more from ctx. A
                    // second failure is swallowed.
                    ctx.startActivity(i)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Opens an app from a spoken name in three stages: a table of well-known packages, then a few
     * generic system intents, then a search over launcher labels.
     */
    private fun openApp(name: String): String {
        // Names are reduced to lower-case a-z and 0-9, so 'Play Store' becomes playstore and
        // matches the table. A name written only in other scripts becomes empty and gets the
        // question back.
        val key = name.lowercase().replace(Regex("[^a-z0-9]"), "")
        if (key.isEmpty()) return "Kaunsi app?"
        // Known packages directly.
        val known = mapOf(
            "whatsapp" to "com.whatsapp",
            "youtube" to "com.google.android.youtube",
            "chrome" to "com.android.chrome",
            "facebook" to "com.facebook.katana",
            "instagram" to "com.instagram.android",
            "tiktok" to "com.zhiliaoapp.musically",
            "gmail" to "com.google.android.gm",
            "maps" to "com.google.android.apps.maps",
            "playstore" to "com.android.vending"
        )
        // A table hit whose package has no launch intent, because it is not installed, does not
        // stop here. Those names still reach the steps below.
        known[key]?.let { pkg ->
            ctx.packageManager.getLaunchIntentForPackage(pkg)?.let {
                start(it); return "$name khol di."
            }
        }
        // camera, gallery, photos and settings go to system intents instead of a package.
        when (key) {
            "camera" -> { start(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)); return "Camera khol diya." }
            "gallery", "photos" -> return openGallery()
            "settings" -> { start(Intent(Settings.ACTION_SETTINGS)); return "Settings khol di." }
        }
        // Otherwise search installed apps by label, closest labels first.
        val pm = ctx.packageManager
        // Launcher activities are paired with their normalised labels and ranked by
        // OpenAppComparator: an exact label is 0, a label starting with the key is 1, one
        // containing it 2, everything else 9. sortedWith is stable, so within a rank the order is
        // the one queryIntentActivities returned.
        val found = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
        ).map { it to it.loadLabel(pm).toString().lowercase().replace(Regex("[^a-z0-9]"), "") }
            .sortedWith(OpenAppComparator(key))
            .firstOrNull { (_, label) -> label.contains(key) || (key.contains(label) && label.length > 2) }
        // The first pair whose label contains the key wins, or else one whose label is longer than
        // 2 characters and is contained in the key. For key whatsappbusiness, an installed label
        // of the same text ranks 0, while a plain whatsapp label still matches by the second rule.
        if (found != null) {
            pm.getLaunchIntentForPackage(found.first.activityInfo.packageName)?.let {
                start(it); return "${found.first.loadLabel(pm)} khol di."
            }
            // A label matched, but its package gave no launch intent.
            return "App khul nahi saki."
        }
        return "'$name' naam ki app phone par nahi mili."
    }

    /**
     * True when some installed activity resolves the intent. Used to choose a fallback before
     * launching.
     */
    private fun canOpen(i: Intent) = i.resolveActivity(ctx.packageManager) != null

    /**
     * Tries the system's gallery selector first, then known gallery packages, then a generic image
     * view intent, which is launched without a resolve check.
     */
    private fun openGallery(): String {
        // Ask the system which app is the gallery first.
        val pick = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_GALLERY)
        if (canOpen(pick)) {
            start(pick); return "Gallery khol di."
        }
        // Fallback: common gallery packages.
        for (pkg in listOf(
            "com.google.android.apps.photos", "com.vivo.gallery",
            "com.sec.android.gallery3d", "com.miui.gallery"
        )) {
            // The first installed package in list order wins.
            ctx.packageManager.getLaunchIntentForPackage(pkg)?.let {
                start(it); return "Gallery khol di."
            }
        }
        start(Intent(Intent.ACTION_VIEW).setType(IMAGE_ANY))
        return "Tasveerein khol di."
    }

    private fun takePhoto(selfie: Boolean): String {
        // The still-image camera intent opens the camera app and returns nothing to this code, so
        // saving the photo is left to the camera app.
        start(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).apply {
            if (selfie) {
                // The front-camera request is sent under several extra names. Each camera app
                // reads only the names it knows, and none of them is guaranteed to work.
                putExtra("android.intent.extras.CAMERA_FACING", 1)
                putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
            }
        })
        // If accessibility is on, press the shutter once the camera has opened.
        val h = AyraHands.instance ?: return "Camera khol diya. Tasveer khud lene ke liye 'Phone control' on karein; abhi button aap dabayein."
        // 2.5 s after the launch, the shutter is pressed by known view ids and then by common
        // labels. The accessibility instance used is the one captured before the delay, and the
        // result is returned without waiting for the tap.
        main.postDelayed({
            h.clickFirstOf(
                listOf(
                    "com.android.camera:id/shutter_button",
                    "com.google.android.GoogleCamera:id/shutter_button",
                    "com.sec.android.app.camera:id/normal_center_button",
                    "com.vivo.camera:id/shutter_button"
                ),
                listOf("Shutter", "Take photo", "Capture", "Shutter button", "Take picture", "Photo")
            )
        }, 2500)
        return "Camera khol kar 3 second mein tasveer le rahi hoon."
    }

    /**
     * One phone row from the contacts provider: the display name and the raw number as stored.
     */
    private data class Contact(val name: String, val number: String)

    /** Finds contacts matching a name or a number, best matches first (at most 8). */
    private fun findContacts(who: String): List<Contact> {
        /**
         * digits keeps numerals and plus signs only.
         */
        val digits = who.filter { it.isDigit() || it == '+' }
        /**
         * Seven or more digits mean the caller gave a number. It is returned without reading
         * contacts, with the spoken text as the name. For example, '+92 300 1234567' gives the
         * number +923001234567.
         */
        if (digits.count { it.isDigit() } >= 7) return listOf(Contact(who, digits))
        /**
         * Without READ_CONTACTS the result is empty, which oneContact reports as not found.
         */
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return emptyList()
        /**
         * Two to six digits mixed into the name act as a suffix filter on numbers, so 'office
         * 4567' keeps only numbers ending in 4567. Any other count of digits is ignored.
         */
        val wantDigits = who.filter { it.isDigit() }.takeIf { it.length in 2..6 }
        /**
         * The name part is lower-cased, stripped of digits, and has its whitespace runs collapsed
         * to single spaces.
         */
        val q = who.filter { !it.isDigit() }.trim().lowercase().replace(Regex("\\s+"), " ")
        // One entry per number (its last 9 digits): the first matching contact row wins.
        val matches = ArrayList<Pair<Int, Contact>>()
        /**
         * The dedup key is the last 9 digits of the number. So 03001234567 and +92 300 1234567
         * both map to 001234567, and only the first row seen is kept.
         */
        val seen = HashSet<String>()
        /**
         * Every phone row is scanned with no selection, so the cost grows with the size of the
         * address book.
         */
        ctx.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null
        )?.use { c ->
            while (c.moveToNext()) {
                // Rows without a name or a number are skipped.
                val name = c.getString(0) ?: continue
                val num = c.getString(1) ?: continue
                val numKey = num.filter { it.isDigit() }.takeLast(9)
                if (wantDigits != null && !num.filter { it.isDigit() }.endsWith(wantDigits)) continue
                val lower = name.lowercase()
                // Rank by name match: 0 for exact, 1 for a whole word (query 'office' against
                // 'Office Desk' or 'Main Office'), 2 for a prefix, 3 for a substring, and 4 when
                // the contact name is inside the query and longer than 2 characters. An empty name
                // part gives rank 2 to every row that passed the digit filter.
                val rank = when {
                    q.isEmpty() -> 2
                    lower == q -> 0
                    lower.startsWith("$q ") || lower.split(" ").contains(q) -> 1
                    lower.startsWith(q) -> 2
                    lower.contains(q) -> 3
                    q.contains(lower) && lower.length > 2 -> 4
                    else -> 99 // no match
                }
                // A row is kept only if it matched and its number key is new, since seen.add
                // returns false for a repeated key.
                if (rank < 99 && seen.add(numKey)) matches.add(rank to Contact(name, num))
            }
        }
        /**
         * The filter works out as follows: a top rank of 0 keeps only exact matches, a top rank of
         * 1 keeps ranks 1 and 2, and a top rank of 2 or worse keeps only its own rank. At most 8
         * come back, best rank first.
         */
        val top = matches.minOfOrNull { it.first } ?: return emptyList()
        // Keep the top rank; when the top isn't an exact match, also keep everything ranked 2 or better.
        return matches.filter { it.first == top || (top > 0 && it.first <= 2) }
            .sortedWith(FindContactsComparator()).map { it.second }.take(8)
    }

    /** Resolves to ONE usable contact, or a structured ambiguity the model must take to the user. */
    private fun oneContact(who: String): Pair<Contact?, JSONObject?> {
        // Exactly one side of the returned pair is non-null: either the contact, or a ready error
        // or choice JSON that callers return unchanged.
        val m = findContacts(who)
        return when {
            // Empty covers both no match and a missing contacts permission, because findContacts
            // returns empty in both cases.
            m.isEmpty() -> null to err("'$who' contacts mein nahi mila (ya contacts ki ijazat nahi). Number bata dein.")
            m.size == 1 -> m[0] to null
            else -> {
                // Only the last 4 digits of each number go into the options.
                val tails = m.map { c ->
                    val tail = c.number.filter { it.isDigit() }.takeLast(4)
                    "${c.name} (…$tail)"
                }
                // Several matches come back as needs_choice with masked options such as 'Office
                // Desk (…4567)', a say line for the user, and an error hint asking for a retry
                // with a fuller name. Nothing is parked in the pending map.
                null to JSONObject().put("ok", false).put("needs_choice", true)
                    .put("options", JSONArray(tails))
                    .put("say", "Aap ke contacts mein ${m.size} '$who' hain: ${tails.joinToString(", ")}. Kis ko?")
                    .put("error", "Kai contact mile — user se poochho kaunsa, phir poora naam (ya naam + aakhri hindse) de kar dobara chalao.")
            }
        }
    }

    /** Turns a local number into the international digits-only form that wa.me expects. */
    private fun waNumber(num: String): String {
        // Only digits are kept, so spaces, dashes and the plus sign are dropped.
        val d = num.filter { it.isDigit() }
        return when {
            // A number written with the 00 international prefix loses those two digits, so '0044
            // …' becomes '44…'.
            num.trim().startsWith("00") -> d.removePrefix("00")
            // For example, 03001234567 (11 digits with a leading 0) becomes 923001234567, and
            // 0501234567 (10 digits with a leading 05) becomes 971501234567. Any other number is
            // passed through as bare digits.
            d.startsWith("0") && d.length == 11 -> "92" + d.drop(1)    // PK local format
            d.startsWith("05") && d.length == 10 -> "971" + d.drop(1)  // AE local format
            else -> d
        }
    }

    /**
     * Prepares a WhatsApp message. Nothing is sent until confirm runs the parked lambda.
     */
    private fun prepareWhatsApp(to: String, text: String): JSONObject {
        // An empty message is refused before any contact lookup.
        if (text.isBlank()) return err("Message khali hai.")
        // A missing or ambiguous contact returns oneContact's JSON unchanged.
        val (c, bad) = oneContact(to); c ?: return bad!!
        // The token is the first 8 characters of a random UUID, which is its first hex group.
        val id = UUID.randomUUID().toString().take(8)
        // The timestamp is written before the action, so the expiry check in confirm covers the
        // action from the start.
        PENDING_AT[id] = System.currentTimeMillis()
        // The lambda captures the chosen contact and the text. Whether WhatsApp is installed, and
        // the accessibility instance, are read only when the lambda runs, at confirm time.
        pendingActions[id] = "WhatsApp ${c.name} ko: $text" to {
            // wa.me deep link opens the chat with the message pre-typed...
            val uri = Uri.parse("https://wa.me/${waNumber(c.number)}?text=" + Uri.encode(text))
            // Without a package, ACTION_VIEW on the https link goes to whichever app handles that
            // link.
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Pin to WhatsApp or WhatsApp Business when one of them is installed.
            val wa = listOf("com.whatsapp", "com.whatsapp.w4b").firstOrNull { isInstalled(it) }
            if (wa != null) intent.setPackage(wa)
            start(intent)
            // ...and if accessibility is on and WhatsApp really opened, press Send by itself.
            val h = AyraHands.instance
            // There are three outcomes. With no WhatsApp, the link opens elsewhere and no message
            // goes. With WhatsApp and accessibility, Send is tapped after 3.5 s. With WhatsApp but
            // no accessibility, the user taps Send.
            if (wa == null) {
                "Is phone par WhatsApp nahi mila — browser mein WhatsApp ka link khol diya. " +
                    "Message NAHI gaya; user ko sach batao."
            } else if (h != null) {
                // The Send tap waits 3.5 s for the chat to load. It tries both apps' send view ids
                // first, then the Send labels.
                main.postDelayed({
                    h.clickFirstOf(
                        listOf("com.whatsapp:id/send", "com.whatsapp.w4b:id/send"),
                        listOf("Send", "بھیجیں", "भेजें")
                    )
                }, 3500)
                "WhatsApp khol kar ${c.name} ko message likh diya, Send khud daba rahi hoon. $NOT_SURE_SENT"
            } else {
                "WhatsApp mein message likh diya; Phone control on nahi, is liye Send aap dabayein."
            }
        }
        // This result has no ok field. The declarations tell the model to speak say and then call
        // confirm_action with action_id after the user agrees.
        return JSONObject().put("needs_confirmation", true).put("action_id", id)
            .put("say", "${c.name} ko WhatsApp par yeh bhejun: \"$text\"? Haan ya na.")
    }

    /**
     * Same two-step pattern as WhatsApp: resolve one contact, park the call under a token, and
     * return a question for the user.
     */
    private fun prepareCall(to: String): JSONObject {
        val (c, bad) = oneContact(to); c ?: return bad!!
        val id = UUID.randomUUID().toString().take(8)
        PENDING_AT[id] = System.currentTimeMillis()
        pendingActions[id] = "Call ${c.name}" to {
            // The permission is checked when the call is confirmed, not when it is prepared.
            val hasPerm = ctx.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
            // With CALL_PHONE, ACTION_CALL dials at once. Without it, ACTION_DIAL only fills in
            // the dialer. Uri.encode keeps + and # from being read as URI syntax.
            start(Intent(if (hasPerm) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(c.number))))
            if (hasPerm) "${c.name} ko call laga di." else "Dialer khol diya, call ka button aap dabayein."
        }
        // say includes the full number as well as the name, so the user hears which entry will be
        // dialled.
        return JSONObject().put("needs_confirmation", true).put("action_id", id)
            .put("say", "${c.name} (${c.number}) ko call lagaun? Haan ya na.")
    }

    /**
     * Runs a parked action. It first purges expired tokens, then removes the requested one from
     * the map, so each action can run at most once.
     */
    private fun confirm(id: String): JSONObject {
        val now = System.currentTimeMillis()
        // Every entry whose age fails Rules.pendingFresh goes in one pass. removeIf drops the
        // timestamp, and the predicate also deletes the matching action from the other map.
        PENDING_AT.entries.removeIf { (k, at) ->
            val stale = !Rules.pendingFresh(now - at)
            if (stale) pendingActions.remove(k)
            stale
        }
        // Prefer the token; if it's unknown but exactly one action is pending, recover that one.
        val pending = pendingActions.remove(id)
            ?: (if (pendingActions.size == 1) pendingActions.remove(pendingActions.keys.first()) else null)
            ?: return err("Koi tayyar kaam nahi mila. Dobara kahein.")
        // The action runs on the caller's thread and its text becomes the result. An exception
        // inside it reaches the catch in run.
        return ok(pending.second())
    }

    /** True if a package is really installed — the gate for pinning an intent to it. */
    private fun isInstalled(pkg: String): Boolean = try {
        // getPackageInfo throws when the package manager does not know the package, and that
        // becomes false.
        ctx.packageManager.getPackageInfo(pkg, 0); true
    } catch (_: Exception) { false }

    /**
     * Hands the alarm to the clock app with EXTRA_SKIP_UI, which asks it to set the alarm without
     * showing its screen. Hour and minute are passed through unchecked, and a blank label becomes
     * Ayra.
     */
    private fun setAlarm(h: Int, m: Int, label: String): String {
        start(
            Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, h)
                .putExtra(AlarmClock.EXTRA_MINUTES, m)
                .putExtra(AlarmClock.EXTRA_MESSAGE, label.ifBlank { "Ayra" })
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
        )
        // %02d pads both parts, so hour 7 and minute 5 give 07:05.
        return "Alarm laga diya: %02d:%02d".format(h, m)
    }

    /**
     * Same hand-off for a countdown. EXTRA_LENGTH is in seconds, and the reply echoes the seconds
     * unchanged.
     */
    private fun setTimer(seconds: Int, label: String): String {
        start(
            Intent(AlarmClock.ACTION_SET_TIMER)
                .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
                .putExtra(AlarmClock.EXTRA_MESSAGE, label.ifBlank { "Ayra" })
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
        )
        return "Timer laga diya: $seconds second."
    }

    /**
     * Two separate controls: Ayra's voice, which is an output stream plus a software gain saved in
     * Prefs, and the media stream. A pct of -1 (which run passes when no number was given) or any
     * value outside 0-100 falls through to the up and down words.
     */
    private fun setVolume(change: String, pct: Int, what: String): String {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // up and down are matched against small word lists after trimming and lower-casing. A word
        // in neither list leads to the message asking which way.
        val up = change.lowercase().trim() in setOf("up", "zyada", "tez", "barhao", "increase", "louder", "+")
        val down = change.lowercase().trim() in setOf("down", "kam", "dheema", "ghatao", "decrease", "lower", "-")

        // Ayra's own voice: her output stream plus a separate gain kept in Prefs.
        val aliases = setOf("ayra", "ayaan", "self", "apni", "tumhari")
        // The what word is matched against the alias set. Anything else, including blank, controls
        // the media stream.
        if (what.lowercase().trim() in aliases) {
            // The gain is read and written through a fresh Prefs(ctx), and the output stream is
            // whatever LiveSession.outStream picks for those prefs.
            val prefs = Prefs(ctx)
            val streamId = LiveSession.outStream(prefs)
            val ceiling = am.getStreamMaxVolume(streamId)
            var gain = prefs.ayraGain
            var level = am.getStreamVolume(streamId)
            // Worked with a ceiling of 15, where a step is max(1, round(2.25)) = 2. Up at gain 0.5
            // gives gain 0.75 and leaves the level alone. Up at gain 1 and level 9 gives level 11.
            // Down at level 9, which is above round(4.5) = 5, with full gain gives level 7. At
            // level 5, down lowers the gain to 0.8, then 0.6 and 0.4, and it stops at 0.3.
            when {
                // a number sets the stream level directly and resets the gain
                pct in 0..100 -> {
                    // Percent 50 with a ceiling of 15 gives level round(7.5) = 8 and resets the
                    // gain to 1.
                    level = Math.round(ceiling * pct / 100f)
                    gain = 1f
                }
                // louder: raise the gain to full first, then the stream
                up && gain < 0.99f -> gain = kotlin.math.min(1f, gain + 0.25f)
                up -> level = kotlin.math.min(ceiling, level + Math.max(1, Math.round(ceiling * 0.15f)))
                // quieter: lower the stream while it's above 30% and the gain is full...
                down && level > Math.round(ceiling * 0.3f) && gain >= 0.99f ->
                    level = Math.max(1, level - Math.max(1, Math.round(ceiling * 0.15f)))
                // ...otherwise lower the gain, never below 0.3
                down -> gain = Math.max(0.3f, gain - 0.2f)
                else -> return "Batao kam karni hai ya zyada (change = up / down)."
            }
            // The gain is saved and applied to live playback before the stream is set, so it stays
            // changed even if the stream change below is refused.
            prefs.ayraGain = gain
            // apply to live playback right away
            LiveSession.applyGain(gain)
            try {
                // FLAG_SHOW_UI shows the system volume bar.
                am.setStreamVolume(streamId, level, AudioManager.FLAG_SHOW_UI)
            } catch (_: SecurityException) {
                return "Phone ne awaaz badalne nahi di (Do Not Disturb on ho sakta hai)."
            }
            // percent of the actual output: stream level times gain
            val pct = Math.round(am.getStreamVolume(streamId) * 100f / ceiling * gain)
            // The already-full message appears only on an up request that ends at 100%.
            return if (up && pct >= 100) "Meri awaaz pehle hi poori hai (100%)."
            else "Meri awaaz ab taqreeban $pct% hai."
        }

        // Media = what's PLAYING (YouTube, Spotify, videos). The ringer is a different stream.
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // before is read first so the reply can show the change from one percentage to the other.
        val before = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Some phones have fixed volume: say so and point at the volume buttons.
        if (am.isVolumeFixed) {
            return "Is phone par app awaaz nahi badal sakti — volume button se karein."
        }
        // One step is 15% of the stream's range, at least 1. A range of 15 gives 2, and a range of
        // 25 gives round(3.75) = 4.
        val step = Math.max(1, Math.round(max * 0.15f))
        val target = when {
            // Percent 40 on a range of 15 gives round(6.0) = 6. Up and down are clamped to 0..max.
            pct in 0..100 -> Math.round(max * pct / 100f)
            up -> minOf(max, before + step)
            down -> maxOf(0, before - step)
            else -> return "Batao kam karni hai ya zyada (change = up / down), ya kitne percent."
        }
        try {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, target, AudioManager.FLAG_SHOW_UI)
        } catch (_: SecurityException) {
            return "Phone ne awaaz badalne nahi di (Do Not Disturb on ho sakta hai)."
        }
        // after is read back from the system rather than taken from target, so the reply matches
        // the level the system actually applied.
        val after = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val pctNow = Math.round(after * 100f / max)
        // An unchanged level is explained by direction: already at the top for up, already at the
        // bottom for down, and plainly unchanged otherwise.
        return when {
            after == before && up -> "Awaaz pehle hi poori hai ($pctNow%)."
            after == before && down -> "Awaaz pehle hi sab se kam hai ($pctNow%)."
            after == before -> "Awaaz badli nahi (abhi $pctNow%)."
            else -> "Gaane / phone ki awaaz ${Math.round(before * 100f / max)}% se $pctNow% kar di."
        }
    }

    /**
     * Uses the first camera id the system lists, whichever way that camera faces. setTorchMode
     * throws when that camera has no flash unit, and run turns the exception into an error.
     */
    private fun torch(on: Boolean): String {
        val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // A phone with no camera at all gets a plain message instead of an exception.
        val id = cm.cameraIdList.firstOrNull() ?: return "Torch nahi mili."
        cm.setTorchMode(id, on)
        return if (on) "Torch on." else "Torch off."
    }

    // Phone-clock truth, fed to the model on demand so it can never "guess" the time.
    private fun nowText(): String {
        // Formats the device clock in the default time zone with English day and month names. The
        // output is a 12-hour time with AM/PM, then the weekday, day, month name and year, then
        // the zone id.
        val now = Date()
        val zone = TimeZone.getDefault()
        val tod = SimpleDateFormat("h:mm a", Locale.ENGLISH).format(now)
        val day = SimpleDateFormat("EEEE, d MMMM yyyy", Locale.ENGLISH).format(now)
        return "Abhi $tod, $day (${zone.id})."
    }

    // One place that knows the phone's live state — so Ayra can notice charging / a dead battery /
    // a dropped network etc. without the user telling her.
    private fun phoneStatus(): String {
        // Starts from the nowText and battery texts, then appends each further section inside its
        // own try, so a failing service drops only its own sentence.
        val sb = StringBuilder(nowText()).append(' ').append(battery())
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network the capabilities are null, which is reported as internet off.
            // Wi-Fi is tested before cellular, so a network reporting both reads as Wi-Fi.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            sb.append(
                when {
                    caps == null -> " Internet: band."
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> " Internet: Wi-Fi."
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> " Internet: mobile data."
                    else -> " Internet: chal raha hai."
                }
            )
        } catch (_: Exception) {
        }
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            sb.append(
                when (am.ringerMode) {
                    AudioManager.RINGER_MODE_SILENT -> " Ghanti: silent."
                    AudioManager.RINGER_MODE_VIBRATE -> " Ghanti: vibrate."
                    else -> " Ghanti: normal."
                }
            )
            // The maximum is kept at 1 or more so the division cannot be by zero. Integer division
            // truncates, so 7 of 15 gives 46%.
            val mx = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            sb.append(" Media awaaz ${am.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / mx}%.")
        } catch (_: Exception) {
        }
        try {
            // Free space on the data partition in decimal gigabytes, truncated, so 2,900,000,000
            // bytes reads as 2 GB.
            val st = android.os.StatFs(android.os.Environment.getDataDirectory().path)
            val freeGb = st.availableBytes / 1_000_000_000L
            sb.append(" Khali jagah $freeGb GB.")
        } catch (_: Exception) {
        }
        // What Ayra recently did, taken from the chat log.
        val actions = memory.recentChat(200)
            .filter { it.first == "kaam" }.takeLast(12)
        // Recent actions are the last 12 chat entries tagged kaam among the latest 200, each cut
        // to 90 characters and joined with semicolons.
        if (actions.isNotEmpty()) {
            sb.append(" Haal mein kiye kaam: ").append(actions.joinToString("; ") { it.second.take(90) })
        }
        return sb.toString()
    }

    /**
     * BATTERY_PROPERTY_CAPACITY is the charge as a whole percent, and isCharging tells whether the
     * battery is currently charging.
     */
    private fun battery(): String {
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val charging = bm.isCharging
        return "Battery $pct%" + if (charging) " (charge ho rahi hai)." else "."
    }

    private fun openWebsite(q: String): String {
        val term = q.trim()
        // The whole term must match, so a single space makes it a search: 'news today' is
        // searched, while a bare dotted name is opened.
        val url = if (Regex("^(https?://)?[\\w-]+(\\.[\\w-]+)+(/\\S*)?$").matches(term)) {
            if (term.startsWith("http")) term else "https://$term"
        } else {
            "https://www.google.com/search?q=" + Uri.encode(term)
        }
        start(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        return "Khol diya."
    }

    /**
     * The lint warning is silenced because both location permissions are checked at run time just
     * below.
     */
    @android.annotation.SuppressLint("MissingPermission")
    private fun location(): String {
        val fine = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Either the fine or the coarse permission is enough.
        if (!fine && !coarse) return "Location ki ijazat nahi. User se kahein: Ayra app kholein aur Location 'Allow' karein."
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // isLocationEnabled needs API 28. On older versions this check is skipped, and a
        // switched-off location simply yields no fix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !lm.isLocationEnabled) {
            return "Phone ki Location (GPS) band hai — user upar se Location on kare."
        }
        var loc: Location? = null
        // On API 30 and later a fresh fix is requested, and this thread waits up to 12 s for it.
        // The callback runs on the main executor, so a call made from the main thread would sit
        // out the full wait without ever receiving it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val latch = java.util.concurrent.CountDownLatch(1)
            // Network is instant; GPS is accurate. Ask the best provider that's actually on.
            val provider = if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
            try {
                // The callback may deliver a null fix. It releases the latch either way, and a
                // request that throws releases it too.
                lm.getCurrentLocation(provider, null, ctx.mainExecutor) { l ->
                    loc = l; latch.countDown()
                }
            } catch (_: Exception) {
                latch.countDown()
            }
            // Whether the wait ended by callback or by timeout, loc alone decides what happens
            // next.
            latch.await(12, TimeUnit.SECONDS)
        }
        // Below API 30 this is the only path, since no fresh fix was requested there.
        if (loc == null) {
            // Fallback for older phones / a cached fix: freshest last-known across providers.
            loc = lm.getProviders(true).mapNotNull { p ->
                try {
                    lm.getLastKnownLocation(p)
                } catch (_: Exception) {
                    null
                }
            }.maxByOrNull { it.time }
        }
        val got = loc ?: return "Abhi location nahi mili — thori der baad phir (ya khuli jagah par)."
        // Reverse-geocode to a human address when possible. Geocoder needs network; on some phones
        // it throws, so fall back to just coordinates — the map link still works.
        var pata: String? = null
        try {
            // The synchronous Geocoder call returns its result directly. All address lines of the
            // first result are joined with commas.
            @Suppress("DEPRECATION")
            val addrs = android.location.Geocoder(ctx).getFromLocation(got.latitude, got.longitude, 1)
            addrs?.firstOrNull()?.let { a ->
                pata = (0..a.maxAddressLineIndex).joinToString(", ") { a.getAddressLine(it) }
            }
        } catch (_: Exception) {
        }
        // Locale.US fixes the decimal point, so a device locale that writes decimal commas cannot
        // break the coordinate pair or the map link. Five decimals is roughly metre precision.
        val coords = "%.5f,%.5f".format(java.util.Locale.US, got.latitude, got.longitude)
        val addr = if (!pata.isNullOrBlank()) "Pata: $pata. " else ""
        // Accuracy is Location.accuracy in metres, truncated to an int.
        return "${addr}Lat/Lng: $coords (taqreeban ${got.accuracy.toInt()} meter tak sahi). " +
            "Map: https://maps.google.com/?q=$coords"
    }

    /**
     * navigate=true sends a google.navigation URI pinned to the Maps app. Otherwise a geo:0,0?q=
     * URI lets any map app search for the place. The place is URL-encoded once and reused for the
     * browser fallback.
     */
    private fun maps(place: String, go: Boolean): String {
        val q = Uri.encode(place.trim())
        val intent = if (go) {
            Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$q")).setPackage("com.google.android.apps.maps")
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=$q"))
        }
        // The pinned navigation intent resolves only when Maps is installed. Without it,
        // navigation falls back to the browser search page, which shows the place but starts no
        // route.
        if (canOpen(intent)) {
            start(intent)
            return if (go) "Maps mein '$place' ka raasta shuru." else "Maps mein '$place' khol diya."
        }
        // No maps app: open the same place in the browser instead.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query=$q")))
        return "Maps khol diya."
    }

    /**
     * Parses 'yyyy-MM-dd HH:mm' in the device's default time zone and returns null on any failure.
     * SimpleDateFormat is lenient by default, so minute 75 rolls into the next hour instead of
     * failing.
     */
    private fun parseWhen(dt: String): Long? = try {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(dt.trim())?.time
    } catch (_: Exception) {
        null
    }

    private fun remindMe(text: String, minutes: Double, dt: String): String {
        if (text.isBlank()) return "Kya yaad dilana hai?"
        // minutes wins when it is above zero. run passes -1 when it is missing, so 0 or an absent
        // value moves on to datetime.
        val at = when {
            // 1.5 minutes gives 90,000 ms from now.
            minutes > 0 -> System.currentTimeMillis() + (minutes * 60000).toLong()
            dt.isNotBlank() -> parseWhen(dt) ?: return "Waqt samajh nahi aaya — 'YYYY-MM-DD HH:MM' do."
            else -> return "Kab yaad dilana hai?"
        }
        // Times up to 30 s in the past are still accepted, so a datetime for the current minute is
        // not refused as past.
        if (at < System.currentTimeMillis() - 30000) return "Ye waqt guzar chuka hai — aage ka waqt batayein."
        // The text that Reminders.add returns is shown unchanged inside the confirmation.
        return "Yaad-dihani lag gayi: ${Reminders.add(ctx, at, text)} — \"$text\"."
    }

    /**
     * Opens the calendar app's insert screen prefilled. Nothing is saved until the user saves it
     * there.
     */
    private fun calendarEvent(title: String, dt: String, minutes: Int, place: String): String {
        val begin = parseWhen(dt) ?: return "Waqt samajh nahi aaya — 'YYYY-MM-DD HH:MM' do."
        // The end time is begin plus minutes, with minutes at least 5. So minutes 3 still gives a
        // 300,000 ms event, and 60 gives 3,600,000.
        val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, begin + minutes.coerceAtLeast(5) * 60000L)
        // An empty place adds no location extra.
        if (place.isNotBlank()) intent.putExtra(CalendarContract.Events.EVENT_LOCATION, place)
        if (!canOpen(intent)) {
            // Some tablets/ROMs ship no calendar app — don't say "done" to nothing.
            return "Is phone par calendar app nahi mili. Chahein to remind_me se yaad-dihani laga doon."
        }
        start(intent)
        // Reminders.pretty formats the start time for the reply.
        return "Calendar mein '$title' (${Reminders.pretty(begin)}) bhar diya — user Save daba de."
    }

    /**
     * The address goes into a mailto: URI sent with ACTION_SENDTO, which limits the candidates to
     * email apps. Subject and body travel as extras.
     */
    private fun email(to: String, subject: String, body: String): String {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to.trim())))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
        if (!canOpen(intent)) return "Email ki koi app nahi mili."
        start(intent)
        return "Email tayyar kar ke khol diya — Send user khud dabaye."
    }

    private fun copyText(text: String): String {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // Written on the main thread; a refused write is ignored.
        main.post {
            // The clip label is Ayra, and the clip text is what will be pasted.
            try {
                cm.setPrimaryClip(android.content.ClipData.newPlainText("Ayra", text))
            } catch (_: Exception) {
            }
        }
        // Returned before the posted write runs, so the reply cannot reflect a refused write.
        return "Copy kar diya — ab kahin bhi paste kar sakte hain."
    }

    /**
     * Maps a loose page word to a settings action by substring. The first match wins.
     */
    private fun openSettings(page: String): String {
        // Keeps only a-z and underscore, so 'Wi-Fi' becomes wifi and 'mobile data' becomes
        // mobiledata.
        val key = page.lowercase().replace(Regex("[^a-z_]"), "")
        // The order decides overlaps. mobile_data hits the data branch, wifi_hotspot hits wifi
        // before hotspot, and ringtone reaches sound through ring. A word that matches nothing
        // opens the main settings page.
        val action = when {
            // On API 29 and later, internet, volume and Wi-Fi open the system's floating panels.
            // Older versions get the full settings pages.
            key.contains("internet") -> if (Build.VERSION.SDK_INT >= 29) Settings.Panel.ACTION_INTERNET_CONNECTIVITY else Settings.ACTION_WIRELESS_SETTINGS
            key.contains("volume") -> if (Build.VERSION.SDK_INT >= 29) Settings.Panel.ACTION_VOLUME else Settings.ACTION_SOUND_SETTINGS
            key.contains("wifi") -> if (Build.VERSION.SDK_INT >= 29) Settings.Panel.ACTION_WIFI else Settings.ACTION_WIFI_SETTINGS
            key.contains("bluetooth") -> Settings.ACTION_BLUETOOTH_SETTINGS
            // Tether settings are addressed by their raw action string.
            key.contains("hotspot") || key.contains("tether") -> "android.settings.TETHER_SETTINGS"
            // Mobile data opens the data roaming settings page.
            key.contains("data") || key.contains("mobile") -> Settings.ACTION_DATA_ROAMING_SETTINGS
            key.contains("display") || key.contains("bright") -> Settings.ACTION_DISPLAY_SETTINGS
            key.contains("sound") || key.contains("ring") -> Settings.ACTION_SOUND_SETTINGS
            key.contains("battery") -> Settings.ACTION_BATTERY_SAVER_SETTINGS
            key.contains("location") || key.contains("gps") -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
            key.contains("notification") -> "android.settings.NOTIFICATION_SETTINGS"
            key.contains("storage") -> Settings.ACTION_INTERNAL_STORAGE_SETTINGS
            key.contains("date") || key.contains("time") -> Settings.ACTION_DATE_SETTINGS
            key.contains("lang") -> Settings.ACTION_LOCALE_SETTINGS
            key.contains("access") -> Settings.ACTION_ACCESSIBILITY_SETTINGS
            key.contains("app") -> Settings.ACTION_APPLICATION_SETTINGS
            else -> Settings.ACTION_SETTINGS
        }
        val intent = Intent(action)
        // An action that no activity resolves falls back to the main settings page.
        if (!canOpen(intent)) {
            start(Intent(Settings.ACTION_SETTINGS))
            return "Ye khaas setting is phone par seedhi nahi khulti — Settings khol di."
        }
        start(intent)
        // page is echoed as the model gave it, not as the normalised key.
        return "Setting khol di ($page). Android 10+ par Wi-Fi / Bluetooth khud on-off nahi hote — user switch dabaye, ya tap se dabao."
    }

    private fun ringer(mode: String): String {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Any word other than the silent or vibrate words, including blank, means normal.
        val m = when (mode.lowercase().trim()) {
            "silent", "chup" -> AudioManager.RINGER_MODE_SILENT
            "vibrate", "vibration" -> AudioManager.RINGER_MODE_VIBRATE
            else -> AudioManager.RINGER_MODE_NORMAL
        }
        try {
            am.ringerMode = m
        } catch (_: SecurityException) {
            // Going SILENT means zero ringer volume → needs the Do Not Disturb permission (Android).
            start(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
            return "Silent ke liye Android 'Do not disturb' ki ijazat maangta hai — setting khol di, user Ayra ko allow kare (ya vibrate kar dein)."
        }
        return when (m) {
            AudioManager.RINGER_MODE_SILENT -> "Phone silent kar diya."
            AudioManager.RINGER_MODE_VIBRATE -> "Phone vibrate par kar diya."
            else -> "Ghanti normal kar di."
        }
    }

    /**
     * Lists launcher labels, with duplicates removed and names sorted before filtering.
     */
    private fun listApps(filter: String): String {
        val pm = ctx.packageManager
        val names = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
        ).map { it.loadLabel(pm).toString() }.distinct().sorted()
        // A blank filter keeps every name. Otherwise the match is a case-insensitive substring.
        val matched = names.filter { filter.isBlank() || it.contains(filter, ignoreCase = true) }
        if (matched.isEmpty()) return "Is naam ki koi app nahi."
        // The count covers all matches, but at most 150 names are listed.
        return "${matched.size} apps: " + matched.take(150).joinToString(", ")
    }

    /**
     * SMS follows the WhatsApp flow: blank text is refused, one contact is resolved, and the
     * action is parked under a token.
     */
    private fun prepareSms(to: String, text: String): JSONObject {
        if (text.isBlank()) return err("Message khali hai.")
        val (c, bad) = oneContact(to); c ?: return bad!!
        val id = UUID.randomUUID().toString().take(8)
        PENDING_AT[id] = System.currentTimeMillis()
        pendingActions[id] = "SMS ${c.name} ko: $text" to {
            // smsto: with the encoded number opens the default messaging app's compose screen. The
            // body travels in the sms_body extra.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(c.number)))
                .putExtra("sms_body", text)
            start(intent)
            // Accessibility is read at confirm time. The Send tap waits 3 s and tries two known
            // send view ids before the labels.
            val h = AyraHands.instance
            if (h != null) {
                // Default messaging app needs a second of load time before its Send button exists.
                main.postDelayed({
                    h.clickFirstOf(
                        listOf(
                            "com.google.android.apps.messaging:id/send_message_button_icon",
                            "com.samsung.android.messaging:id/send_button1"
                        ),
                        listOf("Send", "Send SMS", "SMS", "بھیجیں", "भेजें")
                    )
                }, 3000)
                "SMS app khol kar ${c.name} ko message likh diya, Send khud daba rahi hoon. $NOT_SURE_SENT"
            } else {
                "SMS likh diya; Phone control on nahi, is liye Send aap dabayein."
            }
        }
        return JSONObject().put("needs_confirmation", true).put("action_id", id)
            .put("say", "${c.name} ko SMS bhejun: \"$text\"? Haan ya na.")
    }

    /**
     * Searches YouTube's results and plays the best match DIRECTLY. [choice] picks another item
     * from the last list ("ye nahi, doosra").
     */
    private fun playYoutube(q: String, choice: Int): String {
        // A blank query just opens the YouTube site.
        if (q.isBlank()) {
            start(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com")))
            return "YouTube khol diya."
        }
        // The stored list is reused only for a choice request on the same query, ignoring case.
        // Any other call searches again, and a failing search yields an empty list.
        val cached = choice > 0 && YouTube.lastQuery.equals(q, true) && YouTube.last.isNotEmpty()
        val list = if (cached) YouTube.last else try {
            YouTube.search(q)
        } catch (_: Exception) {
            emptyList()
        }
        // choice 2 picks list[1], and choice 0 lets YouTube.best pick. A choice past the end of
        // the list, or an empty list, gives null.
        val pick = if (choice >= 1) list.getOrNull(choice - 1) else YouTube.best(q, list)
        // With no pick, the search itself is opened and the model is told to find and tap a result
        // on screen. The first 120 characters of YouTube.lastError go into the reply.
        if (pick == null) {
            // Couldn't read the results — fall back to opening the search itself so the user isn't left with nothing.
            val intent = Intent(Intent.ACTION_SEARCH).setPackage("com.google.android.youtube").putExtra("query", q)
            // The in-app search intent is used when the YouTube app resolves it. Otherwise the web
            // results page opens.
            start(if (canOpen(intent)) intent else
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" + Uri.encode(q))))
            return ("YouTube ke nataij parh nahi saki (${YouTube.lastError.take(120)}), is liye sirf '$q' ki search khol di — " +
                "ab read_screen se pehla video dhoondh kar tap karo.")
        }
        // vnd.youtube:<id> pinned to the YouTube app opens the video directly. If no activity
        // resolves it, the watch page URL is opened instead.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:${pick.id}")).setPackage("com.google.android.youtube").let {
            if (canOpen(it)) it else Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=${pick.id}"))
        })
        // Wait briefly for sound; if none starts, play is sent once.
        val audible = waitForSound()
        // other picks, so the user can ask for a different one
        val options = list.filter { it.id != pick.id }.take(3)
            .map { "${list.indexOf(it) + 1}) ${it.title.take(70)} — ${it.channel}" }
        // Other options are up to three list items besides the pick, each numbered by its 1-based
        // place in the list so the model can pass that number back as choice. With the pick at
        // place 1, they read 2), 3) and 4).
        return "${if (audible) "Chal raha hai" else "YouTube mein laga diya, load ho raha hai (ad ho to pehle woh aayega)"}: " +
            "«${pick.title}» — ${pick.channel}${if (pick.length.isNotEmpty()) " (${pick.length})" else ""}." +
            (if (options.isNotEmpty()) " Doosre options: ${options.joinToString("; ")}." else "") +
            " User ko asal naam ek chhote jumle mein batao; ghalat ho to choice number se badlo. " +
            "Us ke baad CHUP — gaane ke dauran mic mein aane wale bol / music user ki baat nahi; " +
            "jab tak user saaf tum se baat na kare, kuch mat bolo."
    }

    private fun dbg(msg: String) {}

    /** Waits up to ~1.5 s for other audio; if none starts, sends play once. Returns whether sound started. */
    private fun waitForSound(): Boolean {
        // Three polls 500 ms apart. Each poll can also wait up to 3 s for Ayra's speech to end, so
        // the loop can take about 10.5 s in the worst case.
        repeat(3) {
            Thread.sleep(500)
            if (musicPlaying()) return true
        }
        // Silence after the polls sends a single play key. The function still returns false, so
        // the reply describes the video as loading.
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY)
        return false
    }

    /** Whether other audio is playing, after waiting up to 3 s for Ayra's own speech to end. */
    private fun musicPlaying(): Boolean {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The wait is bounded at 3 s from the call.
        val deadline = System.currentTimeMillis() + 3_000
        // Polls every 100 ms while LiveSession.selfSpeaking() is true, so the check is taken once
        // Ayra's speech has ended, or at the deadline regardless.
        while (System.currentTimeMillis() < deadline && LiveSession.selfSpeaking()) {
            Thread.sleep(100)
        }
        // isMusicActive reports whether any music-stream playback is active on the device.
        return am.isMusicActive
    }

    private fun mediaKey(code: Int) {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A down event and an up event make one full key press, dispatched through AudioManager to
        // the current media receiver.
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        am.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Play / pause / next / previous / stop for whatever is playing, sent as media keys.
     * Pause and stop are checked afterwards and escalated in [stopHard] while sound continues.
     */
    private fun media(action: String): String {
        // Action words and their aliases map to media key codes. An unknown word returns a message
        // listing the valid ones, and no key is sent.
        val code = when (action.lowercase().trim()) {
            "pause", "roko", "band" -> KeyEvent.KEYCODE_MEDIA_PAUSE
            "play", "chalao", "resume" -> KeyEvent.KEYCODE_MEDIA_PLAY
            "next", "agla" -> KeyEvent.KEYCODE_MEDIA_NEXT
            "previous", "prev", "pichhla" -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
            "stop" -> KeyEvent.KEYCODE_MEDIA_STOP
            else -> return "Ye media action nahi pata: $action (pause / play / next / previous / stop)"
        }
        // playingBefore is read before the key and playingAfter 700 ms after it. Both checks can
        // also wait for Ayra's speech to end.
        val playingBefore = musicPlaying()
        mediaKey(code)
        Thread.sleep(700)
        val playingAfter = musicPlaying()
        // Pause and stop go to stopHard with the after state, play reports whether sound started,
        // and next and previous fall through to the generic reply.
        when (code) {
            KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP -> return stopHard(playingAfter)
            KeyEvent.KEYCODE_MEDIA_PLAY -> return if (playingAfter) "Phir chala diya." else "Play bheja magar awaaz shuru nahi hui."
        }
        // For next and previous, sound before or after counts as done. Silence both times means
        // nothing was playing.
        return when {
            playingAfter || playingBefore -> "Ho gaya."
            else -> "Bhej diya (abhi kuch chal nahi raha tha)."
        }
    }

    /**
     * Stops playback step by step, listening after each step whether sound is still playing.
     * Each gesture is safe to repeat.
     */
    private fun stopHard(nowPlaying: Boolean): String {
        // An escalation ladder with a listen after each step: settle for 2 s (only when already
        // silent), pause again, send the stop key, tap YouTube's pause button through
        // accessibility, then take audio focus. The first silence ends it. If sound was still
        // playing after the first key, the 2 s settle is skipped and the second pause goes at
        // once.
        if (!nowPlaying && !stillPlaying(2000)) return "Rok diya."
        dbg("STOP step2 pause again")
        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE)
        if (!stillPlaying(1200)) return "Rok diya."
        dbg("STOP step3 media stop")
        mediaKey(KeyEvent.KEYCODE_MEDIA_STOP)
        if (!stillPlaying(1200)) return "Rok diya."
        // This step runs only with accessibility on. Its listen happens only if the tap hit
        // something, and a miss moves on to audio focus.
        AyraHands.instance?.let { h ->
            dbg("STOP step4 tap pause button")
            if (h.clickFirstOf(
                    listOf("com.google.android.youtube:id/player_control_play_pause_replay_button"),
                    listOf("Pause video", "Pause", "روکیں", "रोकें")
                ) && !stillPlaying(1200)) return "Rok diya."
        }
        dbg("STOP step5 audio focus")
        // Focus counts only when it is granted. In the worst case the ladder sleeps 2 + 1.2 + 1.2
        // + 1.2 + 1.5 = 7.1 s, plus any wait for Ayra's speech in each check.
        if (grabFocus() && !stillPlaying(1500)) return "Rok diya."
        return "Rokne ke 4 tareeqe aazmaye magar awaaz abhi bhi chal rahi hai — user se kaho " +
            "screen par Pause daba dein."
    }

    /**
     * Sleeps first so the player has time to react, then checks for sound.
     */
    private fun stillPlaying(ms: Long): Boolean {
        Thread.sleep(ms)
        return musicPlaying()
    }

    /**
     * Take the system's audio focus briefly — most media players pause when they lose it.
     * Released on its own after 4 seconds.
     */
    private fun grabFocus(): Boolean = try {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // AUDIOFOCUS_GAIN with media and music attributes asks for lasting focus. The listener
        // ignores focus changes because nothing plays here.
        val req = android.media.AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build()
            )
            .setOnAudioFocusChangeListener {}
            .build()
        // A granted request makes other players lose focus. How they react is up to them, which is
        // why stopHard listens afterwards.
        val ok = am.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        main.postDelayed({ try { am.abandonAudioFocusRequest(req) } catch (_: Exception) {} }, 4000)
        ok
    } catch (_: Exception) {
        false
    }

    /**
     * "YouTube band karo": stop whatever's PLAYING first, then go to Home.
     */
    private fun closeApp(): String {
        // Pauses first and allows 400 ms. A stop key is sent only if sound continues. The app
        // process itself is not ended.
        if (musicPlaying()) { mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE); Thread.sleep(400) }
        if (musicPlaying()) mediaKey(KeyEvent.KEYCODE_MEDIA_STOP)
        // Without accessibility, only the sound is stopped and the app stays on screen.
        val h = AyraHands.instance ?: return "Awaaz rok di. App hatane ke liye Phone control on karna hoga."
        // Going home leaves the app in recents rather than closing it.
        h.global("home")
        return "Band kar diya — awaaz rok di aur Home par aa gayi."
    }
}
