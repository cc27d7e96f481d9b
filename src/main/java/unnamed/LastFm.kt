/*
 * Last.fm sign-in: completing the pending token asks the web API's auth.getSession for a session
 * and keeps its key and user name.
 */
package unnamed

import android.content.Context
import android.content.Context.MODE_PRIVATE
import co.touchlab.kermit.Logger
import gizz.tapes.lastfm.LastFmError
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import java.security.MessageDigest
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The API's base URL, key and secret are the settings lastfm_url, lastfm_api_key and
 * lastfm_api_secret.
 */
class LastFmManager(private val context: Context, private val httpClient: HttpClient, @JvmField val scope: CoroutineScope) {
  private val logger = Logger.withTag("LastFmManager")
  @JvmField @Volatile var pendingToken: String? = null
  /** The last error answer, null after a session was stored. */
  @JvmField @Volatile var error: LastFmError? = null

  suspend fun completeToken(token: String) {
    val settings = context.getSharedPreferences("settings", MODE_PRIVATE)
    val params = sortedMapOf(
      "api_key" to settings.getString("lastfm_api_key", "")!!,
      "method" to "auth.getSession",
      "token" to token,
    )
    val signature = params.entries.joinToString("") { it.key + it.value } + settings.getString("lastfm_api_secret", "")
    val body = httpClient.get(settings.getString("lastfm_url", "https://ws.audioscrobbler.com/2.0/")!!) {
      params.forEach { (name, value) -> parameter(name, value) }
      parameter("api_sig", md5(signature))
      parameter("format", "json")
    }.bodyAsText()
    val json = JSONObject(body)
    if (json.has("error")) {
      val e = LastFmError(json.getString("message"), json.getInt("error"))
      if (e.errorCode !in LastFmError.transientErrorCodes) pendingToken = null
      error = e
      logger.w(e) { e.message!! }
      return
    }
    val session = json.getJSONObject("session")
    context.getSharedPreferences("lastfm", MODE_PRIVATE).edit()
      .putString("session_key", session.getString("key"))
      .putString("user_name", session.getString("name"))
      .apply()
    pendingToken = null
    error = null
  }

  private fun md5(text: String) =
    MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** The coroutine that completes the manager's pending token (25). */
class SuspendBlock(
  private val manager: LastFmManager,
  private val token: String,
  completion: Continuation<*>?,
  private val id: Byte,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = manager.completeToken(token)
}
