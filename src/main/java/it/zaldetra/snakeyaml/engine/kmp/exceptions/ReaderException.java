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
    char[] cArr = {'\0'};
    String str = new String(cArr);
    CharsKt.checkRadix(16);
    String num = Integer.toString((int) '\u0000', 16);
    return StringsKt.trimIndent("\n             unacceptable code point '" + str + "' (0x" + num.toUpperCase(Locale.ROOT) + ") " + getMessage() + "\n             in \"null\", position 0\n             ");
  }
}
