/*
 * Runs lookUp for one source on the worker thread that AsyncTask uses for doInBackground, and the
 * result goes to onPostExecute.
 */
package com.solrefen.offline.henzproduction;

import android.os.AsyncTask;

/**
 * Looks up the info of one track on a worker thread; subclasses hand the result to their
 * listener in onPostExecute, on the UI thread. A cancelled task hands on nothing.
 *
 * @param <P> what the track is read from
 * @param <R> the info read
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    @SafeVarargs
    @Override
    protected final R doInBackground(P... sources) {
        // Only the first source is read, so execute needs at least one source and any further ones
        // are ignored.
        return lookUp(sources[0]);
    }

    abstract R lookUp(P source);
}
