/*
 * Android component factory that builds activities, receivers and services from the app's
 * dependency graph when one is reachable, and otherwise through reflection.
 * instantiateApplicationCompat creates the Application reflectively and stores it statically if it
 * is a BindingsApplication. The later instantiate calls reach the graph through that stored
 * application via appComponentFactoryBindingsOrNull. Each call builds a fresh map from component
 * class to factory and looks up the requested class. If there is no graph or no entry, it falls
 * back to the no-argument constructor. The Application must therefore be instantiated before any
 * graph-backed component can be built, and content providers are always built reflectively.
 */
package dev.zacsweers.metrox.android;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Intent;

import androidx.core.app.AppComponentFactory;

import gizz.tapes.GizzMediaButtonReceiver;
import gizz.tapes.GizzTapesApplication;
import gizz.tapes.LastFmCallbackActivity;
import gizz.tapes.MainActivity;
import gizz.tapes.PlaybackService;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import kotlin.UninitializedPropertyAccessException;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import unnamed.AppGraphImpl;
import unnamed.BindingProvider;
import unnamed.BindingsApplication;
import unnamed.BuildableMap;
import unnamed.ComponentFactoryBindings;
import unnamed.FactoryCompanion;
import unnamed.InstanceFactory;
import unnamed.NoArgFactory;
import unnamed.PlaybackServiceFactory;
import unnamed.SingleProviderFactory;
import unnamed.ThreeProviderFactory;
import unnamed.TwoProviderFactory;

/**
 * An [AppComponentFactory][android.app.AppComponentFactory] that will return components in a
 * generated multibinding map if they exist, falling back to reflectively creating them if
 * not present.
 */
public class MetroAppComponentFactory extends AppComponentFactory {

  public static final FactoryCompanion Companion = new FactoryCompanion();

  /**
   * Static so every factory instance sees it. It is null until instantiateApplicationCompat runs,
   * and it is also null if the created Application is not a BindingsApplication.
   */
  private static BindingsApplication metroApplication;

  /**
   * Yields the graph, or null when no application is recorded or its graph property has not been
   * assigned yet. The UninitializedPropertyAccessException from reading an unassigned property is
   * swallowed so callers simply take the reflective path.
   */
  private final ComponentFactoryBindings appComponentFactoryBindingsOrNull() {
    //noinspection EmptyCatchBlock
    try {
      BindingsApplication application = MetroAppComponentFactory.metroApplication;
      // The stored application is cast to GizzTapesApplication, and its appGraph holder is read;
      // getValue is the call that can throw the uninitialized-property exception caught below.
      return application != null
          ? ((GizzTapesApplication) application).appGraph.getValue()
          : null;
    } catch (UninitializedPropertyAccessException e) {
      // App not yet initialized, return null
    }
    return null;
  }

  @Override
  public Activity instantiateActivityCompat(
          ClassLoader cl, String className, Intent intent)
          throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    // The getClass calls act as null checks, throwing NullPointerException before any lookup if
    // the class loader or class name is null.
    cl.getClass();
    className.getClass();
    Activity instance;
    AppGraphImpl it = (AppGraphImpl) appComponentFactoryBindingsOrNull();
    if (it != null) {
      // The map is rebuilt on every call, sized for its two entries, so it always reflects the
      // graph's current providers.
      final BuildableMap map = new BuildableMap(2);
      KClass<MainActivity> key = JvmClassMappingKt.getKotlinClass(MainActivity.class);

      BindingProvider mainActivityViewModelProvider = it.mainActivityViewModelProvider;
      BindingProvider metroHomePresenter = it.metroHomePresenterProvider;
      // MainActivity's factory is built from the view model provider and the home presenter
      // provider.
      map.put(key, new TwoProviderFactory(mainActivityViewModelProvider, metroHomePresenter, (byte) 1));
      KClass<LastFmCallbackActivity> key2 = JvmClassMappingKt.getKotlinClass(LastFmCallbackActivity.class);

      BindingProvider lastFmCallbackActivity = it.lastFmManagerProvider;
      map.put(key2, new SingleProviderFactory(lastFmCallbackActivity, (byte) 5));
      BuildableMap map2 = map.build();

      // Passing false loads the class without running its static initializers; asSubclass throws
      // ClassCastException if the name is not an Activity.
      Class<?> cls = Class.forName(className, false, cl);
      Class<? extends Activity> asSubclass = cls.asSubclass(Activity.class);
      // Keys are KClass wrappers, so the loaded class is wrapped the same way; a class with
      // no entry yields a null factory and a null instance.
      InstanceFactory factory = map2.get(JvmClassMappingKt.getKotlinClass(asSubclass));
      instance = (Activity) (factory != null ? factory.create() : null);
    } else {
      instance = null;
    }
    // This fallback needs a no-argument constructor. For example, LastFmCallbackActivity only
    // declares a constructor taking LastFmManager, so without a graph this throws
    // NoSuchMethodException, wrapped as "Couldn't call constructor". A constructor that throws is
    // wrapped the same way via InvocationTargetException.
    if (instance == null) {
      try {
        instance = Class.forName(className, false, cl)
                      .asSubclass(Activity.class)
                      .getDeclaredConstructor()
                      .newInstance();
      } catch (InvocationTargetException | NoSuchMethodException e) {
        throw new RuntimeException("Couldn't call constructor", e);
      }
    }
    instance.getClass();
    return instance;
  }

  @Override
  public Application instantiateApplicationCompat(ClassLoader cl, String className)
          throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    cl.getClass();
    className.getClass();
    Application instance;
    try {
      // The Application itself is always created reflectively, since the graph is reached through
      // it and cannot exist yet.
      instance = Class.forName(className, false, cl)
                    .asSubclass(Application.class)
                    .getDeclaredConstructor()
                    .newInstance();
    } catch (InvocationTargetException | NoSuchMethodException e) {
      throw new RuntimeException("Couldn't call constructor", e);
    }
    instance.getClass();
    // Each call overwrites the stored application, so a non-BindingsApplication clears it and
    // later graph lookups return null.
    MetroAppComponentFactory.metroApplication =
        instance instanceof BindingsApplication ? (BindingsApplication) instance : null;

    return instance;
  }

  @Override
  public ContentProvider instantiateProviderCompat(ClassLoader cl, String className)
          throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    cl.getClass();
    className.getClass();
    ContentProvider instance;
    if (appComponentFactoryBindingsOrNull() != null) {
      Class<? extends ContentProvider> cls = Class.forName(className, false, cl).asSubclass(ContentProvider.class);
      JvmClassMappingKt.getKotlinClass(cls);
    }
    // Providers are constructed through this reflective path whether or not a graph is available,
    // so every provider class needs a no-argument constructor.
    try {
      instance =
          Class.forName(className, false, cl)
              .asSubclass(ContentProvider.class)
              .getDeclaredConstructor()
              .newInstance();
    } catch (InvocationTargetException | NoSuchMethodException e) {
      throw new RuntimeException("Couldn't call constructor", e);
    }
    instance.getClass();
    return instance;
  }

  @Override
  public BroadcastReceiver instantiateReceiverCompat(
          ClassLoader cl, String className, Intent intent)
          throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    cl.getClass();
    className.getClass();
    BroadcastReceiver instance;
    AppGraphImpl it = (AppGraphImpl) appComponentFactoryBindingsOrNull();
    if (it != null) {
      // GizzMediaButtonReceiver is the only receiver mapped, built from the playback helper
      // provider; other receivers fall through to reflection.
      final BuildableMap map = new BuildableMap(1);
      KClass<GizzMediaButtonReceiver> key = JvmClassMappingKt.getKotlinClass(GizzMediaButtonReceiver.class);
      BindingProvider gizzMediaButtonReceiver = it.playbackHelperProvider;
      map.put(key, new SingleProviderFactory(gizzMediaButtonReceiver, (byte) 3));
      BuildableMap map2 = map.build();

      Class<?> cls = Class.forName(className, false, cl);
      Class<? extends BroadcastReceiver> asSubclass = cls.asSubclass(BroadcastReceiver.class);
      InstanceFactory factory = map2.get(JvmClassMappingKt.getKotlinClass(asSubclass));
      instance = (BroadcastReceiver) (factory != null ? factory.create() : null);
    } else {
      instance = null;
    }
    // GizzMediaButtonReceiver declares only a PlaybackHelper constructor, so reaching this path
    // for it ends in the wrapped NoSuchMethodException.
    if (instance == null) {
      try {
        instance =
            Class.forName(className, false, cl)
                .asSubclass(BroadcastReceiver.class)
                .getDeclaredConstructor()
                .newInstance();
      } catch (InvocationTargetException | NoSuchMethodException e) {
        throw new RuntimeException("Couldn't call constructor", e);
      }
    }
    instance.getClass();
    return instance;
  }

  @Override
  public Service instantiateServiceCompat(ClassLoader cl, String className, Intent intent)
          throws ClassNotFoundException, IllegalAccessException, InstantiationException {
    cl.getClass();
    className.getClass();
    Service instance;
    AppGraphImpl it = (AppGraphImpl) appComponentFactoryBindingsOrNull();
    if (it != null) {
      // PlaybackService is the only service mapped. Its factory combines a no-argument factory,
      // the playback helper provider, and a three-provider factory over app playback state, player
      // and application scope. It also takes the service player provider and the playback service
      // view model provider.
      final BuildableMap map = new BuildableMap(1);
      KClass<PlaybackService> key = JvmClassMappingKt.getKotlinClass(PlaybackService.class);

      BindingProvider gizzMediaPlaybackServiceHelper = it.playbackHelperProvider;
      BindingProvider appPlaybackStateProvider = it.appPlaybackStateProvider;
      BindingProvider playerProvider = it.playerProvider;
      BindingProvider applicationScopeProvider = it.applicationScopeProvider;
      ThreeProviderFactory dataSourceFactory =
          new ThreeProviderFactory(appPlaybackStateProvider, playerProvider, applicationScopeProvider, (byte) 2);
      NoArgFactory noArgFactory = new NoArgFactory((byte) 4);
      BindingProvider servicePlayerProvider = it.servicePlayerProvider;
      BindingProvider metroPlaybackServiceViewModelProvider = it.playbackServiceViewModelProvider;
      map.put(
          key,
          new PlaybackServiceFactory(
              noArgFactory,
              gizzMediaPlaybackServiceHelper,
              dataSourceFactory,
              servicePlayerProvider,
              metroPlaybackServiceViewModelProvider));
      BuildableMap map2 = map.build();

      Class<?> cls = Class.forName(className, false, cl);
      Class<? extends Service> asSubclass = cls.asSubclass(Service.class);
      InstanceFactory factory = map2.get(JvmClassMappingKt.getKotlinClass(asSubclass));
      instance = (Service) (factory != null ? factory.create() : null);
    } else {
      instance = null;
    }
    if (instance == null) {
      try {
        instance = Class.forName(className, false, cl)
                            .asSubclass(Service.class)
                            .getDeclaredConstructor()
                            .newInstance();
      } catch (InvocationTargetException | NoSuchMethodException e) {
        throw new RuntimeException("Couldn't call constructor", e);
      }
    }
    instance.getClass();
    return instance;
  }

  /**
   * It resolves the class and then always throws UnsupportedOperationException. The instantiate
   * methods repeat this lookup themselves rather than calling it.
   */
  private final <T> T getInstance(ClassLoader cl, String className, Map<KClass<?>, ? extends InstanceFactory> map) throws ClassNotFoundException {
    Class.forName(className, false, cl);
    throw new UnsupportedOperationException("This function has a reified type parameter and thus can only be inlined at compilation time, not called directly.");
  }
}
