/*
 * Stand-in for the media3 player and session layer (ExoPlayer and its builder, MediaSession and
 * its builder, MediaItem, bitmap loaders) with only the members the app calls; those whose media3
 * names the app's use does not show keep its short names. No audio is decoded: the player holds a
 * queue, a current index and position, play-when-ready and a playback state, and tells its
 * listeners of changes.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/** Preconditions on a state and on an argument. */
object Assertions {
  @JvmStatic fun checkState(ok: Boolean) = check(ok)
  @JvmStatic fun checkArgument(ok: Boolean) = require(ok)
}

/** A media item: its id and, once playable, its uri. */
data class MediaItem(val mediaId: String, val uri: String? = null)

/** Audio attributes. */
class AudioAttributes(val a: Int, val b: Int, val c: Int, val d: Int, val e: Int, val f: Boolean, val g: Boolean)

/** The supplier of the player's components. */
class nk(val a: Any, val b: Byte)

/** The player. */
class ExoPlayer(builder: Builder) {
  /** Player builder: q is set once the player is built. */
  class Builder(val a: Context) {
    var b: nk? = null
    var g: AudioAttributes? = null
    var h = false
    var i = false
    var j = false
    var k = false
    var q = false
  }

  fun interface Listener {
    fun onEvents(player: ExoPlayer)
  }

  class Listeners(private val player: ExoPlayer) {
    private val all = CopyOnWriteArrayList<Listener>()
    fun add(listener: Listener) = all.add(listener)
    fun changed() = all.forEach { it.onEvents(player) }
    fun clear() = all.clear()
  }

  /** Device info: a is the playback type, 0 local and 1 remote. */
  class DeviceInfo(val a: Int)

  val context = builder.a
  val listeners = Listeners(this)
  @Volatile var items: List<MediaItem> = emptyList()
    private set
  @Volatile var index = 0
    private set
  @Volatile var positionMs = 0L
    private set
  @Volatile var playWhenReady = false
    set(value) { field = value; listeners.changed() }
  /** 1 idle, 3 ready, 4 ended. */
  @Volatile var playbackState = 1

  fun setMediaItems(items: List<MediaItem>, startIndex: Int, positionMs: Long) {
    this.items = items.toList()
    index = startIndex
    this.positionMs = positionMs
    playbackState = if (items.isEmpty()) 1 else 3
    listeners.changed()
  }

  /** Not set to play. */
  fun q() = !playWhenReady
  fun L0() = items.size
  fun f() = playbackState
  fun E() = DeviceInfo(0)

  /** Releases the player. */
  fun a() {
    playbackState = 1
    listeners.clear()
  }
}

/** A bitmap loader. */
interface BitmapLoader

/** Loads from data sources (given a context), or limits another loader to a size. */
class dh0(val a: Any, var k: Int = 0) : BitmapLoader
class eh0(val a: BitmapLoader) : BitmapLoader
class h53(val a: BitmapLoader, val b: su1?, val c: Byte) : BitmapLoader
class mx1(val a: BitmapLoader) : BitmapLoader

/** Display size limits. */
class su1(val a: IntArray, val b: Int)

object lr2 {
  /** The largest bitmap size. */
  @JvmField val K = AtomicReference(4096)
}

/** A media session, registered under its id in sessions while it lives. */
class MediaSession(
  context: Context, id: String, player: ExoPlayer, sessionActivity: PendingIntent?, customLayout: List<Any>,
  mediaButtonPreferences: List<Any>, commandButtons: List<Any>, callback: Any, extras: Bundle,
  sessionExtras: Bundle, bitmapLoader: BitmapLoader?, playIfSuppressed: Boolean, isPeriodicPositionUpdateEnabled: Boolean,
  useLegacySurfaceHandling: Boolean,
) {
  /** A connected controller's info. */
  class ControllerInfo

  /** Session builder for a context, a player and the session's callback. */
  class Builder(val a: Context, player: ExoPlayer, callback: Any) {
    var b = player
    var c = ""
    var d = callback
    var e: PendingIntent? = null
    var f = Bundle()
    var g = Bundle()
    var h: BitmapLoader? = null
    var i = true
    var j = emptyList<Any>()
    var k = emptyList<Any>()
    var l = emptyList<Any>()
    var m = true
    var n = false
    var o = false

    companion object {
      @JvmField val p = AtomicReference<su1?>()
    }
  }

  class Impl(@JvmField val id: String, val player: ExoPlayer) {
    @Volatile var released = false
    fun A() {
      released = true
    }
  }

  val impl = Impl(id, player)
  val player get() = impl.player

  init {
    synchronized(lock) {
      check(id !in sessions) { "Session ID must be unique. ID=$id" }
      sessions[id] = this
    }
  }

  companion object {
    @JvmField val lock = Any()
    @JvmField val sessions = HashMap<String, MediaSession>()
  }
}
