/*
 * Runs the media library service that owns the player and its session. onCreate starts the
 * library's background work once, then builds the player and attaches listeners. It also launches
 * the saved-queue restore and a once-per-second session check, then assembles the session with an
 * activity intent and a size-limited bitmap loader. The add-item and get-item callbacks answer
 * with futures from the service's IO scope, and playback resumption answers on Main. onDestroy
 * tears down the session, the loudness enhancer and that scope, and onTaskRemoved may stop the
 * service.
 */
package gizz.tapes

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Point
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.util.TypedValue
import android.view.WindowManager
import androidx.media3.session.MediaLibraryService
import co.touchlab.kermit.Logger
import com.google.common.util.concurrent.ListenableFuture
import kotlin.math.max
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.guava.future
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppComponent
import unnamed.Assertions
import unnamed.AudioAttributes
import unnamed.BitmapLoader
import unnamed.DataSourceFactory
import unnamed.ExoPlayer
import unnamed.Library
import unnamed.MediaItem
import unnamed.MediaSession
import unnamed.PlaybackResolver
import unnamed.PlayerComponentFactory
import unnamed.PlayerEventListener
import unnamed.PlayerStateListener
import unnamed.ScopeFactory
import unnamed.checkSession
import unnamed.dh0
import unnamed.eh0
import unnamed.h53
import unnamed.lr2
import unnamed.mx1
import unnamed.nk
import unnamed.resolve
import unnamed.su1
import unnamed.toPrettyString
import unnamed.toQueueItem

class PlaybackService(
  private val appComponent: AppComponent,
  private val resolver: PlaybackResolver,
  private val dataSourceFactory: DataSourceFactory,
  private val scopeFactory: ScopeFactory,
  private val library: Library,
) : MediaLibraryService() {

  private val logger = Logger.withTag("PlaybackService")
  /**
   * The scope runs on the IO dispatcher with its own SupervisorJob, so a failed future does not
   * cancel the others. scope.cancel in onDestroy ends the check loop, the queue restore and any
   * futures still pending.
   */
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
  /**
   * The player is assigned in onCreate before the check loop is launched, so the loop never reads
   * it uninitialised.
   */
  private lateinit var player: ExoPlayer

  /**
   * The session is null before onCreate finishes and after onDestroy, and onGetSession hands that
   * null straight to connecting controllers.
   */
  private var session: MediaSession? = null
  private var isStarted = false
  private var loudnessEnhancer: LoudnessEnhancer? = null
  private var playerJob: Job? = null

  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
    logger.d { "onGetSession controllerInfo=$controllerInfo" }
    return session
  }

  fun onAddMediaItems(
    mediaSession: MediaSession,
    controller: MediaSession.ControllerInfo,
    mediaItems: MutableList<MediaItem>
  ): ListenableFuture<*> {
    logger.d { "onAddMediaItems() mediaItems=${mediaItems.toPrettyString()}" }
    // Each item is resolved in list order inside the IO scope. The future fails if any single
    // resolve throws.
    return scope.future { mediaItems.map { it.resolve() } }
  }

  override fun onCreate() {
    logger.d { "onCreate()" }

    super.onCreate()

    // The library starts its background work only once
    if (!library.isInitialized) {
      // The flag is set before the launches, so a later service creation in the same process skips
      // them. Both jobs run in the library's own scope, so scope.cancel in onDestroy does not stop
      // them.
      library.isInitialized = true
      library.scope.launch { library.refresh() }
      library.scope.launch { library.observeChanges() }
    }

    // Player builder: every setter checks that the player was not built yet
    val builder = ExoPlayer.Builder(this)
    val componentFactory = PlayerComponentFactory(this)
    Assertions.checkState(!builder.q)
    builder.b = nk(componentFactory, 2.toByte())
    val audioAttributes = AudioAttributes(2, 0, 1, 1, 0, false, true)
    Assertions.checkState(!builder.q)
    builder.g = audioAttributes
    builder.h = true
    Assertions.checkState(!builder.q)
    builder.k = true
    Assertions.checkState(!builder.q)
    builder.i = true
    builder.j = true
    Assertions.checkState(!builder.q)
    // Setting q must come last, because any setter after it would fail its own
    // Assertions.checkState(!builder.q) check.
    builder.q = true
    val exoPlayer = ExoPlayer(builder)
    exoPlayer.listeners.add(PlayerEventListener(this))

    // The restore runs concurrently and goes through the resolver, not the player field.
    scope.launch { restoreQueue() }
    player = exoPlayer
    // The loop only ends through cancellation of the scope, which delay observes.
    playerJob = scope.launch {
      do {
        player.checkSession()
        delay(1.seconds)
      } while (true)
    }
    player.listeners.add(PlayerStateListener(this))

    // FLAG_IMMUTABLE gives the PendingIntent its explicit mutability, which API 31 and above
    // require. FLAG_UPDATE_CURRENT refreshes an existing matching intent in place.
    val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val activityPendingIntent = PendingIntent.getActivity(
      this,
      1337,
      Intent(this, MainActivity::class.java),
      pendingIntentFlags
    )

    val sessionBuilder = MediaSession.Builder(this, player, this)
    val sdkInt = Build.VERSION.SDK_INT
    if (sdkInt >= Build.VERSION_CODES.S) {
      Assertions.checkArgument(activityPendingIntent.isActivity)
    }
    sessionBuilder.e = activityPendingIntent
    Assertions.checkState(!sessionBuilder.o)
    sessionBuilder.o = true

    // Bitmap loader of the session, limited to the maximum bitmap size
    val context = sessionBuilder.a
    // Below API 27 the limit is raised to at least 320dp in pixels. For example, at density 3.0
    // that is 960, and the fallback loader then gets 960 * 2 - 1 = 1919.
    var maxBitmapSize = lr2.K.get()
    if (sdkInt < Build.VERSION_CODES.O_MR1) {
      maxBitmapSize = max(
        maxBitmapSize,
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320f, context.resources.displayMetrics).toInt()
      )
    }
    // A fallback loader is created only when the builder has none. Either way it is then wrapped
    // with the size limit.
    var bitmapLoader: BitmapLoader? = sessionBuilder.h
    if (bitmapLoader == null) {
      val dataSourceLoader = dh0(context)
      dataSourceLoader.k = maxBitmapSize * 2 - 1
      bitmapLoader = eh0(dataSourceLoader)
      sessionBuilder.h = bitmapLoader
    }
    var sizedLoader: BitmapLoader = dh0(bitmapLoader, maxBitmapSize)
    sessionBuilder.h = sizedLoader
    if (sdkInt == Build.VERSION_CODES.Q) {
      // On API 29 the limits are computed once and stored in the shared MediaSession.Builder.p, so
      // later sessions reuse them.
      val displayLimits = MediaSession.Builder.p
      var limits = displayLimits.get()
      if (limits == null) {
        val display = context.getSystemService(WindowManager::class.java).defaultDisplay
        val size = Point()
        display.getSize(size)
        val realSize = Point()
        display.getRealSize(realSize)
        val realHeight = realSize.y
        val realWidth = realSize.x
        // The inset on one axis is subtracted from the other to estimate the usable size when
        // rotated. Example: size 1080x2220 and real 2340 tall give 2340x960, so the bounds are
        // max(180,370)=370 and max(390,160)=390.
        val rotatedWidth = realHeight - (realWidth - size.x)
        val rotatedHeight = realWidth - (realHeight - size.y)
        val rotatedSize = Point(rotatedWidth, rotatedHeight)
        val bounds = intArrayOf(
          max(size.x / 6, size.y / 6),
          max(rotatedSize.x / 6, rotatedSize.y / 6)
        )
        limits = su1(bounds, 2)
        displayLimits.set(limits)
      }
      sizedLoader = h53(sizedLoader, limits, 9.toByte())
      sessionBuilder.h = sizedLoader
    }
    // This is the last wrap, and its result is the loader the session is built with.
    sessionBuilder.h = mx1(sizedLoader)

    // The session must be built after every builder field is set, since it copies them at
    // construction.
    session = MediaSession(
      sessionBuilder.a,
      sessionBuilder.c,
      sessionBuilder.b,
      sessionBuilder.e,
      sessionBuilder.j,
      sessionBuilder.k,
      sessionBuilder.l,
      sessionBuilder.d,
      sessionBuilder.f,
      sessionBuilder.g,
      sessionBuilder.h,
      sessionBuilder.i,
      sessionBuilder.m,
      sessionBuilder.n
    )
  }

  override fun onDestroy() {
    logger.d { "onDestroy()" }
    val session = this.session
    if (session != null) {
      // The session's player is acted on first, before the session is unregistered.
      session.player.a()
      try {
        // The session's entry is removed from the shared MediaSession.sessions under
        // MediaSession.lock. Any exception here or from A() is swallowed, so the enhancer release
        // and scope cancellation still happen.
        synchronized(MediaSession.lock) {
          MediaSession.sessions.remove(session.impl.id)
        }
        session.impl.A()
      } catch (e: Exception) {
      }
      this.session = null
    }
    loudnessEnhancer?.release()
    loudnessEnhancer = null
    scope.cancel()

    super.onDestroy()
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    logger.d { "onTaskRemoved() rootIntent=$rootIntent" }

    val session = this.session
    if (session != null) {
      val sessionPlayer = session.player
      // When E().a is 1 nothing is done. Otherwise the service stops if q() is true, L0() is 0 or
      // f() is 4.
      val skipCleanup = sessionPlayer.E().a == 1
      val shouldStop = sessionPlayer.q() || sessionPlayer.L0() == 0 || sessionPlayer.f() == 4
      if (!skipCleanup) {
        // shouldStop is computed before the launch, so the coroutine only acts on the captured
        // value.
        scope.launch {
          if (shouldStop) {
            stopSelf()
          }
        }
      }
    }
  }

  fun onGetItem(
    mediaSession: MediaSession,
    controller: MediaSession.ControllerInfo,
    mediaId: String
  ): ListenableFuture<*> {
    logger.d { "onGetItem() mediaId=$mediaId" }
    // The future completes with the library's result, or fails with whatever getItem throws.
    return scope.future {
      library.getItem(mediaId)
    }
  }

  fun onPlaybackResumption(
    mediaSession: MediaSession,
    controller: MediaSession.ControllerInfo
  ): ListenableFuture<*> {
    logger.d { "onPlaybackResumption() mediaSession=$mediaSession, controller=$controller" }
    // This callback runs on Main, unlike the other callbacks, which run on IO.
    return scope.future(Dispatchers.Main) {
      resolver.loadPlaybackResumption()
    }
  }

  private suspend fun restoreQueue() {
    // The triple holds the saved items, the start index and the resume position in milliseconds,
    // in that order.
    val queue: Triple<List<MediaItem>, Int, Long> = withContext(Dispatchers.Main) { resolver.loadQueue() }
    val (mediaItems, index, resumePositionMs) = queue
    // Items that fail to convert are left out
    val converted = mediaItems.map { item -> runCatching { item.toQueueItem() }.getOrNull() }
    val items = converted.filterNotNull()
    // The index skips the items left out before it; the position holds only while its item is kept.
    resolver.addMediaItems(
      mediaItems = items,
      startIndex = (index - converted.take(index).count { it == null }).coerceAtMost(maxOf(items.size - 1, 0)),
      resumePositionMs = if (converted.getOrNull(index) != null) resumePositionMs else 0,
    )
  }
}
