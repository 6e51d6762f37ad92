package com.lormelin.momolandnewsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private final Map<String, Integer> lastStartIds = new HashMap<>();
	private final Set<String> bound = new HashSet<>();
	private final AtomicInteger pendingTasks = new AtomicInteger();
	private final ExecutorService taskThreads = Executors.newCachedThreadPool();
	private int startId;

	public AndroidHost() {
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
	 * The running instance of a service, created (and made bindable) on first use.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = running.get(serviceClass.getName());
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			running.put(serviceClass.getName(), controller);
			ComponentName component = new ComponentName(app, serviceClass);
			shadowOf(app).setComponentNameAndServiceForBindService(component,
					controller.get().onBind(new Intent().setComponent(component)));
		}
		return (T) controller.get();
	}

	/**
	 * Makes the given services bindable before an activity binds them. As on a device, a bound
	 * service is not destroyed when it stops itself.
	 */
	@SafeVarargs
	public final AndroidHost bindable(Class<? extends Service>... serviceClasses) {
		for (Class<? extends Service> serviceClass : serviceClasses) {
			service(serviceClass);
			bound.add(serviceClass.getName());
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
		while (System.currentTimeMillis() < end) {
			boolean worked = deliverStarts();
			ShadowLooper.idleMainLooper();
			for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
				if (looper != Looper.getMainLooper()) {
					shadowOf(looper).idle();
				}
			}
			if (pendingTasks.get() > 0) {
				worked = true;
				sleep();
			}
			worked |= destroyStopped();
			if (!worked && shadowOf(Looper.getMainLooper()).isIdle()
					&& shadowOf(app).peekNextStartedService() == null) {
				return;
			}
		}
	}

	private boolean deliverStarts() {
		boolean delivered = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			delivered = true;
			try {
				Class<? extends Service> serviceClass =
						Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(serviceClass);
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
			boolean stopped = shadow.isStoppedBySelf() || lastStartId != null
					&& (shadow.getStopSelfId() == lastStartId || shadow.getStopSelfResultId() == lastStartId);
			if (stopped && !bound.contains(name)) {
				running.remove(name);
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
			Thread.currentThread().interrupt();
		}
	}
}
