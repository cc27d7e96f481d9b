package unnamed;

import kotlin.text.CharsKt;

/** Kotlin's own radix check: a radix outside 2..36 is refused. */
public final class RadixChecks {
  public static int checkRadix(int radix) {
    return CharsKt.checkRadix(radix);
  }
}
