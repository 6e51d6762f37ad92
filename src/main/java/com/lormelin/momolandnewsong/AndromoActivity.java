/*
 * Subclasses run inside a fixed order of steps. onCreate installs the layout and then the toolbar.
 * onPostCreate then reads the toolbar's colour for onToolbarSwatchReady and posts the ad load to
 * the window's message queue. The Up arrow's visibility comes from isParentReachable. What Up
 * actually does comes from findParentClass, which ParentChecker uses as well, so both agree on
 * which parent name resolves.
 */
package com.lormelin.momolandnewsong;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: it sets the content view and the toolbar, shows Up only when a
 * parent screen can be reached, tells the screen the toolbar's colours, and asks it to load its
 * ad once the screen is laid out.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent can be reached with Up.
	 */
	public static class ParentChecker {

		/**
		 * In the "material" navigation style Up leads to the first parent class the screen names
		 * that this app declares as an activity.
		 */
		public boolean isReachable(Activity activity, String navigationStyle) {
			// Any other navigation style, or an activity not based on this class, gives false even
			// when its parent names would resolve.
			return "material".equals(navigationStyle) && activity instanceof AndromoActivity
					&& ((AndromoActivity) activity).findParentClass() != null;
		}
	}

	/**
	 * Sets the screen's layout, which holds a toolbar with the id toolbar when the toolbar is on.
	 */
	protected abstract void setContentView();

	/**
	 * When false, onCreate installs no support action bar and onPostCreate reports -1 as the
	 * background colour.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * True when the screen colours the status bar itself from the theme's dark primary colour.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * A detail screen goes back on Up; any other screen goes to its parent.
	 */
	protected abstract boolean isDetailActivity();

	/**
	 * Only decides whether the toolbar shows the Up arrow; onOptionsItemSelected picks the target
	 * on its own through findParentClass.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * Class names tried in order by findParentClass, so the first one declared as an activity of
	 * this app wins. It must not be null, because the loop iterates it directly; an empty array
	 * makes Up always finish.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * The toolbar's background and title colours, each -1 when there is none.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int titleTextColor);

	/**
	 * Runs once the screen is laid out, when its ad can be loaded.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the toolbar lookup, because findViewById searches the layout this call
		// installs.
		setContentView();
		if (getHandleCustomWindowColor()) {
			// Resolved from the current theme's attribute, so each screen's theme decides the
			// status bar colour.
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
		}
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			// A layout without a toolbar view is skipped rather than failing.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					// Only shows or hides the arrow; the press itself is handled in
					// onOptionsItemSelected.
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
				}
			}
		}
	}

	/**
	 * After the screen's own onCreate, so the views the screen colours exist.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1 marks a colour that could not be read.
		int backgroundColor = -1;
		int titleTextColor = -1;
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			Drawable background = toolbar.getBackground();
			// Only a plain colour background yields a value; a gradient, an image or a null
			// background leaves -1.
			if (background instanceof ColorDrawable) {
				backgroundColor = ((ColorDrawable) background).getColor();
			}
		}
		onToolbarSwatchReady(backgroundColor, titleTextColor);
		// Posted so the ad load runs in a later main-thread message, after the creation callbacks
		// have returned.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				// The screen may have been closed between posting and running; no ad is loaded
				// then.
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		// Falls back to the window title whenever getSupportActionBar returns null.
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			setTitle(titleRes);
		}
	}

	/**
	 * Ends the screens' menu set-up; a hidden menu is not shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
		// Short-circuits, so the superclass is not consulted when the menu is hidden; returning
		// false tells the framework not to display the menu.
		return !hideMenu && super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow. A detail screen, or one for which none of the parent names resolve, just
		// finishes and returns to whatever lies beneath it.
		if (item.getItemId() == android.R.id.home) {
			String parent = findParentClass();
			if (isDetailActivity() || parent == null) {
				finish();
			} else {
				// FLAG_ACTIVITY_CLEAR_TOP closes every screen above an instance of the parent
				// already in the task, so Up does not pile a second parent on top of this screen.
				startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			// Consumed in both branches, so the superclass never handles home as well.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private String findParentClass() {
		for (String className : getParentClassNamesArray()) {
			try {
				// getActivityInfo throws NameNotFoundException for a component this app does not
				// declare, which is how undeclared names are skipped. Example: with names {X, Y}
				// where only Y is in the manifest, Y is returned.
				getPackageManager().getActivityInfo(new ComponentName(this, className), 0);
				return className;
			} catch (PackageManager.NameNotFoundException e) {
				// Not an activity of this app; try the next.
			}
		}
		// No target: Up finishes the screen and ParentChecker reports false.
		return null;
	}
}
