/*
 * Activity handling the Last.fm callback. On creation, if the injected LastFmManager holds a
 * pending token, it launches a coroutine in the manager's scope carrying that token and the
 * manager. It then brings MainActivity to the front and closes itself.
 */
package gizz.tapes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import unnamed.LastFmManager;
import unnamed.SuspendBlock;

public final class LastFmCallbackActivity extends Activity {

  public LastFmCallbackActivity(LastFmManager session) {
    this.session = session;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String token = session.pendingToken;
    if (token != null) {
      BuildersKt.launch(session.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SuspendBlock(session, token, null, (byte) 25));
    }

    // redirect to main activity
    Intent intent = new Intent(this, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);

    // Finishing removes this activity from the task, so back navigation does not return to it.
    finish();
  }

  public final LastFmManager session;
}
