/*
 * Wraps one activity, started through Robolectric's ActivityController, in steps a test can chain,
 * each returning this after the host settles. device() prepares the host the screens expect:
 * three-second tracks, mounted external storage and the two services bindable. row lays the
 * RecyclerView out at a fixed size before looking up a holder, because holders exist only for rows
 * that were laid out. describe() turns the title, the rows, the player bar, the option checks and
 * the latest dialog and toast into one string, so tests compare whole screens. rotate and open
 * replace the controller, so activity() always returns the current instance.
 */
package com.lormelin.momolandnewsong;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.concurrent.TimeUnit;

/**
 * A launched screen, used the way a user does: tap a row, long-press it and pick a context-menu
 * entry, press the player buttons, drag the seek bar, pick options, rotate, leave and come back.
 * Each step lets the host run what it sets off. describe() tells what the screen shows.
 */
public class Screen {

	/** Every shipped track is three seconds long, as the device's media engine reads it. */
	static final int TRACK_MILLIS = 3000;

	final AndroidHost host;
	private final Class<? extends Activity> screenClass;
	/**
	 * Replaced by rotate and open; every step reaches the activity through activity() so it uses
	 * the current one.
	 */
	private ActivityController<? extends Activity> controller;

	/**
	 * A device prepares a managed dialog each time it is shown and keeps it over a rotation;
	 * Robolectric's activity prepares it only once and keeps none, so the framework's own dialog
	 * handling runs instead (apply with @Config(shadows = Screen.DeviceDialogs.class)).
	 */
	@Implements(Activity.class)
	public static class DeviceDialogs extends ShadowActivity {
		/**
		 * The activity this shadow belongs to, whose real dialog methods the reflector calls.
		 */
		@RealObject
		private Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// Through the @Direct methods of Dialogs the call reaches Activity's real method body,
			// skipping this shadow, so the framework's managed-dialog code runs.
			return reflector(Dialogs.class, activity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(Dialogs.class, activity).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(Dialogs.class, activity).removeDialog(id);
		}
	}

	@ForType(Activity.class)
	interface Dialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	static AndroidHost device() {
		// Each source the shadow player opens reports TRACK_MILLIS as its length, with no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// Code that checks the storage state sees it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return new AndroidHost().bindable(AudioService.class, "com.lormelin.momolandnewsong.audio.action.START")
				.bindable(AudioCacheService.class);
	}

	Screen(AndroidHost host, Class<? extends Activity> screenClass) {
		this.host = host;
		this.screenClass = screenClass;
		// The constructor launches the screen at once.
		open();
	}

	Activity activity() {
		return controller.get();
	}

	private View row(int position) {
		RecyclerView recycler = activity().findViewById(R.id.recycler);
		// Measures the list at 480 by 4000 pixels and lays it out so the adapter binds holders; a
		// row that has not been laid out has no holder, and the lookup below would fail on null.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 4000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	Screen tap(int position) {
		row(position).performClick();
		host.settle();
		return this;
	}

	/** The context menu a long press on the row opens. */
	ContextMenu longPress(int position) {
		// The row fills the menu through createContextMenu, as a long press would, with no touch
		// event.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity());
		row(position).createContextMenu(menu);
		return menu;
	}

	/** The entry of that group in a context menu, or null when the menu lists none. */
	static MenuItem entry(ContextMenu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Picks the context-menu entry of that group that the row's menu lists. */
	Screen contextItem(int position, int group) {
		MenuItem chosen = entry(longPress(position), group);
		if (chosen == null) {
			// Fails with a readable message instead of passing null on.
			throw new AssertionError("the context menu of row " + position + " lists no group " + group);
		}
		activity().onContextItemSelected(chosen);
		host.settle();
		return this;
	}

	/** True when the list has a row at that position. */
	boolean hasRow(int position) {
		RecyclerView.Adapter<?> adapter = ((RecyclerView) activity().findViewById(R.id.recycler)).getAdapter();
		// A list with no adapter yet counts as having no rows.
		return adapter != null && position >= 0 && position < adapter.getItemCount();
	}

	Screen click(int viewId) {
		activity().findViewById(viewId).performClick();
		host.settle();
		return this;
	}

	Menu optionsMenu() {
		// Runs pending main-looper work first, so the toolbar menu is inflated and up to date.
		ShadowLooper.idleMainLooper();
		return ((Toolbar) activity().findViewById(R.id.toolbar)).getMenu();
	}

	/** Picks an options-menu entry; false when the menu does not offer it. */
	boolean option(int itemId) {
		if (!select(itemId)) {
			return false;
		}
		host.settle();
		return true;
	}

	/** Picks an options-menu entry without letting what it starts run yet. */
	boolean select(int itemId) {
		MenuItem item = optionsMenu().findItem(itemId);
		if (item == null) {
			return false;
		}
		// Unlike option(), this does not settle, so a test can observe the state in between, as
		// refreshing() does.
		activity().onOptionsItemSelected(item);
		return true;
	}

	/** True while the refresh entry shows its spinner. */
	boolean refreshing() {
		MenuItem refresh = optionsMenu().findItem(R.id.refresh);
		return refresh != null && refresh.isActionViewExpanded();
	}

	/** Drags the seek bar as a user's finger does. */
	Screen drag(int millis) {
		SeekBar seekBar = activity().findViewById(R.id.seekbar);
		// Calls the listener with fromUser true, as a finger drag does; the bar's own progress is
		// not set here.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
		host.settle();
		return this;
	}

	/** Lets the clock run, so tracks play on. */
	Screen play(long millis) {
		// Advances the main looper's clock, so a track's completion fires once TRACK_MILLIS has
		// passed.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		host.settle();
		return this;
	}

	Screen rotate() {
		// recreate gives a new activity instance with saved state carried over, like a rotation.
		controller = controller.recreate();
		host.settle();
		return this;
	}

	/** Leaves the screen and starts it again, as after a restart of the app. */
	Screen restart() {
		close();
		return open();
	}

	Screen close() {
		// Full teardown; open() then builds a fresh activity with no saved state.
		controller.pause().stop().destroy();
		host.settle();
		return this;
	}

	Screen open() {
		controller = Robolectric.buildActivity(screenClass).setup();
		host.settle();
		return this;
	}

	Screen back() {
		// Settles while stopped, then restarts the same instance, as when the user returns from
		// another app.
		controller.pause().stop();
		host.settle();
		controller.restart().start().resume();
		host.settle();
		return this;
	}

	/** Answers the screen's last permission prompt as a user who allows it. */
	Screen allow() {
		ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		// A new int array is all zeros, and zero is PERMISSION_GRANTED, so every requested
		// permission is answered as granted.
		activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[request.requestedPermissions.length]);
		host.settle();
		return this;
	}

	Intent nextStartedActivity() {
		// Each call takes one started activity off the shadow application's queue.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(View root, int id) {
		View view = root.findViewById(id);
		// Hidden or non-text views read as "", so describe shows nothing for them rather than text
		// that is not on screen.
		return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}

	private static boolean visible(View root, int id) {
		View view = root.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	/** The title, the rows (the current one marked), the player bar, and any dialog or toast. */
	String describe() {
		Activity activity = activity();
		StringBuilder out = new StringBuilder();
		out.append("== ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		TrackAdapter adapter = (TrackAdapter) recycler.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			View row = row(i);
			// An activated row gets a " > " mark, so the current track reads as " > title -
			// description".
			out.append(row.isActivated() ? " > " : "   ").append(text(row, R.id.row_title)).append(" - ")
					.append(text(row, R.id.row_description));
			String url = adapter.getItem(i).url;
			// Cache details appear only when the cache service runs and tracks that URL, as
			// "{cache state, saved}".
			if (host.isRunning(AudioCacheService.class) && host.service(AudioCacheService.class).isTracked(url)) {
				CacheItem cached = host.service(AudioCacheService.class).getCacheItem(url);
				out.append("  {cache ").append(cached.state).append(cached.saved ? ", saved" : "").append('}');
			}
			out.append('\n');
		}
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// A visible pause button means the player is playing; the line ends with progress/max and
		// "(off)" when the seek bar is disabled.
		out.append("[").append(visible(activity.getWindow().getDecorView(), R.id.pause) ? "Pause" : "Play").append("] ")
				.append(text(activity.getWindow().getDecorView(), R.id.track_title)).append("  ")
				.append(text(activity.getWindow().getDecorView(), R.id.time_current)).append(" / ")
				.append(text(activity.getWindow().getDecorView(), R.id.time_total)).append("  seek ")
				.append(seekBar.getProgress()).append('/').append(seekBar.getMax()).append(seekBar.isEnabled() ? "" : " (off)")
				.append('\n');
		Menu menu = optionsMenu();
		// Preparing the menu first makes the check marks reflect the current state.
		activity.onPrepareOptionsMenu(menu);
		out.append("shuffle ").append(checked(menu, R.id.shuffle_mode_on, R.id.shuffle_mode_off)).append(", repeat ")
				.append(checked(menu, R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all)).append('\n');
		if (refreshing()) {
			out.append("(refreshing)\n");
		}
		// Only the latest dialog is shown, and only while it is showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("dialog:");
			appendTexts(dialog.getWindow().getDecorView(), out);
			out.append('\n');
		}
		// ShadowToast keeps the latest toast, which may come from an earlier step.
		if (ShadowToast.getLatestToast() != null) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		return out.toString();
	}

	/**
	 * Gives the title of the first checked item, or "?" when none is checked; an id missing from
	 * the menu throws.
	 */
	private static String checked(Menu menu, int... itemIds) {
		for (int itemId : itemIds) {
			if (menu.findItem(itemId).isChecked()) {
				return menu.findItem(itemId).getTitle().toString();
			}
		}
		return "?";
	}

	/**
	 * Depth-first over visible views, collecting non-empty texts with newlines flattened so a
	 * dialog stays on one line; a hidden group skips all of its children.
	 */
	private static void appendTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				appendTexts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
