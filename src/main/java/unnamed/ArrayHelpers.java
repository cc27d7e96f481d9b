package unnamed;

import java.util.Set;

import kotlin.collections.ArraysKt;

/** Kotlin's own toSet for arrays. */
public final class ArrayHelpers {
  public static <T> Set<T> toSet(T[] elements) {
    return ArraysKt.toSet(elements);
  }
}
