/*
 * Runs AudioCacheService end to end under Robolectric, with AudioCacheExample delivering service
 * starts and collecting broadcasts and a local HTTP server answering real downloads. Each test
 * starts the service and empties the download folder, triggers jobs by start intents or direct
 * calls, then waits with runUntil for the broadcast that ends the job before it checks entries,
 * files on disk and the saved JSON. Together they pin down the status sequence of a download and
 * how a 404, a refused type and an empty URL end. They also cover deletion results, saving only
 * when something changed, loading and merging cache files, and recording a late download in the
 * file it began under.
 */
package com.E.L.I.lab.dev3939.andapps077;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of AudioCacheService, run as the program joins it, against a server on 127.0.0.1
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

  private HttpServer server;
  private AudioCacheExample android;
  private AudioCacheService service;

  /**
   * Serves 200000 bytes of audio for .mp3, a page for .html and 404 for anything else, and starts
   * the service
   */
  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Paths ending in .mp3 get 200000 zero bytes and all others 10; the size and progress checks
      // compare against 200000.
      byte[] body = new byte[path.endsWith(".mp3") ? 200000 : 10];
      // .html is answered as text/html with a charset parameter, which has to be stripped before
      // it matches a refused type; everything else claims audio/mpeg.
      exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      // Only .mp3 and .html succeed; missing.ogg, for example, gets 404 with a 10-byte body.
      exchange.sendResponseHeaders(path.endsWith(".mp3") || path.endsWith(".html") ? 200 : 404, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    android = new AudioCacheExample();
    android.app.startService(android.audioCacheIntent("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.START"));
    // One round delivers the START, so the service instance exists before service() reads it.
    android.runUntil(() -> true);
    service = android.service();
    // Files left by earlier runs would already exist and be taken as downloaded by FileDownloader,
    // which skips existing files without OVERWRITE.
    File[] earlier = new File(service.cache.getDirectory()).listFiles();
    // listFiles returns null when the folder does not exist yet.
    if (earlier != null) for (File file : earlier) file.delete();
  }

  /**
   * Stops the services and the server
   */
  @After
  public void tearDown() {
    android.close();
    server.stop(0);
  }

  private String url(final String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  private void download(final String key) {
    android.app.startService(android.audioCacheIntent("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.DOWNLOAD")
        .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", key));
  }

  /**
   * Collects, in order, the STATUS values of the STATUS_CHANGE broadcasts whose FILE extra is the
   * given key.
   */
  private List<String> statuses(final String key) {
    List<String> statuses = new ArrayList<>();
    for (Intent intent : android.broadcasts) {
      if (intent.getAction().equals("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.STATUS_CHANGE")
          && key.equals(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILE"))) {
        statuses.add(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.STATUS"));
      }
    }
    return statuses;
  }

  private Notification downloadNotification() {
    NotificationManager manager = (NotificationManager) android.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Robolectric's record of the notification posted under this id, or null when none is showing.
    return shadowOf(manager).getNotification(R.id.audio_download_notification);
  }

  private long autoplays() {
    // Counts the sends of the autoplay PendingIntent, which Robolectric records as app broadcasts
    // with action "autoplay".
    return shadowOf(android.app).getBroadcastIntents().stream().filter(i -> "autoplay".equals(i.getAction())).count();
  }

  private PendingIntent autoplayIntent() {
    return PendingIntent.getBroadcast(android.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void boundClientReadsAndChangesEntries() throws Exception {
    // Goes through onBind as a bound client would, instead of using the service field.
    AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    String key = url("bound.mp3");
    bound.setItemFlag(key, true);
    bound.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
    bound.setProgress(key, 42);
    // Lets the queued STATUS_CHANGE broadcast be delivered before statuses() reads the record.
    android.runUntil(() -> true);

    assertTrue(bound.hasItem(key));
    assertTrue(bound.isItemCached(key));
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, bound.getItem(key).getStatus());
    assertEquals(42, bound.getItem(key).getProgress());
    // setItemFlag and setProgress send no status broadcast; only setStatus does, once.
    assertEquals(Arrays.asList("DOWNLOADED"), statuses(key));
    assertFalse(bound.hasItem("unknown"));
    // An unknown key reads the shared empty item and does not become an entry.
    assertSame(CacheItem.empty(), bound.getItem("unknown"));
    assertEquals("", bound.getFilePath("unknown"));
  }

  @Test
  public void downloadsTwoUrlsThenFindsOneInCache() throws Exception {
    // From here on, saves are expected under downloads.cache, which the wait below relies on.
    service.switchFile("downloads.cache", true);
    List<Integer> progress = new ArrayList<>();
    BroadcastReceiver progressReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Reads the download notification's progress at each PROGRESS broadcast; after the last
        // read of a 200000-byte file it should show 200000.
        progress.add(downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS));
      }
    };
    IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.PROGRESS");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(android.app).registerReceiver(progressReceiver, filter);
    String one = url("one.mp3");
    String two = url("two.mp3");
    android.app.startService(android.audioCacheIntent("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.DOWNLOAD")
        .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", one)
        .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.AUTOPLAY", true)
        .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.AUTOPLAY_INTENT", autoplayIntent()));
    download(two);
    // Waits until downloads.cache has been saved; the checks below expect both downloads to have
    // ended by then.
    android.runUntil(() -> android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.SAVED",
        "com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", "downloads.cache") != null);
    LocalBroadcastManager.getInstance(android.app).unregisterReceiver(progressReceiver);

    for (String key : new String[] {one, two}) {
      // Each URL goes through QUEUED, DOWNLOADING and DOWNLOADED, in that order, and its file
      // holds the full 200000 bytes.
      assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(key));
      assertEquals(200000, new File(service.getFilePath(key)).length());
      Intent downloaded = android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.DOWNLOADED",
          "com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", key);
      assertEquals(service.getFilePath(key), downloaded.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.TO_PATH"));
    }
    assertTrue(progress.contains(200000));
    // Only the first request asked for autoplay, so exactly one autoplay intent is sent.
    assertEquals(1, autoplays());
    assertTrue(new String(Files.readAllBytes(android.app.getFileStreamPath("downloads.cache").toPath())).contains("two.mp3"));
    // With both downloads done, no download notification remains.
    assertNull(downloadNotification());

    // Asking again for a cached URL is expected to reply ALREADY_IN_CACHE, leave the status READY
    // and post no notification.
    download(one);
    android.runUntil(() -> android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.ALREADY_IN_CACHE",
        "com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", one) != null);
    assertEquals(CacheItem.CacheStatus.READY, service.getItem(one).getStatus());
    assertNull(downloadNotification());

    // Empties the cached file, so only an OVERWRITE request fetches it again; without OVERWRITE
    // the empty file would be kept.
    Files.write(new File(service.getFilePath(one)).toPath(), new byte[0]);
    // Cleared so the earlier DOWNLOADED broadcast for one cannot satisfy the wait below.
    android.broadcasts.clear();
    android.app.startService(android.audioCacheIntent("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.DOWNLOAD")
        .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", one)
        .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.OVERWRITE", true));
    android.runUntil(() -> android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.DOWNLOADED",
        "com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", one) != null);
    assertEquals(200000, new File(service.getFilePath(one)).length());
  }

  @Test
  public void failedDownloadsEndWithErrorOrCancelled() throws Exception {
    String missing = url("missing.ogg");
    String page = url("page.html");
    download(missing);
    download(page);
    // An empty URL is expected to leave no entry behind, as checked below.
    download("");
    // Waits only on the two real URLs; the empty one has no entry to wait on.
    android.runUntil(() -> !service.isPending(missing) && !service.isPending(page));

    assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(missing).getStatus());
    Intent error = android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.ERROR",
        "com.E.L.I.lab.dev3939.andapps077.extra.FILE", missing);
    // The message carries the downloader's "HTTP 404 ..." text.
    assertTrue(error.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.ERROR_MESSAGE").contains("404"));
    // The text/html page is refused, so its entry ends CANCELLED and no file is left at its path.
    assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(page).getStatus());
    assertFalse(new File(service.getFilePath(page)).exists());
    assertFalse(service.hasItem(""));
    assertNull(downloadNotification());
  }

  @Test
  public void deleteRemovesCachedFileOrReportsWhyNot() throws Exception {
    String key = url("delete.mp3");
    download(key);
    android.runUntil(() -> service.isItemCached(key));
    String path = service.getFilePath(key);
    android.app.startService(android.audioCacheIntent("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.DELETE")
        .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", key));
    android.runUntil(() -> android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.DELETED",
        "com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", key) != null);
    assertEquals(path, android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.DELETED",
        "com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", key).getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.TO_PATH"));
    // After DELETED, the file is gone, the downloaded flag is cleared and the status is back to
    // READY.
    assertFalse(new File(path).exists());
    assertFalse(service.isItemCached(key));
    assertEquals(CacheItem.CacheStatus.READY, service.getItem(key).getStatus());

    // A folder that still holds a file cannot be removed by File.delete, so deleting this entry
    // has to fail.
    File folder = Files.createTempDirectory("folder").toFile();
    File inside = new File(folder, "inside");
    assertTrue(inside.createNewFile());
    String folderKey = url("folder.mp3");
    service.cache.setPath(folderKey, folder.getPath());
    service.setItemFlag(folderKey, true);
    // true means only that a delete was started; its failure arrives later as an ERROR broadcast
    // naming the folder.
    assertTrue(service.deleteCachedFile(folderKey));
    android.runUntil(() -> android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.ERROR",
        "com.E.L.I.lab.dev3939.andapps077.extra.FILE", folderKey) != null);
    assertEquals(android.app.getString(R.string.unable_to_delete_file, folder.getPath()),
        android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.ERROR",
            "com.E.L.I.lab.dev3939.andapps077.extra.FILE", folderKey).getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.ERROR_MESSAGE"));
    // Removing the folder by hand also shows that it was left in place.
    assertTrue(inside.delete() && folder.delete());

    // An unknown key gives false, with nothing to delete.
    assertFalse(service.deleteCachedFile(url("unknown.mp3")));
  }

  @Test
  public void savesAndLoadsCacheFiles() throws Exception {
    service.switchFile("first.cache", true);
    android.runUntil(() -> android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.ERROR",
        "com.E.L.I.lab.dev3939.andapps077.extra.FILE", "") != null);
    String key = url("saved.mp3");
    service.setItemFlag(key, true);
    service.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
    // No FILENAME is given, yet SAVED names first.cache, the file switched to above.
    android.app.startService(android.audioCacheIntent("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.SAVE_CACHE"));
    android.runUntil(() -> android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.SAVED",
        "com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", "first.cache") != null);
    File file = android.app.getFileStreamPath("first.cache");
    JSONObject entry = new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONObject(key);
    assertTrue(entry.getBoolean("downloaded"));
    assertEquals("DOWNLOADED", entry.getString("status"));

    // Called directly instead of through startService; nothing has changed since the last save, so
    // ONLY_IF_CHANGED is expected to start no saver.
    service.onStartCommand(android.audioCacheIntent("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.SAVE_CACHE")
        .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.ONLY_IF_CHANGED", true), 0, 99);
    // peek leaves the queue of started services unchanged.
    assertNull(shadowOf(android.app).peekNextStartedService());

    // A change made after the saver has written the map and before its reply arrives stays unsaved
    String third = url("third.mp3");
    service.setItemFlag(third, true);
    // An unconditional save queues a saver start, which is taken and run by hand so the file is
    // written now while its reply is still undelivered.
    service.onStartCommand(android.audioCacheIntent("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.SAVE_CACHE"), 0, 100);
    Intent save = shadowOf(android.app).getNextStartedService();
    // onHandleIntent runs here on the test thread, so first.cache is written before the next line.
    Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
    Thread.sleep(5);
    service.setStatus(third, CacheItem.CacheStatus.DOWNLOADED);
    Thread.sleep(5);
    // Cleared so only the reply of this save can end the wait.
    android.broadcasts.clear();
    android.runUntil(() -> android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.SAVED",
        "com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", "first.cache") != null);
    // ONLY_IF_CHANGED now starts a saver, because third's DOWNLOADED status came after the copy
    // that was written.
    service.onStartCommand(android.audioCacheIntent("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.SAVE_CACHE")
        .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.ONLY_IF_CHANGED", true), 0, 101);
    assertNotNull(shadowOf(android.app).peekNextStartedService());
    android.broadcasts.clear();
    android.runUntil(() -> android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.SAVED",
        "com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", "first.cache") != null);
    // The second save wrote third as DOWNLOADED.
    assertEquals("DOWNLOADED", new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONObject(third).getString("status"));

    service.switchFile("second.cache", false);
    String other = url("other.mp3");
    service.setItemFlag(other, true);
    // Registering null for first.cache is followed, on the switch back, by a LOADED broadcast,
    // that is, a read from disk.
    AudioCacheService.registerCacheMap("first.cache", null);
    service.switchFile("first.cache", true);
    android.runUntil(() -> android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.LOADED",
        "com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", "first.cache") != null);
    // The entry saved in first.cache and the one set while on second.cache are both cached
    // afterwards.
    assertTrue(service.isItemCached(key) && service.isItemCached(other));
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(key).getStatus());

    AudioCacheMap loaded = service.cache;
    android.broadcasts.clear();
    // LOAD_CACHE without FILENAME reloads first.cache, the current file, and the service ends up
    // with a new map object.
    android.app.startService(android.audioCacheIntent("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.LOAD_CACHE"));
    android.runUntil(() -> android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.LOADED",
        "com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", "first.cache") != null);
    assertNotSame(loaded, service.cache);
    assertTrue(service.isItemCached(key) && service.isItemCached(other));
  }

  @Test
  public void mergeAndDeleteJoinsAnotherFile() throws Exception {
    String merged = url("merged.mp3");
    service.setItemFlag(merged, true);
    // Saves the current entries, merged included, to merge.cache.
    android.app.startService(android.audioCacheIntent("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.SAVE_CACHE")
        .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", "merge.cache"));
    android.runUntil(() -> android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.SAVED",
        "com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", "merge.cache") != null);
    service.switchFile("main.cache", false);
    String kept = url("kept.mp3");
    service.setItemFlag(kept, true);
    // After the switch to main.cache the merged key is no longer cached.
    assertFalse(service.isItemCached(merged));

    // The loader is started directly with MERGE_AND_DELETE; the service is then expected to add
    // the loaded entries to its current map and delete the file.
    android.app.startService(new Intent(android.app, AudioCacheLoader.class)
        .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", "merge.cache")
        .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.MERGE_AND_DELETE", true));
    File file = android.app.getFileStreamPath("merge.cache");
    // Waits for both the LOADED broadcast and the removal of merge.cache.
    android.runUntil(() -> android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.LOADED",
        "com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", "merge.cache") != null && !file.exists());
    assertTrue(service.isItemCached(merged) && service.isItemCached(kept));
    // isNotFound is true once the merged file is gone.
    assertTrue(AudioCacheService.isNotFound(android.app, "merge.cache"));
  }

  @Test
  public void downloadEndingAfterSwitchIsRecordedInItsOwnFile() throws Exception {
    service.switchFile("a.cache", true);
    String key = url("late.mp3");
    // The download starts while a.cache is active, and the switch to b.cache happens before it
    // ends.
    service.download(key, false, true, autoplayIntent());
    service.switchFile("b.cache", false);
    android.runUntil(() -> android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.DOWNLOADED",
        "com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", key) != null);

    String path = android.broadcast("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.DOWNLOADED",
        "com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", key).getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.TO_PATH");
    assertEquals(200000, new File(path).length());
    // The finished download is recorded in a.cache, the file active when it started, with its
    // path, flag and DOWNLOADED status.
    JSONObject entry = new JSONObject(new String(Files.readAllBytes(android.app.getFileStreamPath("a.cache").toPath())))
        .getJSONObject(key);
    assertTrue(entry.getBoolean("downloaded"));
    assertEquals(path, entry.getString("path"));
    assertEquals("DOWNLOADED", entry.getString("status"));
    assertEquals(1, autoplays());
    assertNull(downloadNotification());
  }
}
