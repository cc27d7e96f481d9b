package gizz.tapes

import android.app.Application
import androidx.work.Configuration
import unnamed.AppGraphImpl
import unnamed.BindingsApplication

class GizzTapesApplication : Application(), BindingsApplication, Configuration.Provider {
  private lateinit var graph: AppGraphImpl

  /** Yields the graph; until onCreate has made it, getValue throws UninitializedPropertyAccessException. */
  @JvmField val appGraph: Lazy<AppGraphImpl> = lazy { graph }

  override fun onCreate() {
    super.onCreate()
    graph = AppGraphImpl(this)
  }

  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().setWorkerFactory(appGraph.value.workerFactory).build()
}
