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
import unnamed.br2
import unnamed.ds2
import unnamed.lq2

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val folder = File(app.filesDir, "downloads").apply { mkdirs() }
  private val tapes = listOf("a.mp3", "b.mp3", "c.mp3").map { File(folder, it).apply { writeText(it) }.path }
  private var controller: ServiceController<PlaybackService>? = null

  private fun create(): PlaybackService = Robolectric.buildService(PlaybackService::class.java).also { controller = it }.create().get()

  @After fun destroy() {
    controller?.destroy()
  }

  @Test fun createRestoresTheSavedQueueAndDestroyReleasesTheSession() {
    graph.appPlaybackState.save(tapes.map { lq2(it) }, 1, 5_000)
    File(tapes[0]).delete()
    val service = create()
    val session = service.onGetSession(ds2())!!
    assertSame(session, br2.c[session.a.i])
    assertTrue(graph.library.isInitialized)
    val player = session.a()
    waitFor("the restored queue") { player.L0() > 0 }
    assertEquals(tapes.drop(1), player.items.map { it.mediaId })
    assertEquals(0, player.index)
    assertEquals(5_000, player.positionMs)
    controller!!.destroy()
    controller = null
    assertTrue(session.a.released)
    assertFalse(br2.c.containsKey(session.a.i))
  }

  @Test fun callbacksResolveItemsAndAnswerTheSavedQueue() {
    val service = create()
    val session = service.onGetSession(ds2())!!
    val added = service.onAddMediaItems(session, ds2(), mutableListOf(lq2(tapes[0]))).get() as List<*>
    assertEquals(File(tapes[0]).toURI().toString(), (added.single() as lq2).uri)
    assertFailsWith { service.onAddMediaItems(session, ds2(), mutableListOf(lq2(tapes[0]), lq2("gone"))).get() }
    waitFor("the library") { runCatching { service.onGetItem(session, ds2(), tapes[2]).get() }.isSuccess }
    assertFailsWith { service.onGetItem(session, ds2(), "unknown").get() }
    graph.appPlaybackState.save(listOf(lq2(tapes[2])), 0, 42)
    val resumption = service.onPlaybackResumption(session, ds2())
    waitFor("the resumption") { resumption.isDone }
    assertEquals(Triple(listOf(lq2(tapes[2])), 0, 42L), resumption.get())
  }

  @Test fun taskRemovedStopsTheServiceOnlyWhenNotPlaying() {
    graph.appPlaybackState.save(listOf(lq2(tapes[0])), 0, 0)
    val service = create()
    val player = service.onGetSession(ds2())!!.a()
    waitFor("the restored queue") { player.L0() > 0 }
    player.playWhenReady = true
    service.onTaskRemoved(null)
    Thread.sleep(300)
    assertFalse(shadowOf(service).isStoppedBySelf)
    player.playWhenReady = false
    service.onTaskRemoved(null)
    waitFor("stopSelf") { shadowOf(service).isStoppedBySelf }
  }

  @Test fun mediaButtonStartsThePlaybackService() {
    ShadowLooper.idleMainLooper()
    app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.packageName)
      .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)))
    ShadowLooper.idleMainLooper()
    assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
  }

  private fun assertFailsWith(block: () -> Unit) {
    assertTrue(runCatching(block).exceptionOrNull() is ExecutionException)
  }
}
