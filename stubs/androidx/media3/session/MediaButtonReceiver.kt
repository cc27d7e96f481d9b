/*
 * Stand-in for media3's MediaButtonReceiver.
 */
package androidx.media3.session

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts the app's media library service on MEDIA_BUTTON. */
open class MediaButtonReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != Intent.ACTION_MEDIA_BUTTON) return
    val query = Intent(MediaLibraryService.SERVICE_INTERFACE).setPackage(context.packageName)
    val service = context.packageManager.queryIntentServices(query, 0).first().serviceInfo
    // This uses plain startService; media3 calls startForegroundService instead.
    context.startService(Intent(intent).setClassName(service.packageName, service.name))
  }
}
