package unnamed;

import kotlin.text.StringsKt;

/** Kotlin's own trimIndent. */
public final class TextIndent {
  public static String trimIndent(String text) {
    return StringsKt.trimIndent(text);
  }
}
