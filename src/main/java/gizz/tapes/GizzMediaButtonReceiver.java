/*
 * Media button broadcast receiver holding an injected PlaybackHelper and a logger tagged with its
 * name; its only constructor needs the helper.
 */
package gizz.tapes;

import androidx.media3.session.MediaButtonReceiver;
import co.touchlab.kermit.Logger;

import unnamed.PlaybackHelper;

public final class GizzMediaButtonReceiver extends MediaButtonReceiver {

  public GizzMediaButtonReceiver(PlaybackHelper playbackHelper) {
    super();
    this.playbackHelper = playbackHelper;
  }

  public final PlaybackHelper playbackHelper;
  public final Logger logger = new Logger(Logger.Companion.getConfig(), "GizzMediaButtonReceiver");
}
