package it.zaldetra.snakeyaml.engine.kmp.exceptions;

import java.util.Locale;

import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

/**
 * Signals an unacceptable code point in the input stream.
 */
public final class ReaderException extends YamlEngineException {

  @Override
  public final String toString() {
    char[] chars = {'\0'};
    String codePoint = new String(chars);
    CharsKt.checkRadix(16);
    String hex = Integer.toString('\u0000', 16);
    return StringsKt.trimIndent("\n             unacceptable code point '" + codePoint + "' (0x" + hex.toUpperCase(Locale.ROOT) + ") " + getMessage() + "\n             in \"null\", position 0\n             ");
  }
}
