/*
 * Gives the cache-file services a shared request cycle. Each start records the request in a shared
 * waiting set and queues it for IntentService's worker thread. There onHandleIntent claims the
 * request from the set, runs the subclass's handle, and broadcasts the answer with the request's
 * extras copied in. If the service is destroyed, every request still in the set is answered
 * CANCELLED instead, so each request gets exactly one broadcast.
 */
package com.lormelin.momolandnewsong;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the services that read and write cache files for the cache service, one request at a
 * time off the main thread. Each request is answered by a local broadcast named after the service
 * that echoes the request's extras, so the cache service can match it.
 */
abstract class CacheFileService extends IntentService {

	static final String PREFIX = "com.example.momolandnewsong.";

	/**
	 * Requests not yet handled. Those still waiting when the service is destroyed are answered
	 * CANCELLED, so the cache service does not wait for them for ever.
	 */
	private final Set<Intent> waiting = Collections.synchronizedSet(new HashSet<Intent>());
	private final int notificationId;

	/**
	 * A service started with startForegroundService gives a notification id; 0 for one that is not.
	 */
	CacheFileService(String name, int notificationId) {
		super(name);
		this.notificationId = notificationId;
	}

	/**
	 * Does the request's work and returns the answer: the last part of the broadcast's action.
	 */
	protected abstract String handle(Intent request);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (notificationId != 0) {
			// Started with startForegroundService, so each start must put it in the foreground.
			startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
		}
		// This must come before super.onStartCommand, which queues the request for the worker
		// thread. If the worker reached it first, remove would fail and the request would get no
		// answer.
		waiting.add(intent);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// remove returns false only when onDestroy has already answered this request CANCELLED, so
		// a request is never answered twice.
		if (waiting.remove(intent)) {
			broadcast(handle(intent), intent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The worker thread may still be removing entries while this runs. Iterating a
		// synchronizedSet needs its lock held, or the loop can fail part-way.
		synchronized (waiting) {
			for (Intent intent : waiting) {
				broadcast("CANCELLED", intent);
			}
			waiting.clear();
		}
	}

	private void broadcast(String result, Intent request) {
		// The action is PREFIX, then the subclass's simple name, then ".broadcast.", then the
		// result. For example, a subclass Foo whose handle returns "OK" sends PREFIX +
		// "Foo.broadcast.OK".
		Intent intent = new Intent(PREFIX + getClass().getSimpleName() + ".broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
