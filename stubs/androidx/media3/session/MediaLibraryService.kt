/*
 * Stand-in for media3's MediaLibraryService: a Service that hands its session to controllers.
 */
package androidx.media3.session

import android.app.Service
import android.content.Intent
import android.os.IBinder
import unnamed.MediaSession

abstract class MediaLibraryService : Service() {
  abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val SERVICE_INTERFACE = "androidx.media3.session.MediaLibraryService"
  }
}
