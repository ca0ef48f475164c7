/*
 * Runs each Tools command by name with JSON arguments against Robolectric shadows and checks both
 * the text it returns and the side effect: the intent started, the setting changed, the alarm
 * armed or the row stored. run builds a fresh Tools over the shared Memory and a new Prefs for
 * every call, so state used across calls, such as a waiting action or the last YouTube list, is
 * not held in one Tools instance. started and noneStarted idle the main looper first so starts
 * posted there are counted. clean empties chat and facts before each test.
 */
package com.dravinix.ayra

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Locale
import kotlin.concurrent.thread
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowContentResolver
import stubs.serve

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mem = Memory.get(app)

    @Before fun clean() {
        // factRows gives each row's id as first, and each fact is deleted by that id.
        mem.clearChat(); mem.factRows().forEach { mem.deleteFact(it.first) }
    }

    /**
     * Its Prefs reads the same app storage as the Prefs objects made in the tests, which is how
     * ayraGain changes become visible below.
     */
    private fun run(name: String, args: String = "{}") = Tools(app, mem, Prefs(app)).run(name, JSONObject(args))
    /**
     * getString throws when the reply has no result key, so an error reply fails here instead of
     * returning text.
     */
    private fun result(name: String, args: String = "{}") = run(name, args).getString("result")
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * nextStartedActivity pops the oldest start not yet read, so successive calls check starts in
     * order.
     */
    private fun started(): Intent { idle(); return shadowOf(app).nextStartedActivity ?: error("nothing started") }
    private fun noneStarted() { idle(); assertNull(shadowOf(app).nextStartedActivity) }
    /**
     * Registers a handler for exactly this intent, so a tool that looks one up before starting
     * finds one.
     */
    private fun resolves(i: Intent) = shadowOf(app.packageManager).addResolveInfoForIntent(i,
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "some.app"; name = "some.app.Main" } })

    @Test fun openAppByLauncherLabelAndListApps() {
        val comp = ComponentName("com.example.notes", "com.example.notes.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(comp).nonLocalizedLabel = "Daily Notes"
        shadowOf(app.packageManager).addIntentFilterForActivity(comp,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // The label matches regardless of case; an unknown name gets a not-found reply.
        assertEquals("Daily Notes khol di.", result("open_app", """{"name":"daily notes"}"""))
        assertEquals(comp, started().component)
        assertEquals("'Zoom' naam ki app phone par nahi mili.", result("open_app", """{"name":"Zoom"}"""))
        // The filter matches regardless of case and the reply starts with the count.
        assertEquals("1 apps: Daily Notes", result("list_apps", """{"filter":"NOTES"}"""))
    }

    @Test fun messagesAndCallsWaitForConfirmation() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The provider ignores the selection and returns all three rows, so narrowing by name is
        // the tool's own work; MatrixCursor needs as many values per row as columns, so the tool's
        // projection must have exactly two.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p).apply {
                addRow(arrayOf("Ali Khan", "0300 1234567")); addRow(arrayOf("Ali Raza", "+92 321 7654321")); addRow(arrayOf("Sara", "0333-5550000"))
            }
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // An installed package with the WhatsApp id lets the message go there.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })

        val wa = run("whatsapp_message", """{"to":"ali khan","text":"Kal milte hain"}""")
        // A message first returns a question and an action id; nothing starts until
        // confirm_action.
        assertEquals("Ali Khan ko WhatsApp par yeh bhejun: \"Kal milte hain\"? Haan ya na.", wa.getString("say"))
        noneStarted()
        assertTrue(result("confirm_action", """{"action_id":"${wa.getString("action_id")}"}""").startsWith("WhatsApp mein message likh diya"))
        started().let {
            // The number loses its spaces and its leading 0 becomes 92, giving 923001234567; the
            // text is percent-encoded.
            assertEquals("https://wa.me/923001234567?text=Kal%20milte%20hain", it.dataString)
            assertEquals("com.whatsapp", it.`package`)
        }

        // an unknown id still confirms the only action waiting
        assertEquals("Sara (0333-5550000) ko call lagaun? Haan ya na.", run("call", """{"to":"Sara"}""").getString("say"))
        // With one action waiting, a wrong id still runs it; the dial intent keeps the number's
        // dashes.
        assertEquals("Dialer khol diya, call ka button aap dabayein.", result("confirm_action", """{"action_id":"galat"}"""))
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:0333-5550000", it.dataString) }

        val sms = run("send_sms", """{"to":"03001234567","text":"Salaam"}""")
        assertTrue(sms.getBoolean("needs_confirmation"))
        // A cancelled action is gone, so confirming its own id returns the error and starts
        // nothing.
        run("cancel_action", """{"action_id":"${sms.getString("action_id")}"}""")
        assertEquals("Koi tayyar kaam nahi mila. Dobara kahein.", run("confirm_action", """{"action_id":"${sms.getString("action_id")}"}""").getString("error"))
        noneStarted()
        // a cancel with a wrong id drops the only action waiting, so no later confirm runs it
        run("call", """{"to":"Sara"}""")
        run("cancel_action", """{"action_id":"galat"}""")
        assertEquals("Koi tayyar kaam nahi mila. Dobara kahein.", run("confirm_action", """{"action_id":"galat"}""").getString("error"))
        noneStarted()

        // Two contacts match, so the reply asks for a choice, each option masking the number to
        // its last four digits, 4567 and 4321.
        val two = run("call", """{"to":"Ali"}""")
        assertTrue(two.getBoolean("needs_choice"))
        assertEquals("[\"Ali Khan (…4567)\",\"Ali Raza (…4321)\"]", two.getJSONArray("options").toString())
        // Blank message text is refused with an error before any confirmation.
        assertEquals("Message khali hai.", run("whatsapp_message", """{"to":"Sara","text":" "}""").getString("error"))
    }

    @Test fun alarmAndTimerGoToTheClockApp() {
        // Hour and minute are zero-padded in the reply; the clock intent gets them as extras with
        // the message Ayra and EXTRA_SKIP_UI set.
        assertEquals("Alarm laga diya: 07:05", result("set_alarm", """{"hour":7,"minute":5}"""))
        started().let {
            assertEquals(AlarmClock.ACTION_SET_ALARM, it.action)
            assertEquals(7, it.getIntExtra(AlarmClock.EXTRA_HOUR, -1)); assertEquals(5, it.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
            assertEquals("Ayra", it.getStringExtra(AlarmClock.EXTRA_MESSAGE)); assertTrue(it.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false))
        }
        // Seconds and label reach the timer intent as EXTRA_LENGTH and EXTRA_MESSAGE.
        assertEquals("Timer laga diya: 90 second.", result("set_timer", """{"seconds":90,"label":"chai"}"""))
        started().let { assertEquals(90, it.getIntExtra(AlarmClock.EXTRA_LENGTH, -1)); assertEquals("chai", it.getStringExtra(AlarmClock.EXTRA_MESSAGE)) }
    }

    @Test fun volumeOfMediaAndOfAyrasOwnVoiceAndRinger() {
        val am = app.getSystemService(AudioManager::class.java)
        shadowOf(am).setStreamMaxVolume(15)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0)
        // Media volume 6 of 15 is 40%; up moves it to 8, which is 53%.
        assertEquals("Gaane / phone ki awaaz 40% se 53% kar di.", result("set_volume", """{"change":"up"}"""))
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_MUSIC))

        val prefs = Prefs(app).apply { hdVoice = false; ayraGain = 0.5f }
        // With hdVoice off, the reported level combines the voice-call stream with ayraGain.
        am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 9, 0)
        // below full gain, louder raises the gain first
        assertEquals("Meri awaaz ab taqreeban 45% hai.", result("set_volume", """{"change":"zyada","what":"ayra"}"""))
        // Louder raises gain from 0.5 to 0.75 and leaves the stream at 9; the reply is 9 of 15,
        // 60%, times 0.75, 45%.
        assertEquals(0.75f, prefs.ayraGain, 0.001f)
        assertEquals(9, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL))
        // 50% sets gain to 1 and the stream to 8, about half of 15, and 8 of 15 reads as 53%; the
        // what value matches regardless of case.
        assertEquals("Meri awaaz ab taqreeban 53% hai.", result("set_volume", """{"percent":50,"what":"Ayra"}"""))
        assertEquals(1f, prefs.ayraGain, 0.001f)
        assertEquals(8, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL))

        // Mode names match regardless of case.
        assertEquals("Phone vibrate par kar diya.", result("ringer_mode", """{"mode":"Vibrate"}"""))
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.ringerMode)
    }

    @Test fun torchUsesTheFirstCamera() {
        // With no camera the tool says so; after camera 0 is added the torch turns on for that id.
        assertEquals("Torch nahi mili.", result("torch", """{"on":true}"""))
        val cm = app.getSystemService(CameraManager::class.java)
        shadowOf(cm).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        assertEquals("Torch on.", result("torch", """{"on":true}"""))
        assertTrue(shadowOf(cm).getTorchMode("0"))
    }

    @Test fun batteryTimeAndPhoneStatus() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).apply {
            setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 76); setIsCharging(true)
        }
        // Capacity and the charging flag go into one sentence.
        assertEquals("Battery 76% (charge ho rahi hai).", result("battery_status"))
        // get_time gives a 12-hour time, weekday, day, month and year, then a bracketed extra.
        assertTrue(Regex("Abhi \\d{1,2}:\\d\\d [AP]M, \\w+day, \\d{1,2} \\w+ \\d{4} \\(.+\\)\\.").matches(result("get_time")))
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_SILENT
        // phone_status joins time, battery, internet, ringer and media volume, and ends with the
        // recent kaam chat line rather than the user's line.
        mem.addChat("kaam", "Alarm 7 baje"); mem.addChat("user", "shukriya")
        val s = result("phone_status")
        assertTrue(s, s.startsWith("Abhi ") && s.contains(" Battery 76% (charge ho rahi hai). Internet: "))
        assertTrue(s, s.contains(" Ghanti: silent. Media awaaz ") && s.endsWith(" Haal mein kiye kaam: Alarm 7 baje"))
    }

    @Test fun websiteMapsAndWebRead() {
        // A bare domain gets an https scheme; plain words become a Google search with spaces
        // encoded as %20.
        assertEquals("Khol diya.", result("open_website", """{"url_or_search":"dawn.com/news"}"""))
        assertEquals("https://dawn.com/news", started().dataString)
        result("open_website", """{"url_or_search":"aaj ki khabar"}""")
        assertEquals("https://www.google.com/search?q=aaj%20ki%20khabar", started().dataString)

        // Before any geo handler is registered the web maps search link opens; once one resolves,
        // a geo: query is used instead.
        assertEquals("Maps khol diya.", result("open_maps", """{"place":"Data Darbar","navigate":true}"""))
        assertEquals("https://www.google.com/maps/search/?api=1&query=Data%20Darbar", started().dataString)
        resolves(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=petrol%20pump")))
        assertEquals("Maps mein 'petrol pump' khol diya.", result("open_maps", """{"place":"petrol pump"}"""))
        assertEquals("geo:0,0?q=petrol%20pump", started().dataString)

        // Web.read is tested in WebTest; its text comes back wrapped as a result
        assertEquals("Kya dhoondhna / parhna hai?", result("read_web", """{"query":""}"""))
    }

    @Test fun locationAsksPermissionThenGivesCoordinatesAndMapLink() {
        // Without location permission the reply asks for it before any lookup.
        assertTrue(result("get_location").startsWith("Location ki ijazat nahi."))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location("gps").apply { latitude = 31.5204; longitude = 74.3587; accuracy = 12.7f; time = 1 })
        // a fresh Geocoder's shadow holds no address, so only coordinates
        val out = offMain { result("get_location") }
        // Coordinates print with five decimals and the 12.7 m accuracy as 12, so the accuracy is
        // cut, not rounded.
        assertEquals("Lat/Lng: 31.52040,74.35870 (taqreeban 12 meter tak sahi). " +
            "Map: https://maps.google.com/?q=31.52040,74.35870", out)
    }

    /** Runs [block] on another thread, as the live session does, while the main looper keeps turning. */
    private fun <T> offMain(block: () -> T): T {
        var out: T? = null
        val t = thread { out = block() }
        // The tool may wait on work posted to the main looper, so the looper is turned every 10 ms
        // until the thread ends; if block throws, out stays null and the !! fails the test.
        while (t.isAlive) { idle(); Thread.sleep(10) }
        return out!!
    }

    @Test fun youtubePlaysTheBestMatchThenAnotherChoice() {
        // Builds one videoRenderer entry with id, title, channel and length as the page's JSON
        // holds them.
        fun vid(id: String, title: String, ch: String, len: String) =
            """{"videoRenderer":{"videoId":"$id","title":{"runs":[{"text":"$title"}]},"ownerText":{"runs":[{"text":"$ch"}]},"lengthText":{"simpleText":"$len"}}}"""
        // The page embeds ytInitialData in a script; its three entries are numbered 1 to 3 in the
        // reply.
        val server = serve { MockResponse().setBody("<html><script>var ytInitialData = {\"contents\":[" +
            vid("AAAAAAAAAA1", "Tera Hone Laga Hoon (Lyrics)", "Fan", "5:01") + "," +
            vid("BBBBBBBBBB2", "Tera Hone Laga Hoon Official Video", "Atif Aslam", "4:37") + "," +
            vid("CCCCCCCCCC3", "Tera Hone Laga Hoon 1 hour", "Loops", "1:00:00") + "]};</script></html>") }
        try {
            val am = app.getSystemService(AudioManager::class.java)
            shadowOf(am).setIsMusicActive(true)
            val q = """"query":"Tera Hone Laga Hoon Atif Aslam""""
            // The entry whose channel is named in the query is played, and the others are offered
            // with their list numbers.
            assertTrue(result("play_youtube", "{$q}").startsWith("Chal raha hai: «Tera Hone Laga Hoon Official Video» — Atif Aslam (4:37). " +
                "Doosre options: 1) Tera Hone Laga Hoon (Lyrics) — Fan; 3) Tera Hone Laga Hoon 1 hour — Loops."))
            assertEquals("https://www.youtube.com/watch?v=BBBBBBBBBB2", started().dataString)
            // The search asks for English results in region PK with the query percent-encoded.
            assertEquals("/results?hl=en&gl=PK&search_query=Tera%20Hone%20Laga%20Hoon%20Atif%20Aslam", server.takeRequest().path)

            // "teesra wala": the same list, no new search
            shadowOf(am).setIsMusicActive(false)
            // choice 3 reuses the stored list, so the request count stays 1; with music reported
            // inactive the reply says it is loading and a PLAY media key is sent.
            assertTrue(result("play_youtube", "{$q,\"choice\":3}").startsWith("YouTube mein laga diya, load ho raha hai"))
            assertEquals("https://www.youtube.com/watch?v=CCCCCCCCCC3", started().dataString)
            assertEquals(1, server.requestCount)
            assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, shadowOf(am).dispatchedMediaKeyEvents.last().keyCode)
        } finally {
            server.shutdown()
        }
    }

    @Test fun mediaControlSendsKeys() {
        val am = app.getSystemService(AudioManager::class.java)
        // A known action sends key down then key up for the matching media key; an unknown one is
        // named back in the reply.
        assertEquals("Rok diya.", result("media_control", """{"action":"roko"}"""))
        assertEquals(listOf(KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.ACTION_UP to KeyEvent.KEYCODE_MEDIA_PAUSE),
            shadowOf(am).dispatchedMediaKeyEvents.map { it.action to it.keyCode })
        assertTrue(result("media_control", """{"action":"udao"}""").startsWith("Ye media action nahi pata: udao"))
    }

    @Test fun cameraAndGallery() {
        // selfie asks the camera intent for facing 1.
        assertTrue(result("take_photo", """{"selfie":true}""").startsWith("Camera khol diya."))
        started().let {
            assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, it.action)
            assertEquals(1, it.getIntExtra("android.intent.extras.CAMERA_FACING", 0))
        }
        assertEquals("Tasveerein khol di.", result("open_gallery"))
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("image/*", it.type) }
    }

    @Test fun lookCameraHandsThePhotoToTheWaitingTool() {
        // inTool is set for this test only and reset in finally so other tests see its default.
        LookWait.inTool = true
        try {
            var out: JSONObject? = null
            // look_camera blocks until a photo arrives, so it runs on its own thread while the
            // test turns the main looper until LookActivity is started.
            val t = thread { out = run("look_camera", """{"question":"ye kya hai","front":true}""") }
            var look: Intent? = null
            while (look == null) { Thread.sleep(10); idle(); look = shadowOf(app).nextStartedActivity }
            val act = Robolectric.buildActivity(LookActivity::class.java, look).create().get()
            // LookActivity starts the camera for a result, asking for the front camera and giving
            // an output uri.
            val cam = shadowOf(act).nextStartedActivityForResult.intent
            assertTrue(cam.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false))
            val photo = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // The JPEG bytes are served at that uri before RESULT_OK is delivered, so the activity
            // reads a real photo.
            shadowOf(app.contentResolver).registerInputStreamSupplier(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!) { ByteArrayInputStream(photo.toByteArray()) }
            shadowOf(act).receiveResult(cam, Activity.RESULT_OK, Intent())
            // join waits at most 5 s; if the tool is still blocked, out is null and the next line
            // fails.
            t.join(5000)
            assertTrue(out!!.getString("result").startsWith("Tasveer aa gayi"))
            // takeReady hands over the photo and the question; afterwards latch and jpeg are
            // cleared.
            val ready = LookWait.takeReady()!!
            assertEquals("ye kya hai", ready.second)
            assertTrue(ready.first.isNotEmpty())
            assertNull(LookWait.latch); assertNull(LookWait.jpeg)
        } finally {
            LookWait.inTool = false
        }
    }

    @Test fun lookCameraWithNoCameraAppReleasesTheToolAndDropsTheEntry() {
        var out: JSONObject? = null
        val t = thread { out = run("look_camera", """{"question":"ye kya hai"}""") }
        var look: Intent? = null
        while (look == null) { Thread.sleep(10); idle(); look = shadowOf(app).nextStartedActivity }
        // checkActivities makes a start with no resolving activity throw, as on a phone without a
        // camera app.
        shadowOf(app).checkActivities(true)
        Robolectric.buildActivity(LookActivity::class.java, look).create()
        t.join(5000)
        // The tool is released with a no-photo reply, and exactly one content uri, the photo's
        // entry, is deleted.
        assertTrue(out!!.getString("result").startsWith("User ne tasveer nahi li"))
        assertEquals(1, shadowOf(app.contentResolver).deletedUris.size)
    }

    @Test fun settingsPageOrMainSettings() {
        // The Wi-Fi panel resolves, so it opens; bluetooth has no handler and falls back to the
        // main settings page.
        resolves(Intent(Settings.Panel.ACTION_WIFI))
        assertTrue(result("open_settings", """{"page":"Wi-Fi"}""").startsWith("Setting khol di (Wi-Fi)."))
        assertEquals(Settings.Panel.ACTION_WIFI, started().action)
        assertTrue(result("open_settings", """{"page":"bluetooth"}""").startsWith("Ye khaas setting is phone par seedhi nahi khulti"))
        assertEquals(Settings.ACTION_SETTINGS, started().action)
    }

    @Test fun remindersAndNotes() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Alarms already scheduled are counted so the checks look only at the change.
        val care = alarms.scheduledAlarms.size
        assertTrue(result("remind_me", """{"text":"dawai","minutes_from_now":20}""").let { it.startsWith("Yaad-dihani lag gayi: ") && it.endsWith(" — \"dawai\".") })
        assertEquals(care + 1, alarms.scheduledAlarms.size)
        // A datetime in the past is refused and adds nothing, so list_reminders shows only dawai.
        assertEquals("Ye waqt guzar chuka hai — aage ka waqt batayein.", result("remind_me", """{"text":"chai","datetime":"2020-01-01 10:00"}"""))
        assertTrue(result("list_reminders").let { it.startsWith("• ") && it.endsWith(": dawai") && !it.contains("chai") })
        // Cancelling matches regardless of case and also removes the alarm, back to the starting
        // count.
        assertEquals("1 yaad-dihani hata di.", result("cancel_reminder", """{"about":"DAWAI"}"""))
        assertEquals("Koi yaad-dihani lagi hui nahi.", result("list_reminders"))
        assertEquals(care, alarms.scheduledAlarms.size)

        // The note is stored trimmed; read_notes filters regardless of case and prefixes each note
        // with a bracketed age.
        assertEquals("Note likh liya.", result("add_note", """{"text":" gas ka bill 3200 "}"""))
        result("add_note", """{"text":"doodh lana"}""")
        assertTrue(result("read_notes", """{"filter":"Bill"}""").let { it.matches(Regex("• \\(\\d+ \\w+\\) gas ka bill 3200")) })
        // Only the matching note is deleted, leaving the other.
        assertEquals("1 note mita diye.", result("delete_note", """{"about":"bill"}"""))
        assertTrue(result("read_notes").endsWith(") doodh lana"))
    }

    @Test fun calendarEmailClipboardAndShare() {
        // Without a calendar handler the tool says so; with one, the begin time is the given
        // datetime in local time.
        assertTrue(result("add_calendar_event", """{"title":"Meeting","datetime":"2030-03-04 15:30"}""").startsWith("Is phone par calendar app nahi mili."))
        resolves(Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI))
        assertTrue(result("add_calendar_event", """{"title":"Meeting","datetime":"2030-03-04 15:30","minutes":3,"place":"Office"}""").startsWith("Calendar mein 'Meeting' ("))
        started().let {
            val begin = it.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)
            assertEquals(java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2030-03-04 15:30")!!.time, begin)
            // minutes is 3, yet the end is 5 minutes after begin, so this short event is
            // lengthened to 5.
            assertEquals(begin + 5 * 60000, it.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
            assertEquals("Office", it.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        }

        resolves(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("ali@x.com"))))
        // The mail goes through a mailto handler with subject and body as extras, and the user
        // presses Send.
        assertEquals("Email tayyar kar ke khol diya — Send user khud dabaye.", result("write_email", """{"to":"ali@x.com","subject":"Report","body":"Kal bhej dunga"}"""))
        started().let {
            assertEquals("ali@x.com", it.data!!.schemeSpecificPart); assertEquals("Report", it.getStringExtra(Intent.EXTRA_SUBJECT))
            assertEquals("Kal bhej dunga", it.getStringExtra(Intent.EXTRA_TEXT))
        }

        // idle runs queued work before the clip is read back.
        result("copy_text", """{"text":"03001234567"}"""); idle()
        assertEquals("03001234567", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        // The text is wrapped in a chooser, as EXTRA_TEXT of the inner send intent.
        assertEquals("Share ka menu khol diya.", result("share_text", """{"text":"dekho ye link"}"""))
        started().let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            assertEquals("dekho ye link", it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test fun rememberForgetAndSearchPast() {
        // Remembering the same fact twice still leaves one fact.
        repeat(2) { assertEquals("Yaad kar liya.", result("remember", """{"fact":"Beti ka naam Zara hai"}""")) }
        mem.addChat("user", "Zara ka school kal se")
        // search_past lists the fact, then the chat line with its age in hours, one per line.
        assertEquals("yaad: Beti ka naam Zara hai\nuser (0h pehle): Zara ka school kal se", result("search_past", """{"query":"zara"}"""))
        assertEquals("1 baat(ein) bhool gayi.", result("forget", """{"about":"ZARA"}"""))
        // After forget and clearChat nothing matches.
        mem.clearChat()
        assertEquals("Kuch nahi mila.", result("search_past", """{"query":"zara"}"""))
    }

    /**
     * stop_listening replies at once but ends the session only after the main clock moves on;
     * within 2.5 s live is null and the service has stopped itself.
     */
    @Test fun stopListeningEndsTheLiveSession() {
        Prefs(app).geminiKey = "k"; fakeMic()
        val model = FakeModel()
        val svc = Robolectric.buildService(AyraService::class.java, Intent(app, AyraService::class.java)).create().startCommand(0, 1)
        assertNotNull(AyraService.live)
        assertEquals("Theek hai.", result("stop_listening"))
        idle()
        assertNotNull(AyraService.live)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertNull(AyraService.live)
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
        svc.destroy(); model.server.shutdown()
    }

    @Test fun unknownToolIsAnError() {
        // An unknown name gives ok false and an error naming the tool.
        val r = run("fly")
        assertFalse(r.getBoolean("ok"))
        assertEquals("Ye tool nahi pata: fly", r.getString("error"))
    }
}
