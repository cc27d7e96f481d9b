/*
 * Checked Last.fm API error keeping its numeric code; code 11 with message "down" reads "Last.fm
 * error 11: down".
 */
package gizz.tapes.lastfm;

import java.util.Set;

import kotlin.collections.ArraysKt;

public final class LastFmError extends Exception {

  public LastFmError(String message, int errorCode) {
    super("Last.fm error " + errorCode + ": " + message);
    this.errorCode = errorCode;
  }

  public final int errorCode;

  /**
   * Codes 11, 16 and 29 form the transient set, to be matched against errorCode.
   */
  public static final Set transientErrorCodes = ArraysKt.toSet(new Integer[]{11, 16, 29});
}
