/*
 * The app's dependency graph and the factories MetroAppComponentFactory builds components with.
 * A factory's last byte names what it creates.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.content.Context.MODE_PRIVATE
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import gizz.tapes.GizzMediaButtonReceiver
import gizz.tapes.LastFmCallbackActivity
import gizz.tapes.MainActivity
import gizz.tapes.PlaybackService
import gizz.tapes.storage.DownloadWorker
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** An application that holds the graph the component factory reads. */
interface BindingsApplication

/** A graph that hands out the components' providers. */
interface ComponentFactoryBindings

class FactoryCompanion

/**
 * get takes no arguments, so what a factory receives depends only on which provider it was handed;
 * the graph's providers close over fields, giving the same instance on every call unless the
 * lambda builds one.
 */
fun interface BindingProvider {
  fun get(): Any
}

/**
 * Each create builds a new object, casting what its providers return to the constructor's
 * parameter types, so a provider bound to the wrong type fails with ClassCastException only when
 * create runs.
 */
fun interface InstanceFactory {
  fun create(): Any
}

/**
 * build returns this same map, not a copy, so entries put later still show through it.
 */
class BuildableMap(capacity: Int) : HashMap<KClass<*>, InstanceFactory>(capacity) {
  fun build() = this
}

class NoArgFactory(private val id: Byte) : InstanceFactory {
  /**
   * Id 4 gives a new AppComponent; any other id throws IllegalStateException through error.
   */
  override fun create(): Any = when (id.toInt()) {
    4 -> AppComponent()
    else -> error("No factory $id")
  }
}

class SingleProviderFactory(private val provider: BindingProvider, private val id: Byte) : InstanceFactory {
  /**
   * The provider is read only for ids 3 and 5, cast to PlaybackHelper and LastFmManager
   * respectively.
   */
  override fun create(): Any = when (id.toInt()) {
    3 -> GizzMediaButtonReceiver(provider.get() as PlaybackHelper)
    5 -> LastFmCallbackActivity(provider.get() as LastFmManager)
    else -> error("No factory $id")
  }
}

class TwoProviderFactory(
  private val first: BindingProvider,
  private val second: BindingProvider,
  private val id: Byte,
) : InstanceFactory {
  /**
   * first must give the Library and second the PlaybackHelper, in MainActivity's parameter order.
   */
  override fun create(): Any = when (id.toInt()) {
    1 -> MainActivity(first.get() as Library, second.get() as PlaybackHelper)
    else -> error("No factory $id")
  }
}

class ThreeProviderFactory(
  private val first: BindingProvider,
  private val second: BindingProvider,
  private val third: BindingProvider,
  private val id: Byte,
) : InstanceFactory {
  override fun create(): Any = when (id.toInt()) {
    2 -> DataSourceFactory(first.get() as AppPlaybackState, second.get() as PlayerHolder, third.get() as CoroutineScope)
    else -> error("No factory $id")
  }
}

class PlaybackServiceFactory(
  private val appComponent: InstanceFactory,
  private val resolver: BindingProvider,
  private val dataSourceFactory: InstanceFactory,
  private val scopeFactory: BindingProvider,
  private val library: BindingProvider,
) : InstanceFactory {
  /**
   * Both factories run anew on each call, so every service gets its own AppComponent and
   * DataSourceFactory.
   */
  override fun create(): Any = PlaybackService(
    appComponent.create() as AppComponent,
    resolver.get() as PlaybackResolver,
    dataSourceFactory.create() as DataSourceFactory,
    scopeFactory.get() as ScopeFactory,
    library.get() as Library,
  )
}

/** One shared instance each of the app's parts, and a provider for each part a component takes. */
class AppGraphImpl(app: Application) : ComponentFactoryBindings {
  /**
   * SupervisorJob keeps one failed child from cancelling the others; this scope is shared with
   * LastFmManager and handed out by applicationScopeProvider.
   */
  private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  val httpClient = HttpClient(CIO)
  val appPlaybackState = AppPlaybackState(app.getSharedPreferences("playback", MODE_PRIVATE))
  private val playerHolder = PlayerHolder()
  /**
   * Declared after appPlaybackState and playerHolder because properties are set in order and this
   * one takes both.
   */
  val playbackHelper = PlaybackHelper(appPlaybackState, playerHolder)
  val lastFmManager = LastFmManager(app, httpClient, applicationScope)
  val library = Library(File(app.filesDir, "downloads"))

  @JvmField val applicationScopeProvider = BindingProvider { applicationScope }
  @JvmField val appPlaybackStateProvider = BindingProvider { appPlaybackState }
  @JvmField val playerProvider = BindingProvider { playerHolder }
  @JvmField val playbackHelperProvider = BindingProvider { playbackHelper }
  @JvmField val lastFmManagerProvider = BindingProvider { lastFmManager }
  @JvmField val mainActivityViewModelProvider = BindingProvider { library }
  @JvmField val metroHomePresenterProvider = BindingProvider { playbackHelper }
  /**
   * The only provider that builds anew: each call gives a new ScopeFactory, while the two view
   * model providers both give the one Library.
   */
  @JvmField val servicePlayerProvider = BindingProvider { ScopeFactory() }
  @JvmField val playbackServiceViewModelProvider = BindingProvider { library }

  /** Builds DownloadWorker with the graph's HttpClient; WorkManager builds any other worker. */
  val workerFactory = object : WorkerFactory() {
    // Matching is by fully qualified class name, so a subclass of DownloadWorker also gets null
    // and is left to WorkManager.
    override fun createWorker(context: Context, workerClassName: String, parameters: WorkerParameters): ListenableWorker? =
      if (workerClassName == DownloadWorker::class.java.name) DownloadWorker(context, parameters, httpClient) else null
  }
}
