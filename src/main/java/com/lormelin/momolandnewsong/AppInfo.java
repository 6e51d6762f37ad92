/*
 * Looks up the app's display name either as the raw label resource id or as a resolved string,
 * falling back to the package manager's label.
 */
package com.lormelin.momolandnewsong;

import android.content.Context;

/**
 * The app's name, for texts that mention it.
 */
public class AppInfo {

	/**
	 * The string resource of the app's label, or 0 when the label is not a resource.
	 */
	public static int getAppName(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The name from the given resource, or the package manager's label when the resource is 0 or -1.
	 */
	public static String getAppName(Context context, int nameRes) {
		// Both 0 and -1 count as no resource id given.
		if (nameRes != 0 && nameRes != -1) {
			return context.getString(nameRes);
		}
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
