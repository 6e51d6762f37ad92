/*
 * Runs the services, loopers and AsyncTasks of a Robolectric test the way a device would. A test
 * builds one per test, which clears static state left by earlier tests and sends AsyncTask work to
 * a real thread pool. The test then gets services through service, registers binds through
 * bindable, and calls settle after each action. settle repeats four steps, delivering recorded
 * starts, idling loopers, waiting for pool jobs and destroying stopped services, until one round
 * finds nothing to do. The maps keyed by service class name connect these steps.
 */
package com.lormelin.momolandnewsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the system's part under Robolectric, which records started services and binds but runs
 * none: it creates each service the app starts or binds (one instance per class while it runs),
 * hands bound clients its binder, delivers its start intents, runs AsyncTasks on real threads,
 * idles the main and background loopers, and destroys a service once it stops itself.
 */
public class AndroidHost {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers of the created services, keyed by class name; service reuses an entry, isRunning
	 * reports whether one exists, and destroyStopped removes it.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * The start id of each service's latest delivered start, compared with its stopSelf id to tell
	 * whether every start has been handled.
	 */
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	/**
	 * Class names made bindable; destroyStopped never destroys these.
	 */
	private final Set<String> bound = new HashSet<>();
	/**
	 * Intents registered by bindable, compared through FilterComparison, so extras are ignored
	 * while action, component, data and categories must match.
	 */
	private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
	/**
	 * Counts AsyncTask jobs that are queued or running on taskThreads; settle keeps waiting while
	 * it is above zero.
	 */
	private final AtomicInteger pendingTasks = new AtomicInteger();
	private final ExecutorService taskThreads = Executors.newCachedThreadPool();
	/**
	 * One counter for all services, so start ids only grow across the whole test.
	 */
	private int startId;

	public AndroidHost() {
		// Robolectric keeps static fields between tests; a device starts each run in a new process.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
		ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
		// The playlist managers hold their current playlist in static state as well, so it is
		// cleared here the same way.
		Audio343940_PlaylistManager.setCurrentPlaylist(null);
		Audio344113_PlaylistManager.setCurrentPlaylist(null);
		Audio344058_PlaylistManager.setCurrentPlaylist(null);
		// As on a device, java.io.tmpdir is the app's cache directory.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// The counter goes up before the job is handed to the pool, so settle never sees zero
		// between submission and start.
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			pendingTasks.incrementAndGet();
			taskThreads.execute(() -> {
				try {
					command.run();
				} finally {
					pendingTasks.decrementAndGet();
				}
			});
		});
	}

	/**
	 * The running instance of a service, created on first use.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = running.get(serviceClass.getName());
		if (controller == null) {
			// create runs onCreate once; later calls return the same instance until destroyStopped
			// removes it.
			controller = Robolectric.buildService(serviceClass).create();
			running.put(serviceClass.getName(), controller);
		}
		return (T) controller.get();
	}

	/**
	 * Makes a service bindable, before an activity binds it, for the intents the app binds it
	 * with: its component alone or with one of the given actions. As on a device, a bound service
	 * is not destroyed when it stops itself.
	 */
	public AndroidHost bindable(Class<? extends Service> serviceClass, String... actions) {
		// Created first because its onBind is called below, once for each intent.
		Service service = service(serviceClass);
		bound.add(serviceClass.getName());
		ComponentName component = new ComponentName(app, serviceClass);
		List<Intent> intents = new ArrayList<>();
		intents.add(new Intent().setComponent(component));
		for (String action : actions) {
			intents.add(new Intent(action).setComponent(component));
		}
		for (Intent intent : intents) {
			// The binder from onBind is registered with Robolectric for this intent, and is what a
			// client binding with a matching intent receives.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
			// Remembered so deliverStarts can skip the start record Robolectric writes for a bind
			// with this intent.
			bindIntents.add(new Intent.FilterComparison(intent));
		}
		return this;
	}

	public boolean isRunning(Class<? extends Service> serviceClass) {
		return running.containsKey(serviceClass.getName());
	}

	/**
	 * Delivers every start intent and runs everything it sets off, until nothing is left to do
	 * now (delayed tasks stay queued) or the time is up.
	 */
	public void settle() {
		settle(10000);
	}

	public void settle(long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		// When the time runs out the loop simply stops, with no error, even if work is still
		// pending.
		while (System.currentTimeMillis() < end) {
			boolean worked = deliverStarts();
			ShadowLooper.idleMainLooper();
			// Walks a copy, so a looper set that changes while loopers are idled does not break
			// the loop.
			for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
				if (looper != Looper.getMainLooper()) {
					shadowOf(looper).idle();
				}
			}
			// Results of pool jobs arrive as messages on the main looper, so after a 10 ms pause
			// the loop goes round again to deliver them.
			if (pendingTasks.get() > 0) {
				worked = true;
				sleep();
			}
			// Destroying a service counts as work, since onDestroy may post messages or start
			// services.
			worked |= destroyStopped();
			// Only a round that did nothing, with the main looper idle and no start waiting, ends
			// the loop.
			if (!worked && shadowOf(Looper.getMainLooper()).isIdle()
					&& shadowOf(app).peekNextStartedService() == null) {
				return;
			}
		}
	}

	private boolean deliverStarts() {
		boolean delivered = false;
		Intent intent;
		// getNextStartedService takes the record off the queue, unlike the peek used in settle.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			delivered = true;
			// Robolectric records a bind as a start too; a device starts no service for a bind.
			if (bindIntents.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			try {
				Class<? extends Service> serviceClass =
						Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(serviceClass);
				// Each delivered start takes the next id and becomes that service's latest.
				lastStartIds.put(serviceClass.getName(), ++startId);
				running.get(serviceClass.getName()).withIntent(intent).startCommand(0, startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return delivered;
	}

	private boolean destroyStopped() {
		boolean destroyed = false;
		for (String name : new ArrayList<>(running.keySet())) {
			ServiceController<? extends Service> controller = running.get(name);
			ShadowService shadow = shadowOf(controller.get());
			Integer lastStartId = lastStartIds.get(name);
			// Stopped means stopSelf() with no id, or a stop with the id of the latest start;
			// stopSelf with an older id leaves the service running, as on a device. With starts 3
			// and 4 delivered, stopping with 3 is not enough and stopping with 4 is. The null
			// check comes before the comparisons, which unbox lastStartId.
			boolean stopped = shadow.isStoppedBySelf() || lastStartId != null
					&& (shadow.getStopSelfId() == lastStartId || shadow.getStopSelfResultId() == lastStartId);
			if (stopped && !bound.contains(name)) {
				running.remove(name);
				// destroy runs the service's onDestroy; the next service call for this class
				// creates a new instance.
				controller.destroy();
				destroyed = true;
			}
		}
		return destroyed;
	}

	private static void sleep() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so the thread's interruption is not lost.
			Thread.currentThread().interrupt();
		}
	}
}
