/*
 * The main screen takes its Library and PlaybackHelper through its constructor, then shows the
 * activity_main layout.
 */
package gizz.tapes

import android.app.Activity
import android.os.Bundle
import unnamed.Library
import unnamed.PlaybackHelper

class MainActivity(val viewModel: Library, val homePresenter: PlaybackHelper) : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)
  }
}
