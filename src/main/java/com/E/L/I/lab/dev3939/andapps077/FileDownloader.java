/*
 * Fetches one URL into one file on the service's worker thread and reports each stage as a local
 * broadcast whose extras repeat the whole request, so receivers can tell downloads apart. A fetch
 * sends DOWNLOADING, then one PROGRESS per read, then DOWNLOADED. An HTTP status of 400 or more,
 * or any IOException, ends in ERROR with a message. A content type on the refused list ends in
 * CANCELLED before a byte is written, and an existing file without OVERWRITE goes straight to
 * DOWNLOADED with no network call.
 */
package com.E.L.I.lab.dev3939.andapps077;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Background service that fetches a file over HTTP(S) and reports its progress by local broadcasts
 */
public class FileDownloader extends IntentService {

  /**
   * Creates the downloader service
   */
  public FileDownloader() {
    super("FileDownloader");
  }

  /**
   * Fetches FROM_URI into TO_PATH, replying DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
   * ERROR; a file already at TO_PATH is kept and replied DOWNLOADED unless OVERWRITE is true
   *
   * @param intent the request
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
    String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI");
    String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.TO_PATH");
    String accept = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.ACCEPT_HEADER");
    ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.E.L.I.lab.dev3939.andapps077.extra.UNACCEPTABLE_MIME_TYPES");
    File file = new File(path);
    // Any existing file counts as done, even an empty one; only OVERWRITE makes a file at the path
    // be fetched again.
    if (!intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps077.extra.OVERWRITE", false) && file.exists()) {
      broadcastManager.sendBroadcast(reply(intent, "com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.DOWNLOADED"));
      return;
    }
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(uri).openConnection();
      // The Accept header is set only when the request supplies one.
      if (accept != null) connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      // Every 4xx and 5xx is an error; the message reads like "HTTP 404 Not Found", built from the
      // status line.
      if (code >= 400) {
        broadcastManager.sendBroadcast(reply(intent, "com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.ERROR")
            .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.ERROR_MESSAGE", "HTTP " + code + " " + connection.getResponseMessage()));
        return;
      }
      String mimeType = connection.getContentType();
      // Only the media type before any ';' is compared, trimmed and lowercased, so "Text/HTML;
      // charset=utf-8" becomes "text/html"; entries in the list must be lowercase to match.
      if (mimeType != null && unacceptable != null
          && unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
        broadcastManager.sendBroadcast(reply(intent, "com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.CANCELLED"));
        return;
      }
      broadcastManager.sendBroadcast(reply(intent, "com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.DOWNLOADING"));
      // -1 when the server sends no length, and passed on as TOTAL_BYTES unchanged.
      long total = connection.getContentLengthLong();
      long bytes = 0;
      // FileOutputStream truncates an existing file, which is how OVERWRITE replaces it.
      try (InputStream in = connection.getInputStream();
           OutputStream out = new FileOutputStream(file)) {
        // With 64 KiB reads a 200000-byte body needs at least four reads, so at least four
        // PROGRESS broadcasts, the last with PROGRESS_BYTES 200000.
        byte[] buffer = new byte[65536];
        int count;
        while ((count = in.read(buffer)) != -1) {
          out.write(buffer, 0, count);
          bytes += count;
          // PROGRESS_BYTES is the running total, not the size of this read.
          broadcastManager.sendBroadcast(reply(intent, "com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.PROGRESS")
              .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.PROGRESS_BYTES", bytes)
              .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.TOTAL_BYTES", total));
        }
      }
      broadcastManager.sendBroadcast(reply(intent, "com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.DOWNLOADED"));
    } catch (IOException e) {
      // Removes whatever is at the path, a partly written file included, so a later request
      // without OVERWRITE cannot take it for a finished download.
      file.delete();
      broadcastManager.sendBroadcast(reply(intent, "com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.ERROR")
          .putExtra("com.E.L.I.lab.dev3939.andapps077.extra.ERROR_MESSAGE", String.valueOf(e)));
    } finally {
      // Runs on every path, the early returns included, so no connection stays open.
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Builds a reply that carries all the extras of the request
   *
   * @param request the request
   * @param action the action of the reply
   * @return the reply
   */
  private static Intent reply(final Intent request, final String action) {
    Intent responseIntent = new Intent(action);
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // All extras of the request are copied, so every reply carries FROM_URI and TO_PATH for
    // matching.
    responseIntent.putExtras(request);
    return responseIntent;
  }
}
