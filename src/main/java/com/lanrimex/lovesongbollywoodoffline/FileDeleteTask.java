/*
 * Deletes the file at the first path argument on AsyncTask's background thread and hands
 * File.delete's result to the callback on the main thread.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and reports the result on it.
//
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback {
        void onFileDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;


    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }


    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only paths[0] is used; delete returns false when the file is missing or cannot be
        // removed.
        return (new File(paths[0])).delete();
    }


    @Override
    protected void onPostExecute(Boolean deleted)
    {
        // A null callback is allowed, and the result is then dropped.
        if (callback != null) {
            callback.onFileDeleted(deleted);
        }
    }
}
