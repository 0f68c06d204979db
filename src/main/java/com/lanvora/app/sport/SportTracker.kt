package com.lanvora.app.sport

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.lanvora.app.MainActivity
import com.lanvora.app.R
import com.lanvora.app.data.api.models.EpgProgram
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSourceFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.net.URLEncoder

/**
 * SportTracker — scansiona periodicamente gli EPG short dei canali live
 * e notifica l'utente 5 secondi PRIMA dell'inizio di ogni evento sportivo
 * (Serie A, F1, MotoGP, UFC, ecc.).
 *
 * "Premi OK" sulla notifica → apre il player sul canale corrispondente.
 *
 * Disattivazione: la scansione periodica si interrompe quando la pref viene spenta.
 */
object SportTracker {

    private const val CHANNEL_ID = "sport_tracker"
    private const val CHANNEL_NAME = "Sport Tracker"

    /**
     * SupervisorJob keeps a failing notification coroutine from cancelling the scan runner.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Eventi già pianificati (streamId|startTs) → non rinnotificare. */
    private val scheduled = mutableSetOf<String>()

    /** Keyword che identificano eventi sportivi nei titoli EPG. */
    private val SPORT_KEYWORDS = listOf(
        // Calcio Italia
        "derby", "serie a", "serie b",
        // Calcio internazionale
        "premier league", "la liga", "bundesliga", "ligue 1",
        "champions league", "europa league", "conference league",
        "coppa italia", "coppa uefa", "coppa europa",
        "coppa del mondo", "supercoppa",
        "qualificazioni mondiali", "qualificazioni europei",
        "mondiali calcio", "europei calcio", "nations league",
        // Motorsport
        "formula 1", "motogp", "moto gp", "gp di ",
        // Tennis
        "tennis atp", "tennis wta", "roland garros",
        "wimbledon", "us open tennis", "australian open", "atp finals",
        // Basket
        "nba", "eurolega basket", "basket serie",
        // Altri
        "volley champions", "giro d'italia", "tour de france",
        "vuelta", "ufc ", "wrestling wwe", "boxe ring"
    )

    /** Keyword che escludono un titolo anche se contiene una keyword sportiva. */
    private val NON_SPORT_EXCLUDE = listOf(
        "film", "movie", "documentario", "documentary",
        "talk show", "intervista", "special", "speciale",
        "news", "tg", "telegiornale", "fiction", "serie tv",
        "episode", "puntata", "cartone", "cartoon", "anime"
    )

    /** The exclusions as whole words, so "tg" does not exclude "Stuttgart"; compiled once. */
    private val NON_SPORT_WORDS = Regex(NON_SPORT_EXCLUDE.joinToString("|", "\\b(", ")\\b") { Regex.escape(it) })

    private var runnerJob: Job? = null

    /** Avvia il tracker: la scansione gira solo mentre la pref `sportTrackerFlow` è ON. */
    fun startIfEnabled(context: Context) {
        // Cancelling the previous runner stops repeated calls from starting parallel scan loops.
        runnerJob?.cancel()
        ensureChannel(context)
        runnerJob = scope.launch {
            // collectLatest cancels the running scan loop whenever the pref changes, so switching
            // it off stops scanning. distinctUntilChanged keeps a repeated identical value from
            // restarting the loop.
            UserPrefs.get(context).sportTrackerFlow.distinctUntilChanged().collectLatest { on ->
                if (on) {
                    while (true) {
                        runCatching { scanAndSchedule(context) }
                        kotlinx.coroutines.delay(5 * 60_000)  // re-scan ogni 5 min
                    }
                } else {
                    // Switched off: notifications still waiting (the scope's other children) are
                    // dropped, and scheduled anew by the scans once it is on again.
                    scope.coroutineContext[Job]?.children?.filter { it !== runnerJob }?.forEach { it.cancel() }
                    scheduled.clear()
                }
            }
        }
    }

    private suspend fun scanAndSchedule(context: Context) {
        val prefs = UserPrefs.get(context)
        // Without credentials this round is skipped and retried on the next loop.
        val creds = prefs.credentialsFlow.first() ?: return
        val source = ChannelsSourceFactory.create(creds)

        // Scansiona la categoria attualmente selezionata o tutte
        val categoryId = prefs.lastCategoryFlow.first().takeIf { it != "__all__" }
        val channels = source.getChannels(categoryId).getOrElse { emptyList() }

        val nowSec = System.currentTimeMillis() / 1000L
        val windowEnd = nowSec + 30 * 60  // prossimi 30 min

        // Only the first 60 channels are scanned, with one 4-entry EPG request each.
        for (ch in channels.take(60)) {
            val events = source.getShortEpg(ch.streamId, 4).getOrElse { emptyList() }
            for (ev in events) {
                // Solo eventi nei prossimi 30 minuti
                if (ev.startTime < nowSec + 1 || ev.startTime > windowEnd) continue
                if (!isSport(ev.title)) continue
                // Rescans run every 5 minutes over a 30-minute window, so one event is seen up to
                // six times. This key makes sure it is scheduled only once.
                val key = "${ch.streamId}|${ev.startTime}"
                if (key in scheduled) continue
                scheduled += key
                scheduleNotification(context, ch.streamId, ch.name, ev)
            }
        }
    }

    private fun scheduleNotification(
        context: Context,
        streamId: Int,
        channelName: String,
        prog: EpgProgram
    ) {
        scope.launch {
            val nowMs = System.currentTimeMillis()
            val startMs = prog.startTime * 1000L
            // For startTime 2000 the warning fires at 1,995,000 ms. If that moment has already
            // passed, the notification is shown at once.
            val warningMs = startMs - 5_000L   // notifica 5 secondi prima
            val delay = warningMs - nowMs

            if (delay > 0) kotlinx.coroutines.delay(delay)
            showNotification(context, streamId, channelName, prog)
        }
    }

    @Suppress("DEPRECATION")
    private fun showNotification(
        context: Context,
        streamId: Int,
        channelName: String,
        prog: EpgProgram
    ) {
        // Intent che apre direttamente il player su questo canale
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The channel name is URL-encoded so spaces and slashes stay inside a single path
            // segment.
            data = Uri.parse("lanvora://player/live/$streamId/mp4/${
                URLEncoder.encode(channelName, "UTF-8")
            }")
        }
        // Using streamId as the request code gives one PendingIntent per channel.
        // FLAG_UPDATE_CURRENT refreshes the existing intent for that channel.
        val pi = PendingIntent.getActivity(
            context, streamId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("⚽ ${prog.title} sta iniziando")
            .setContentText("$channelName · Premi OK per guardare")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setTimeoutAfter(60_000)   // si rimuove da sola dopo 1 minuto
            .build()

        try {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The notification id is also streamId, so a newer event on the same channel replaces
            // the earlier notification.
            mgr.notify(streamId, notif)
        } catch (_: Throwable) {
            // Errori nell'invio della notifica: ignorati silenziosamente.
        }
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26. Below that, importance comes from
        // setPriority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only if it is missing, so existing user settings on it are kept.
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Notifica 5s prima dell'inizio di eventi sportivi"
                }
            )
        }
    }

    private fun isSport(title: String): Boolean {
        val low = title.lowercase()
        // Se contiene un'esclusione, non è sport
        if (NON_SPORT_WORDS.containsMatchIn(low)) return false
        return SPORT_KEYWORDS.any { low.contains(it) }
    }
}
