/*
 * Screens come from -Dscreen, with each name prefixed by the package, or else from every launcher
 * activity of the package. All of them share one device from Screen.device() and one receiver that
 * prints the ringtone service's results. Each screen is opened and printed. Each step then goes
 * through run() and is followed by the screen text, any new permission request and any started
 * intent, with toasts cleared before every step. run() turns a step's words into a Screen call and
 * prints a note instead of failing when a row or menu entry is missing.
 */
package com.lormelin.momolandnewsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command (see README): launches each launcher screen on a Robolectric device, or the
 * ones named in -Dscreen, runs the user's steps from -Dsteps (separated by ';') and prints what
 * the screen shows after each. Steps: tap N, press N (long press: the context menu), menu N GROUP
 * (the entry of that group that the row's context menu lists), click play|pause|stop|prev|next|indicator_shuffle|indicator_repeat,
 * option ID (an options-menu entry, e.g. refresh, share, shuffle_mode_on, repeat_mode_all),
 * drag MS, play MS (let the clock run), allow (answers a permission prompt), rotate, back (leave
 * and come back), restart, and
 * remote URL... (restarts the screen as if its list had last been saved with these remote files).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screen.DeviceDialogs.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<String> screens = new ArrayList<>();
		if (System.getProperty("screen") != null) {
			for (String name : System.getProperty("screen").split(",")) {
				// Names are trimmed, so -Dscreen="A, B" gives two screens.
				screens.add(app.getPackageName() + "." + name.trim());
			}
		} else {
			// Only this package's activities that answer MAIN with LAUNCHER are started.
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
				screens.add(info.activityInfo.name);
			}
		}
		AndroidHost host = Screen.device();
		IntentFilter ringtone = new IntentFilter("com.lormelin.momolandnewsong.SetRingtoneService.RINGTONE_SET");
		ringtone.addAction("com.lormelin.momolandnewsong.SetRingtoneService.ERROR");
		ringtone.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Strips everything up to the last dot, so only RINGTONE_SET or ERROR is printed.
				System.out.println("ringtone service: " + intent.getAction().replaceAll(".*\\.", ""));
			}
		}, ringtone);
		// Kept across steps and screens and compared by identity, so a request is printed only in
		// the step that made it.
		ShadowActivity.PermissionsRequest lastRequest = null;
		for (String screenClass : screens) {
			Screen screen = new Screen(host, Class.forName(screenClass).asSubclass(Activity.class));
			System.out.println("\n# start " + screenClass);
			System.out.print(screen.describe());
			// Without -Dsteps a screen is only opened and printed.
			for (String step : System.getProperty("steps", "").split(";")) {
				if (step.trim().isEmpty()) {
					continue;
				}
				// Drops toasts from earlier steps.
				ShadowToast.reset();
				System.out.println("\n# " + step.trim());
				run(app, screen, step.trim().split("\\s+"));
				System.out.print(screen.describe());
				ShadowActivity.PermissionsRequest request = shadowOf(screen.activity()).getLastRequestedPermission();
				if (request != null && request != lastRequest) {
					System.out.println("asks for: " + String.join(", ", request.requestedPermissions));
				}
				lastRequest = request;
				// Taken once per step; a share, for instance, prints its action and text.
				Intent started = screen.nextStartedActivity();
				if (started != null) {
					System.out.println("started: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
				}
			}
		}
	}

	private static void run(Application app, Screen screen, String[] step) {
		// Row steps check the row first and print a note instead of failing.
		if (step[0].matches("tap|press|menu") && !screen.hasRow(Integer.parseInt(step[1]))) {
			System.out.println("(the list has no row " + step[1] + ")");
			return;
		}
		switch (step[0]) {
			case "tap":
				screen.tap(Integer.parseInt(step[1]));
				break;
			case "press":
				// Prints each entry with its group id, which is the number the menu step takes.
				ContextMenu menu = screen.longPress(Integer.parseInt(step[1]));
				System.out.println("context menu (group, entry):");
				for (int i = 0; i < menu.size(); i++) {
					System.out.println("  " + menu.getItem(i).getGroupId() + " " + menu.getItem(i).getTitle());
				}
				break;
			case "menu":
				// entry is null when the row's menu lists no such group.
				MenuItem entry = Screen.entry(screen.longPress(Integer.parseInt(step[1])), Integer.parseInt(step[2]));
				if (entry == null) {
					System.out.println("(the context menu of row " + step[1] + " has no group " + step[2] + ")");
				} else {
					// Up to a second, as a user waits: a longer download goes on into the next steps.
					screen.activity().onContextItemSelected(entry);
					screen.host.settle(1000);
				}
				break;
			case "click":
				// Maps a resource name to its id; getIdentifier gives 0 for an unknown name.
				screen.click(app.getResources().getIdentifier(step[1], "id", app.getPackageName()));
				break;
			case "option":
				// select returns false when the options menu lacks the entry; refreshing is
				// checked before the settle below.
				if (!screen.select(app.getResources().getIdentifier(step[1], "id", app.getPackageName()))) {
					System.out.println("(the options menu has no " + step[1] + ")");
				} else if (screen.refreshing()) {
					System.out.println("(refreshing)");
				}
				// Settles without a bound, so work started by the option ends before the screen is
				// printed.
				screen.host.settle();
				break;
			case "drag":
				screen.drag(Integer.parseInt(step[1]));
				break;
			case "play":
				screen.play(Long.parseLong(step[1]));
				break;
			case "allow":
				screen.allow();
				break;
			case "rotate":
				screen.rotate();
				break;
			case "back":
				screen.back();
				break;
			case "restart":
				screen.restart();
				break;
			case "remote":
				// As if the screen's list had last been saved with these remote tracks.
				String[] urls = Arrays.copyOfRange(step, 1, step.length);
				String[] types = new String[urls.length];
				Arrays.fill(types, "file");
				Class<?> screenClass = screen.activity().getClass();
				// The list id is the activity's class name, and the folder is "", as for remote
				// files.
				Playlist playlist = new Playlist.PlaylistExpander(screenClass.getName(), "")
						.setSources(urls, urls, new String[0], types).build();
				// The screen is closed before saving and reopened afterwards, so its new start
				// loads the file written here.
				screen.close();
				try {
					new Playlist.PlaylistLoader(playlist).save(app, screenClass.getSimpleName() + "_playlist.json");
				} catch (IOException e) {
					// save's IOException is rethrown unchecked, since run declares no checked
					// exceptions.
					throw new IllegalStateException(e);
				}
				screen.open();
				break;
			default:
				throw new IllegalArgumentException("Unknown step: " + String.join(" ", step));
		}
	}
}
