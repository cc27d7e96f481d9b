package unnamed;

import co.touchlab.kermit.Logger;
import co.touchlab.kermit.LoggerConfig;

/** kermit's Logger, with its config as a field and the app's base logger. */
public class AppLogger extends Logger {
  public static final AppLogger BASE = new AppLogger(Logger.Companion.getConfig(), "");

  public AppLogger(LoggerConfig config, String tag) {
    super(config, tag);
    this.config = config;
  }

  public final LoggerConfig config;
}
