package it.zaldetra.snakeyaml.engine.kmp.exceptions;

import java.util.Locale;

import unnamed.RadixChecks;
import unnamed.TextIndent;

/**
 * Signals an unacceptable code point in the input stream.
 */
public final class ReaderException extends YamlEngineException {

  @Override
  public final String toString() {
    char[] cArr = {'\0'};
    String str = new String(cArr);
    RadixChecks.checkRadix(16);
    String num = Integer.toString((int) '\u0000', 16);
    return TextIndent.trimIndent("\n             unacceptable code point '" + str + "' (0x" + num.toUpperCase(Locale.ROOT) + ") " + getMessage() + "\n             in \"null\", position 0\n             ");
  }
}
