/*
 * Robolectric tests of the app's wiring: the launcher activity gets the graph's shared instances,
 * a download worker writes what a local HTTP server serves and fails when input or the served path
 * is missing, and two exception types print as expected.
 */
package gizz.tapes

import android.content.Intent
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.charleskorn.kaml.YamlException
import com.sun.net.httpserver.HttpServer
import dev.zacsweers.metrox.android.MetroAppComponentFactory
import gizz.tapes.storage.DownloadWorker
import it.zaldetra.snakeyaml.engine.kmp.exceptions.ReaderException
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test fun launcherOpensMainActivityFromTheGraphAndUnmappedComponentsAreReflective() {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    // assertSame shows the activity was built with the graph's own instances rather than fresh
    // objects.
    assertSame(graph.library, activity.viewModel)
    assertSame(graph.playbackHelper, activity.homePresenter)
    assertEquals("Gizz Tapes", activity.findViewById<TextView>(R.id.title).text)
    // An activity class with no entry of its own still comes back, as a plain Activity.
    val factory = MetroAppComponentFactory()
    val plain = factory.instantiateActivityCompat(javaClass.classLoader!!, "android.app.Activity", Intent())
    assertEquals(android.app.Activity::class.java, plain.javaClass)
  }

  @Test fun downloadWorkerStoresTheServedBytesAndFailsWithoutInput() {
    // The values cycle through 0 to 250, so a dropped or reordered chunk changes the content and
    // the byte comparison catches it.
    val bytes = ByteArray(70_000) { (it % 251).toByte() }
    // Port 0 lets the system pick a free port, read back through server.address.port.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/tape") {
      it.sendResponseHeaders(200, bytes.size.toLong())
      it.responseBody.use { body -> body.write(bytes) }
    }
    server.start()
    try {
      // The parent folders do not exist yet, so a success also shows the worker creates them.
      val file = File(app.filesDir, "new/folder/tape.mp3")
      val url = "http://127.0.0.1:${server.address.port}/tape"
      val work = WorkManager.getInstance(app)
      fun run(vararg input: Pair<String, String>): WorkInfo.State {
        val request = OneTimeWorkRequest.Builder(DownloadWorker::class.java).setInputData(workDataOf(*input)).build()
        work.enqueue(request)
        // The work finishes later, so waitFor idles the main looper between polls until the state
        // is finished.
        waitFor("work") { work.getWorkInfoById(request.id).get()!!.state.isFinished }
        return work.getWorkInfoById(request.id).get()!!.state
      }
      assertEquals(WorkInfo.State.SUCCEEDED, run("url" to url, "destination" to file.path))
      assertTrue(bytes.contentEquals(file.readBytes()))
      // Without url, and then without destination, the work ends FAILED rather than being retried,
      // which would leave it unfinished.
      assertEquals(WorkInfo.State.FAILED, run("destination" to file.path))
      assertEquals(WorkInfo.State.FAILED, run("url" to url))
      // The path becomes /missing, which no context handles, so the server answers 404 and the
      // work fails.
      assertEquals(WorkInfo.State.FAILED, run("url" to url.replace("tape", "missing"), "destination" to file.path))
    } finally {
      // stop(0) closes at once without waiting for open exchanges, and runs even when an assertion
      // failed.
      server.stop(0)
    }
  }

  class BadYaml : YamlException()

  @Test fun readerExceptionReportsTheUnacceptableCodePoint() {
    assertEquals("unacceptable code point '\u0000' (0x0) null\nin \"null\", position 0", ReaderException().toString())
    assertEquals("BadYaml", BadYaml().toString())
  }
}
