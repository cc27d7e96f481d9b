package gizz.tapes

import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

val graph get() = (RuntimeEnvironment.getApplication() as GizzTapesApplication).appGraph.value

/** Idles the main looper until done() holds, failing after 20 seconds. */
fun waitFor(what: String, done: () -> Boolean) {
  val end = System.currentTimeMillis() + 20_000
  while (!done()) {
    check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
    ShadowLooper.idleMainLooper()
    Thread.sleep(20)
  }
}
