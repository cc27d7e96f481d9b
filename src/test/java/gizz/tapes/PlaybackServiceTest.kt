/*
 * Robolectric tests of PlaybackService with three small files in the downloads folder: restoring
 * the saved queue on create and releasing the session on destroy, resolving items and answering
 * resumption in the session callbacks, stopping on task removal, and starting from a media button.
 */
package gizz.tapes

import android.content.Intent
import android.view.KeyEvent
import java.io.File
import java.util.concurrent.ExecutionException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import unnamed.MediaItem
import unnamed.MediaSession
import unnamed.MediaSession.ControllerInfo

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val folder = File(app.filesDir, "downloads").apply { mkdirs() }
  /**
   * Each file holds its own name as text; the list keeps full paths, which are the media ids
   * Library and toQueueItem work with.
   */
  private val tapes = listOf("a.mp3", "b.mp3", "c.mp3").map { File(folder, it).apply { writeText(it) }.path }
  private var controller: ServiceController<PlaybackService>? = null

  private fun create(): PlaybackService = Robolectric.buildService(PlaybackService::class.java).also { controller = it }.create().get()

  @After fun destroy() {
    controller?.destroy()
  }

  @Test fun createRestoresTheSavedQueueAndDestroyReleasesTheSession() {
    graph.appPlaybackState.save(tapes.map { MediaItem(it) }, 1, 5_000)
    // With a.mp3 gone the restored queue is b, c and the saved index 1 becomes 0, so playback
    // stays on b.mp3 at 5,000 ms.
    File(tapes[0]).delete()
    val service = create()
    val session = service.onGetSession(ControllerInfo())!!
    // A live session is found in MediaSession.sessions under its id until it is released.
    assertSame(session, MediaSession.sessions[session.impl.id])
    assertTrue(graph.library.isInitialized)
    val player = session.player
    // The queue appears later, so the test polls until the player's L0 is above zero.
    waitFor("the restored queue") { player.L0() > 0 }
    assertEquals(tapes.drop(1), player.items.map { it.mediaId })
    assertEquals(0, player.index)
    assertEquals(5_000, player.positionMs)
    // Clearing controller after destroying here keeps the @After hook from destroying the service
    // a second time.
    controller!!.destroy()
    controller = null
    assertTrue(session.impl.released)
    assertFalse(MediaSession.sessions.containsKey(session.impl.id))
  }

  @Test fun callbacksResolveItemsAndAnswerTheSavedQueue() {
    val service = create()
    val session = service.onGetSession(ControllerInfo())!!
    // An item that has only a media id comes back with the file's URI.
    val added = service.onAddMediaItems(session, ControllerInfo(), mutableListOf(MediaItem(tapes[0]))).get() as List<*>
    assertEquals(File(tapes[0]).toURI().toString(), (added.single() as MediaItem).uri)
    // One unknown id fails the whole future, so get throws ExecutionException.
    assertFailsWith { service.onAddMediaItems(session, ControllerInfo(), mutableListOf(MediaItem(tapes[0]), MediaItem("gone"))).get() }
    // The library fills in the background, so lookups may fail until tapes[2] is known.
    waitFor("the library") { runCatching { service.onGetItem(session, ControllerInfo(), tapes[2]).get() }.isSuccess }
    assertFailsWith { service.onGetItem(session, ControllerInfo(), "unknown").get() }
    // Saving after the service started shows resumption reads the saved state at call time.
    graph.appPlaybackState.save(listOf(MediaItem(tapes[2])), 0, 42)
    val resumption = service.onPlaybackResumption(session, ControllerInfo())
    waitFor("the resumption") { resumption.isDone }
    assertEquals(Triple(listOf(MediaItem(tapes[2])), 0, 42L), resumption.get())
  }

  @Test fun taskRemovedStopsTheServiceOnlyWhenNotPlaying() {
    graph.appPlaybackState.save(listOf(MediaItem(tapes[0])), 0, 0)
    val service = create()
    val player = service.onGetSession(ControllerInfo())!!.player
    waitFor("the restored queue") { player.L0() > 0 }
    player.playWhenReady = true
    service.onTaskRemoved(null)
    // A fixed pause, since there is no event to wait for when the service is meant to keep
    // running.
    Thread.sleep(300)
    assertFalse(shadowOf(service).isStoppedBySelf)
    player.playWhenReady = false
    service.onTaskRemoved(null)
    // With playback paused, the same call ends in stopSelf.
    waitFor("stopSelf") { shadowOf(service).isStoppedBySelf }
  }

  @Test fun mediaButtonStartsThePlaybackService() {
    ShadowLooper.idleMainLooper()
    app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.packageName)
      .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)))
    ShadowLooper.idleMainLooper()
    // Receivers run on the main looper, so the second idle delivers the broadcast before the
    // started service is read.
    assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
  }

  private fun assertFailsWith(block: () -> Unit) {
    // Futures wrap the callbacks' failures, so get throws ExecutionException; any other exception,
    // or none, fails the assertion.
    assertTrue(runCatching(block).exceptionOrNull() is ExecutionException)
  }
}
