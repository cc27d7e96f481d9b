/*
 * The application holds the graph and hands WorkManager a configuration whose worker factory is
 * the graph's.
 */
package gizz.tapes

import android.app.Application
import androidx.work.Configuration
import unnamed.AppGraphImpl
import unnamed.BindingsApplication

class GizzTapesApplication : Application(), BindingsApplication, Configuration.Provider {
  /** The graph, made on first use. */
  @JvmField val appGraph: Lazy<AppGraphImpl> = lazy { AppGraphImpl(this) }

  /**
   * Each read builds a new Configuration around the graph's one worker factory.
   */
  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().setWorkerFactory(appGraph.value.workerFactory).build()
}
