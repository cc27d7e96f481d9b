package unnamed;

/** androidx.core's AppComponentFactory, whose *Compat methods the app's factory overrides. */
public class CompatAppComponentFactory extends androidx.core.app.AppComponentFactory {
}
