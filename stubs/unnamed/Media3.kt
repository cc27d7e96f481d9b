/*
 * Stand-in for the media3 player and session layer (ExoPlayer and its builder, MediaSession and
 * its builder, MediaItem, bitmap loaders) under the short names the app
 * uses, with only the members it calls. No audio is decoded: the player holds a queue, a current
 * index and position, play-when-ready and a playback state, and tells its listeners of changes.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/** Preconditions: q checks a state, h an argument. */
object pa2 {
  @JvmStatic fun q(ok: Boolean) = check(ok)
  @JvmStatic fun h(ok: Boolean) = require(ok)
}

/** A media item: its id and, once playable, its uri. */
data class lq2(val mediaId: String, val uri: String? = null)

/** A connected controller's info. */
class ds2

/** Audio attributes. */
class dk(val a: Int, val b: Int, val c: Int, val d: Int, val e: Int, val f: Boolean, val g: Boolean)

/** The supplier of the player's components. */
class nk(val a: Any, val b: Byte)

/** Player builder: q is set once the player is built. */
class q41(val a: Context) {
  var b: nk? = null
  var g: dk? = null
  var h = false
  var i = false
  var j = false
  var k = false
  var q = false
}

/** The player. */
class i51(builder: q41) {
  fun interface Listener {
    fun onEvents(player: i51)
  }

  class Listeners(private val player: i51) {
    private val all = CopyOnWriteArrayList<Listener>()
    fun a(listener: Listener) = all.add(listener)
    fun changed() = all.forEach { it.onEvents(player) }
    fun clear() = all.clear()
  }

  /** Device info: a is the playback type, 0 local and 1 remote. */
  class DeviceInfo(val a: Int)

  val context = builder.a
  val m = Listeners(this)
  @Volatile var items: List<lq2> = emptyList()
    private set
  @Volatile var index = 0
    private set
  @Volatile var positionMs = 0L
    private set
  @Volatile var playWhenReady = false
    set(value) { field = value; m.changed() }
  /** 1 idle, 3 ready, 4 ended. */
  @Volatile var playbackState = 1

  fun setMediaItems(items: List<lq2>, startIndex: Int, positionMs: Long) {
    this.items = items.toList()
    index = startIndex
    this.positionMs = positionMs
    playbackState = if (items.isEmpty()) 1 else 3
    m.changed()
  }

  /** Not set to play. */
  fun q() = !playWhenReady
  fun L0() = items.size
  fun f() = playbackState
  fun E() = DeviceInfo(0)

  /** Releases the player. */
  fun a() {
    playbackState = 1
    m.clear()
  }
}

/** A bitmap loader. */
interface bq

/** Loads from data sources (given a context), or limits another loader to a size. */
class dh0(val a: Any, var k: Int = 0) : bq
class eh0(val a: bq) : bq
class h53(val a: bq, val b: su1?, val c: Byte) : bq
class mx1(val a: bq) : bq

/** Display size limits. */
class su1(val a: IntArray, val b: Int)

object lr2 {
  /** The largest bitmap size. */
  @JvmField val K = AtomicReference(4096)
}

/** Session builder for a context, a player and the session's callback. */
class ar2(val a: Context, player: i51, callback: Any) {
  var b = player
  var c = ""
  var d = callback
  var e: PendingIntent? = null
  var f = Bundle()
  var g = Bundle()
  var h: bq? = null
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

/** A media session, registered under its id in c while it lives. */
class br2(
  context: Context, id: String, player: i51, sessionActivity: PendingIntent?, customLayout: List<Any>,
  mediaButtonPreferences: List<Any>, commandButtons: List<Any>, callback: Any, extras: Bundle,
  sessionExtras: Bundle, bitmapLoader: bq?, playIfSuppressed: Boolean, isPeriodicPositionUpdateEnabled: Boolean,
  useLegacySurfaceHandling: Boolean,
) {
  class Impl(@JvmField val i: String, val player: i51) {
    @Volatile var released = false
    fun A() {
      released = true
    }
  }

  val a = Impl(id, player)
  fun a() = a.player

  init {
    synchronized(b) {
      check(id !in c) { "Session ID must be unique. ID=$id" }
      c[id] = this
    }
  }

  companion object {
    @JvmField val b = Any()
    @JvmField val c = HashMap<String, br2>()
  }
}
