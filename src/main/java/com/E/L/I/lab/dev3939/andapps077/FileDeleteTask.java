/*
 * Deletes one file off the main thread through AsyncTask and passes a yes-or-no result to a
 * callback on the main thread. The path is the first argument to execute, and success means the
 * file is absent afterwards, whether or not this task removed it.
 */
package com.E.L.I.lab.dev3939.andapps077;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells a callback, on the main thread, whether it is gone
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  /**
   * Told the result of the delete
   */
  public interface Callback {

    /**
     * Reports the result of the delete
     *
     * @param deleted true if the file is gone, false if it could not be deleted
     */
    void onDeleted(boolean deleted);
  }

  private final Callback callback;

  /**
   * Creates a task that reports to the given callback
   *
   * @param callback the callback
   */
  public FileDeleteTask(final Callback callback) {
    this.callback = callback;
  }

  /**
   * Deletes the file at the given path
   *
   * @param paths the path of the file
   * @return true if the file is gone, false otherwise
   */
  @Override
  protected Boolean doInBackground(final String... paths) {
    // Only the first path is used; further arguments are ignored.
    File file = new File(paths[0]);
    // A missing file gives true through the exists check; a folder that still holds files is not
    // removed by delete and still exists, so it gives false.
    return file.delete() || !file.exists();
  }

  /**
   * Hands the result to the callback
   *
   * @param deleted true if the file is gone, false otherwise
   */
  @Override
  protected void onPostExecute(final Boolean deleted) {
    // Runs on the main thread after doInBackground; the callback is stored as given, so a null one
    // fails here.
    callback.onDeleted(deleted);
  }
}
