/*
 * Runs the Last.fm callback activity against a local LastFmServer and checks what the manager and
 * the preferences hold afterwards for an authorized token, an unauthorized one, a transient error
 * and no pending token.
 */
package gizz.tapes

import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.net.Uri
import lastfm.LastFmServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LastFmTest {
  private val app = RuntimeEnvironment.getApplication()
  private var server: com.sun.net.httpserver.HttpServer? = null

  /**
   * Each test starts its own server on a fresh port; stopping it here frees it even when an
   * assertion fails.
   */
  @After fun stop() {
    server?.stop(0)
  }

  /** Starts the stand-in, points the settings at it and runs the callback with [token] pending. */
  private fun callback(token: String?, errorCode: Int = 0): String? {
    // Port 0 picks a free port; the server authorizes only the token good, and a nonzero errorCode
    // makes it answer that error to every signed request.
    server = LastFmServer.start(0, "key", "secret", "good", errorCode)
    app.getSharedPreferences("settings", MODE_PRIVATE).edit()
      .putString("lastfm_url", "http://127.0.0.1:${server!!.address.port}/2.0/")
      .putString("lastfm_api_key", "key").putString("lastfm_api_secret", "secret").apply()
    // The activity's factory gets the same LastFmManager from the graph, so the token set here is
    // the one the callback sees.
    val manager = graph.lastFmManager
    manager.pendingToken = token
    Robolectric.buildActivity(LastFmCallbackActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("gizztapes://lastfm"))).setup()
    // The wait ends on success, which clears the token, or on any recorded error; with no token
    // the test does not wait.
    if (token != null) waitFor("the token") { manager.pendingToken == null || manager.error != null }
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    return app.getSharedPreferences("lastfm", MODE_PRIVATE).getString("user_name", null)
  }

  @Test fun authorizedTokenStoresTheSession() {
    // listener is the user name the server returns for the authorized token.
    assertEquals("listener", callback("good"))
    assertNull(graph.lastFmManager.pendingToken)
  }

  @Test fun unauthorizedTokenEndsInLastFmErrorAndIsCleared() {
    assertNull(callback("bad"))
    assertEquals("Last.fm error 14: Unauthorized Token - This token has not been authorized", graph.lastFmManager.error!!.message)
    assertNull(graph.lastFmManager.pendingToken)
  }

  @Test fun transientErrorKeepsTheToken() {
    // 16 counts as transient, so completeToken keeps the token for another try and stores no
    // session.
    assertNull(callback("good", 16))
    assertEquals(16, graph.lastFmManager.error!!.errorCode)
    assertEquals("good", graph.lastFmManager.pendingToken)
  }

  @Test fun noPendingTokenOnlyOpensMainActivity() {
    assertNull(callback(null))
    assertNull(graph.lastFmManager.error)
  }
}
