/*
 * Runs a BackgroundCallback through AsyncTask. The constructor starts execution at once.
 * onBackground receives the stored object on a worker thread, and onPost receives its result on
 * the main thread.
 */
package utils;

import android.os.AsyncTask;

public class customAsyncTask extends AsyncTask<Object,Object,Object> {
    public BackgroundCallback callback;
    Object obj;
    public customAsyncTask(BackgroundCallback cb,Object o) {
        callback = cb;
        this.obj = o;
        execute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return callback.onBackground(obj);
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        callback.onPost(o);
    }
}
