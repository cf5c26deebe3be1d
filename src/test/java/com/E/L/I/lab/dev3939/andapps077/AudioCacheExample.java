/*
 * Plays Android's part for AudioCacheService in Robolectric: it records every AudioCache
 * broadcast, creates each started service once and delivers its start intents, and runs the main
 * looper until a condition holds. AudioCacheServiceTest builds one for each test and reuses
 * runUntil, broadcast and audioCacheIntent. run also works as a command-line entry that downloads
 * the URLs from -Durls and saves the cache file named by -Dcache. Services are kept one per class
 * name, so repeated starts reach the same instance, and close destroys them all.
 */
package com.E.L.I.lab.dev3939.andapps077;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The start: does Android's part for AudioCacheService, with Robolectric playing Android.
 * Run as mvn -q test -Dtest=AudioCacheExample -Durls=URL1,URL2 -Dcache=NAME
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

  /**
   * Robolectric's application; every start, broadcast and file lookup here goes through it.
   */
  final Application app = RuntimeEnvironment.getApplication();
  /** Each service Android has created, by class name; Android keeps one instance of each. */
  final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /** Every broadcast that AudioCacheService has sent, in order. */
  final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Raised by one for every delivered start, so each start gets its own id.
   */
  private int startId;
  /**
   * Left false by AudioCacheServiceTest and set true by run.
   */
  boolean print;

  /** Records, and prints when asked, each broadcast that AudioCacheService sends. */
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Recorded before the print check, so broadcasts are kept whether or not they are printed.
      broadcasts.add(intent);
      if (!print) return;
      StringBuilder line = new StringBuilder(intent.getAction());
      for (String key : intent.getExtras().keySet()) {
        // Only the part after the last dot of each extra name is printed:
        // "com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI" prints as FROM_URI.
        line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
            .append(intent.getExtras().get(key));
      }
      System.out.println(line);
    }
  };

  /**
   * Listens for each broadcast that AudioCacheService sends
   */
  public AudioCacheExample() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.ALREADY_IN_CACHE");
    filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.CANCELLED");
    filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.DELETED");
    filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.DOWNLOADED");
    filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.DOWNLOADING");
    filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.ERROR");
    filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.LOADED");
    filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.SAVED");
    filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.STATUS_CHANGE");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered in the constructor, so even the broadcasts caused by the START in setUp are
    // recorded.
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  /**
   * Destroys the services and stops recording, as the process ends
   */
  void close() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
  }

  /**
   * Creates, as Android does, each service that has been started, and hands it its intent
   */
  void startServices() throws ClassNotFoundException {
    Intent intent;
    // Robolectric queues startService calls instead of running them; this drains the queue,
    // including starts that the services themselves make while it runs.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      ServiceController<? extends Service> controller = services.get(name);
      // The first start of a class builds and creates the service; later starts reuse that
      // instance, so onCreate runs once per class.
      if (controller == null) {
        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
            .create();
        services.put(name, controller);
      }
      // Only onStartCommand is called here, each time with a fresh start id.
      controller.withIntent(intent).startCommand(0, ++startId);
    }
  }

  /**
   * Starts the services asked for and runs the main looper until the condition holds
   *
   * @param done the condition
   */
  void runUntil(final BooleanSupplier done) throws Exception {
    // Twenty seconds for the whole wait, counted from now.
    long end = System.currentTimeMillis() + 20000;
    do {
      // Each round first delivers new starts and then runs queued main-looper work such as pending
      // broadcasts; the condition is checked only afterwards, so runUntil(() -> true) makes
      // exactly one round.
      startServices();
      shadowOf(Looper.getMainLooper()).idle();
      // Checked every round, so a wait for a broadcast that never comes fails here after 20
      // seconds.
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      // A short pause lets work on other threads, such as downloads and file writes, move on
      // between rounds.
      Thread.sleep(5);
    } while (!done.getAsBoolean());
  }

  /**
   * Returns the running AudioCacheService
   *
   * @return the service
   */
  AudioCacheService service() {
    // Throws NullPointerException until AudioCacheService has been started and delivered by
    // startServices.
    return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
  }

  /**
   * Sends an intent with the given action to AudioCacheService
   *
   * @param action the action
   * @return the intent, for its extras to be set
   */
  Intent audioCacheIntent(final String action) {
    return new Intent(app, AudioCacheService.class).setAction(action);
  }

  /**
   * Finds a broadcast with the given action and extra
   *
   * @param action the action
   * @param extra the extra's name
   * @param value the extra's value
   * @return the first such broadcast, or null when none has been sent
   */
  Intent broadcast(final String action, final String extra, final String value) {
    for (Intent intent : broadcasts) {
      // value.equals is called, so value must not be null; an intent without the extra never
      // matches.
      if (intent.getAction().equals(action) && value.equals(intent.getStringExtra(extra))) return intent;
    }
    return null;
  }

  /**
   * Downloads the given URLs and saves the cache under the given name
   */
  @Test
  public void run() throws Exception {
    print = true;
    // Without -Durls, splitting "" gives an array holding one empty string, so a single download
    // of an empty URL is requested.
    String[] urls = System.getProperty("urls", "").split(",");
    String cache = System.getProperty("cache", "example.cache");
    app.startService(audioCacheIntent("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.START"));
    for (String url : urls) {
      app.startService(audioCacheIntent("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.DOWNLOAD")
          .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", url));
    }
    runUntil(() -> {
      // Done only when no requested URL is still pending in the service.
      for (String url : urls) if (service().isPending(url)) return false;
      return true;
    });
    app.startService(audioCacheIntent("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.SAVE_CACHE")
        .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", cache));
    runUntil(() -> broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.SAVED",
        "com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", cache) != null
        || broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.ERROR",
        "com.E.L.I.lab.dev3939.andapps077.extra.FILE", "") != null);
    // Prints the file's path and then its JSON content.
    System.out.println(app.getFileStreamPath(cache) + ":");
    System.out.println(new String(Files.readAllBytes(app.getFileStreamPath(cache).toPath()), "UTF-8"));
    close();
  }
}
