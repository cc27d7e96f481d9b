/*
 * One test starts the app under Robolectric and, chosen by the start system property, drives a
 * single path and prints what it left behind instead of asserting it. Each branch reads its inputs
 * from further system properties and, where work finishes later, waits with waitFor or a fixed
 * pause before printing. It reaches the app's parts through the same graph the application builds,
 * so the printed state is the app's own.
 */
package gizz.tapes

import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import gizz.tapes.storage.DownloadWorker
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import unnamed.MediaSession.ControllerInfo

/**
 * The app's start: Robolectric creates the application from the manifest; -Dstart chooses what
 * happens then: main (the launcher), lastfm, button, download or service.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  private val app = RuntimeEnvironment.getApplication()

  @Test fun start() {
    // graph casts the application to GizzTapesApplication, so this line shows whether that cast
    // can hold.
    println("application: ${app.javaClass.name}")
    // A value that matches no branch does nothing more, and the test passes.
    when (System.getProperty("start", "main")) {
      "main" -> {
        // The same launcher path as AppTest, printing the title instead of asserting it.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("MainActivity shows: ${activity.findViewById<TextView>(R.id.title).text}")
      }
      "lastfm" -> {
        // A missing lastfm property puts null, which removes the preference, so completeToken
        // falls back to its default URL and to an empty key or secret.
        app.getSharedPreferences("settings", MODE_PRIVATE).edit()
          .putString("lastfm_url", System.getProperty("lastfm.url"))
          .putString("lastfm_api_key", System.getProperty("lastfm.key"))
          .putString("lastfm_api_secret", System.getProperty("lastfm.secret")).apply()
        val manager = graph.lastFmManager
        // Without -Dtoken, pendingToken stays null and the wait below is skipped.
        manager.pendingToken = System.getProperty("token")
        Robolectric.buildActivity(LastFmCallbackActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("gizztapes://lastfm"))).setup()
        if (manager.pendingToken != null) waitFor("Last.fm") { manager.pendingToken == null || manager.error != null }
        val session = app.getSharedPreferences("lastfm", MODE_PRIVATE)
        println("session: user=${session.getString("user_name", null)} key=${session.getString("session_key", null)}")
        println("error: ${manager.error?.message}; pending token: ${manager.pendingToken}")
        // Safe calls, since the callback may have started no activity.
        println("opened: ${shadowOf(app).nextStartedActivity?.component?.className}")
      }
      "button" -> {
        ShadowLooper.idleMainLooper()
        // The broadcast is limited to this package so only the app's receiver gets it.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.packageName)
          .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
        ShadowLooper.idleMainLooper()
        println("started service: ${shadowOf(app).nextStartedService?.component?.className}")
      }
      "download" -> {
        // Only properties that are set become input, so leaving out url or destination drives the
        // worker's failure path.
        val input = listOf("url", "destination").mapNotNull { key -> System.getProperty(key)?.let { key to it } }
        val request = OneTimeWorkRequest.Builder(DownloadWorker::class.java).setInputData(workDataOf(*input.toTypedArray())).build()
        val work = WorkManager.getInstance(app)
        work.enqueue(request)
        waitFor("the download") { work.getWorkInfoById(request.id).get()!!.state.isFinished }
        println("download: ${work.getWorkInfoById(request.id).get()!!.state}")
        // length gives 0 when the file does not exist, as after a failed download.
        System.getProperty("destination")?.let { println("$it: ${File(it).length()} bytes") }
      }
      "service" -> {
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        val session = controller.get().onGetSession(ControllerInfo())!!
        // A fixed 1.5 s pause gives the restore time, as nothing here polls for it.
        Thread.sleep(1500)
        ShadowLooper.idleMainLooper()
        println("session ${session.impl.id.ifEmpty { "(default id)" }}: player with ${session.player.L0()} items, state ${session.player.f()}")
        // The released flag is read after destroy, to show whether the session was let go.
        controller.destroy()
        println("destroyed: session released=${session.impl.released}")
      }
    }
  }
}
