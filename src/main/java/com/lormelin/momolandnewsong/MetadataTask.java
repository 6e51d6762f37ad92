/*
 * Gives the track-info readers one AsyncTask shape. execute's first argument goes to read on a
 * worker thread. The Runnable that read returns is run on the main thread, unless the task was
 * cancelled first.
 */
package com.lormelin.momolandnewsong;

import android.os.AsyncTask;

/**
 * Base of the track-info readers, so a screen can keep whichever one runs in one field and cancel
 * it when the dialog goes away. A reader works off the main thread on one source and hands what
 * it found to the main thread, and not at all once it has been cancelled.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Runnable> {

	@SafeVarargs
	@Override
	protected final Runnable doInBackground(Params... sources) {
		// Only the first argument given to execute is read; any further ones are ignored.
		return read(sources[0]);
	}

	/**
	 * Reads the source on the worker thread and returns the delivery of its result to the caller.
	 */
	protected abstract Runnable read(Params source);

	/**
	 * AsyncTask skips this for a cancelled task, so a closed dialog hears nothing.
	 */
	@Override
	protected final void onPostExecute(Runnable delivery) {
		// read must return a non-null Runnable, or this throws on the main thread.
		delivery.run();
	}
}
