/*
 * Runs a foreground microphone service that switches between two modes: a WakeEar listening for
 * the wake word, or a LiveSession conversation, with at most one of each held at a time. Callers
 * use the companion's start, startWake, endLive and stop. These set the shared volatile flags
 * running, stopAsked and pendingStart before onStartCommand sees the intent. Session callbacks are
 * posted to the main looper and checked against the current session, so late events are dropped. A
 * partial wake lock is held only while a session exists, and onDestroy tears everything down.
 */
package com.dravinix.ayra

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

// Foreground service hosting the live voice session and the wake-word listener.
class AyraService : Service() {

    private lateinit var prefs: Prefs
    private var session: LiveSession? = null
    private var ear: WakeEar? = null
    private var wake: PowerManager.WakeLock? = null
    private var dbgRx: BroadcastReceiver? = null
    private var idleBack = false      // opened via wake word → close when it dozes

    override fun onCreate() {
        super.onCreate()
        // Go foreground right away; a failure here is only logged.
        prefs = Prefs(this)
        // Published so companion calls such as endLive and stop can reach this instance; onDestroy
        // clears it only if it still points here.
        inst = this
        safeForeground(false)
    }

    /**
     * Returns false instead of throwing, so onStartCommand can stop the service when foreground
     * start is refused.
     */
    private fun safeForeground(liveNow: Boolean): Boolean = try {
        foreground(liveNow); true
    } catch (e: Exception) {
        android.util.Log.w("Ayra", "startForeground: $e"); false
    }

    /** Live ended (silence or button): go back to listening for the wake
     *  word when it is enabled and allowed by the plan, otherwise stop. */
    private fun doEndLive() {
        stopLive()
        if (prefs.wakeWord && Plan.full(prefs)) startWake() else stopSelf()
    }

    @SuppressLint("WakelockTimeout")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Cleared first, so from here on stop() posts stopSelf instead of deferring through
        // stopAsked.
        pendingStart = false
        // A stop requested while the start was still pending ends it here.
        if (!safeForeground(session != null) || stopAsked) {  // re-promise every time
            stopAsked = false
            stopSelf(); return START_NOT_STICKY
        }
        // A null intent, as on a sticky restart, or an unknown action falls through to starting a
        // live session without a greeting.
        when (intent?.action) {
            ACTION_WAKE -> {     // listen for the wake word
                if (!Plan.full(prefs)) { stopSelf(); return START_NOT_STICKY }
                foreground(session != null)
                // An ongoing live session takes priority; the ear is started later through
                // doEndLive.
                if (session == null) startWake()
                return START_STICKY
            }
            ACTION_STOP -> { stopSelf(); return START_NOT_STICKY }
            ACTION_END_LIVE -> {
                doEndLive()
                // Sticky only when the service may keep listening for the wake word after the
                // session ends.
                return if (prefs.wakeWord) START_STICKY else START_NOT_STICKY
            }
        }
        startLive(intent?.getBooleanExtra("greet", false) ?: false)
        return START_STICKY
    }

    private fun startLive(greet: Boolean, handoff: String? = null) {
        stopWake()
        foreground(true)
        // Already live: only the notification is refreshed, and greet, handoff and idleBack are
        // left unchanged.
        if (session != null) return
        // A handoff keeps the earlier idleBack, so a switched form still closes when idle if the
        // wake word opened the chain.
        if (handoff == null) idleBack = greet
        val live = LiveSession(applicationContext, prefs, Memory.get(this), greet, handoff)
        AyraService.live = live
        if (idleBack) live.onIdle = { main.post {
            // A stale callback must not stop a newer live session.
            if (session === live) doEndLive()
        } }
        // 'roop' — the session asks to hand over to the other form.
        live.onSwitch = { msg ->
            main.post {
                if (session === live) switchRoop(msg)
            }
        }
        // Both callbacks are assigned before start(), so the session has them from its first
        // event.
        live.start()
        session = live
        // stopLive always releases and nulls the lock, so each new session acquires its own. The
        // timeout of 60*60*1000 = 3,600,000 ms lets the lock lapse after an hour even if it is
        // never released.
        if (wake == null) {
            @Suppress("DEPRECATION")
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ayra:live")
                .apply { acquire(60 * 60 * 1000L) }   // 1h hard ceiling
        }
    }

    /** Switches to the other gender's form and starts a fresh session that
     *  is handed the caller's message. */
    private fun switchRoop(message: String) {
        // Read before the gender flip, so this is the name of the form that is handing over.
        val callerName = prefs.formName
        prefs.gender = if (prefs.female) "male" else "female"
        // formName now reflects the switched gender.
        val newName = prefs.formName
        // Falls back to "Aap" when no user name is stored.
        val userName = prefs.userName.ifBlank { "Aap" }
        // Evaluated after the flip, so the verb matches the new form's gender: female gives
        // "karogi".
        val verb = if (prefs.female) "karogi" else "karoge"
        val handoff = "(Andar ki hidayat — is ka zikr mat karo, awaaz mein mat dohrao.) Tum " +
                newName + " ho. Abhi " + callerName + " ne tumhein bulaya hai; ab " +
                userName + " se tum baat " + verb + ". $callerName ka paigham: «" +
                message.ifBlank { "$userName aap se baat karna chahte hain." } +
                "» Aate hi aik chhota, qudrati jumla bolo jaise saathi ki jagah khud aaye ho (har dafa alag) aur baat wahin se aage barhao. Agar " +
                callerName + " ne tum se kuch poochha ya kaha hai to apne andaaz mein jawab do; zaroorat ho to switch_character se " +
                callerName + " ko wapas bulao."
        // The old session must be stopped first, because startLive returns early while a session
        // exists.
        stopLive()
        Bus.roop()
        startLive(false, handoff)
    }

    private fun stopLive() {
        session?.stop(); session = null
        live = null
        try { wake?.release() } catch (_: Exception) {}
        wake = null
    }

    private fun startWake() {
        foreground(false)
        // Only one ear at a time; a repeated call just refreshes the notification.
        if (ear != null) return
        ear = WakeEar(applicationContext, prefs.female) {
            // Cleared before startLive, whose stopWake would otherwise call stop on the ear that
            // is delivering this callback.
            ear = null
            // greet is true here, so idleBack becomes true and the session returns to wake
            // listening when it goes idle.
            startLive(true)
        }.also { it.start() }
        Bus.set(Bus.State.WAKE, "'${prefs.formName}' kahein — main sun rahi hoon"
            .let { if (prefs.female) it else it.replace("rahi", "raha") })
    }

    private fun stopWake() { ear?.stop(); ear = null }

    private fun foreground(liveNow: Boolean) {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created once and reused by every later call.
        if (nm.getNotificationChannel(CH) == null)
            nm.createNotificationChannel(NotificationChannel(CH, "Ayra", NotificationManager.IMPORTANCE_LOW))
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct;
        // FLAG_UPDATE_CURRENT refreshes them on each call.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stopIt = PendingIntent.getService(this, 1,
            Intent(this, AyraService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The notification names the active form, with matching gender agreement.
        val name = prefs.formName
        val listeningVerb = if (prefs.female) "rahi" else "raha"
        val n = Notification.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_ayra)
            .setContentTitle(if (liveNow) "$name se baat ho rahi hai"
                             else "$name sun $listeningVerb hai")
            .setContentText(if (liveNow) "Bolte rahein — band karne ke liye 'Band karo'"
                            else "'$name' keh kar bulayein")
            .setContentIntent(open)
            .addAction(Notification.Action.Builder(null, "Band karo", stopIt).build())
            .setOngoing(true).build()
        // From API 30 the microphone service type is declared explicitly.
        if (Build.VERSION.SDK_INT >= 30) startForeground(NOTIF_ID, n,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(NOTIF_ID, n)
    }

    override fun onDestroy() {
        // Unregistering can throw if the receiver was never registered; that error is ignored.
        dbgRx?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
        AyraHands.instance?.bubble(false)
        // The identity check keeps a newer instance from being cleared.
        if (inst === this) inst = null
        stopWake(); stopLive()
        running = false
        // ERROR is left in place so the UI can still show it after the service ends.
        if (Bus.state != Bus.State.ERROR) Bus.set(Bus.State.OFF)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CH = "ayra_live"
        private const val NOTIF_ID = 7
        private const val ACTION_END_LIVE = "com.dravinix.ayra.END_LIVE"
        private const val ACTION_STOP = "com.dravinix.ayra.STOP"
        private const val ACTION_WAKE = "com.dravinix.ayra.WAKE"
        @Volatile private var inst: AyraService? = null
        @Volatile var live: LiveSession? = null
            private set
        @Volatile var running = false
            private set

        @Volatile private var stopAsked = false
        /**
         * True from send() until onStartCommand runs; while it is set, stop() only marks
         * stopAsked.
         */
        @Volatile private var pendingStart = false
        private val main = android.os.Handler(android.os.Looper.getMainLooper())

        /**
         * Returns without touching any flag when AppCheck.genuine is false.
         */
        private fun send(ctx: Context, i: Intent) {
            if (!com.dravinix.ayra.AppCheck.genuine(ctx)) return
            running = true
            stopAsked = false
            pendingStart = true
            ctx.startForegroundService(i)
        }
        fun start(ctx: Context, greet: Boolean = false) =
            send(ctx, Intent(ctx, AyraService::class.java).putExtra("greet", greet))
        /** Start listening for the wake word. */
        fun startWake(ctx: Context) =
            send(ctx, Intent(ctx, AyraService::class.java).setAction(ACTION_WAKE))
        /** The live session ended (silence / button). */
        fun endLive(ctx: Context) {
            // With no instance yet, this falls back to stop(), which also cancels a start that is
            // still pending.
            val s = inst ?: return stop(ctx)
            main.post { s.doEndLive() }
        }
        fun stop(ctx: Context) {
            running = false
            // A start still in flight is cancelled once onStartCommand runs.
            val local = inst
            if (pendingStart) { stopAsked = true; return }
            // Checked again on the main thread, so a start requested after this post is not
            // stopped by it.
            if (local != null) main.post { if (inst === local && !pendingStart) local.stopSelf() }
            else ctx.stopService(Intent(ctx, AyraService::class.java))
        }
    }
}
