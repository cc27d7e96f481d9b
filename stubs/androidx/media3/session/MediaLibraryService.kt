/*
 * Stand-in for media3's MediaLibraryService: a Service that hands its session to controllers.
 */
package androidx.media3.session

import android.app.Service
import android.content.Intent
import android.os.IBinder
import unnamed.br2
import unnamed.ds2

abstract class MediaLibraryService : Service() {
  abstract fun onGetSession(controllerInfo: ds2): br2?

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val SERVICE_INTERFACE = "androidx.media3.session.MediaLibraryService"
  }
}
