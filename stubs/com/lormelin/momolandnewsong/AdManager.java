package com.lormelin.momolandnewsong;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad. The screens call it
 * where the content ad would go, so the ad layout stays empty.
 */
public class AdManager {

	public static void show(Activity activity, LinearLayout adLayout) {
	}

	public static void refresh() {
	}
}
