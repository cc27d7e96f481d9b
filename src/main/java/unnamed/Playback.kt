/*
 * The playback service's parts: the saved queue, the library of stored files, the helper that
 * loads the queue into the service's player, and the player's listeners.
 */
package unnamed

import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import co.touchlab.kermit.Logger
import gizz.tapes.GizzTapesApplication
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import org.json.JSONArray

/** The playback service's own component. */
class AppComponent

/** What the playback service's scopes come from. */
class ScopeFactory

/** The service's data sources: the saved playback state, the player and the application scope. */
class DataSourceFactory(
  val appPlaybackState: AppPlaybackState,
  val player: PlayerHolder,
  val applicationScope: CoroutineScope,
)

/** The player of the live media session, if any. */
class PlayerHolder {
  val player: ExoPlayer? get() = synchronized(MediaSession.lock) { MediaSession.sessions.values.firstOrNull()?.player }
}

interface PlaybackResolver {
  fun loadQueue(): Triple<List<MediaItem>, Int, Long>
  fun loadPlaybackResumption(): Triple<List<MediaItem>, Int, Long>
  fun addMediaItems(mediaItems: List<MediaItem>, startIndex: Int, resumePositionMs: Long)
}

class PlaybackHelper(private val state: AppPlaybackState, private val holder: PlayerHolder) : PlaybackResolver {
  override fun loadQueue() = state.load()
  override fun loadPlaybackResumption() = loadQueue()
  override fun addMediaItems(mediaItems: List<MediaItem>, startIndex: Int, resumePositionMs: Long) {
    holder.player?.setMediaItems(mediaItems, startIndex, resumePositionMs)
  }
}

/** The saved queue: its items' ids, the current index and the position in milliseconds. */
class AppPlaybackState(private val prefs: SharedPreferences) {
  fun save(items: List<MediaItem>, index: Int, positionMs: Long) {
    prefs.edit().putString("queue", JSONArray(items.map { it.mediaId }).toString())
      .putInt("index", index).putLong("position", positionMs).apply()
  }

  fun load(): Triple<List<MediaItem>, Int, Long> {
    val ids = JSONArray(prefs.getString("queue", "[]"))
    val items = (0 until ids.length()).map { MediaItem(ids.getString(it)) }
    return Triple(items, prefs.getInt("index", 0), prefs.getLong("position", 0))
  }
}

/** The files in the downloads folder, each item's id its path. */
class Library(private val folder: File) {
  var isInitialized = false
  val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  @Volatile private var items = emptyMap<String, MediaItem>()

  fun refresh() {
    items = folder.listFiles().orEmpty().filter { it.isFile }.associate { it.path to MediaItem(it.path).toQueueItem() }
  }

  /** Reads the folder again every second. */
  suspend fun observeChanges() {
    while (true) {
      delay(1.seconds)
      refresh()
    }
  }

  fun getItem(id: String): MediaItem = items[id] ?: throw NoSuchElementException("No media item $id")
}

/** What the player's components are made with. */
class PlayerComponentFactory(val context: Context)

class PlayerEventListener(private val service: Service) : ExoPlayer.Listener {
  private val logger = Logger.withTag("PlayerEventListener")

  override fun onEvents(player: ExoPlayer) {
    logger.d { "${service.javaClass.simpleName} state=${player.f()} index=${player.index} items=${player.items.toPrettyString()}" }
  }
}

/** Keeps the saved queue current from the player. */
class PlayerStateListener(private val service: Service) : ExoPlayer.Listener {
  override fun onEvents(player: ExoPlayer) {
    (service.application as GizzTapesApplication).appGraph.value.appPlaybackState
      .save(player.items, player.index, player.positionMs)
  }
}

/** Warns when the player is no longer the player of a live session. */
fun ExoPlayer.checkSession() {
  if (synchronized(MediaSession.lock) { MediaSession.sessions.values.none { it.player === this } }) {
    Logger.withTag("checkSession").w { "player has no session" }
  }
}

/** A saved item as a playable queue item: its file must still be there. */
fun MediaItem.toQueueItem(): MediaItem {
  val file = File(mediaId)
  require(file.isFile) { "No file for $mediaId" }
  return MediaItem(mediaId, file.toURI().toString())
}

/** An item a controller added, made playable: one with a uri already is. */
fun MediaItem.resolve(): MediaItem = if (uri != null) this else toQueueItem()

fun List<MediaItem>.toPrettyString() = joinToString(prefix = "[", postfix = "]") { it.mediaId }
