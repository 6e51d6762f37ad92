package com.lormelin.momolandnewsong;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player preferences shared by the audio screens.
 */
public class PodcastPreferences {

	private static final String PREFERENCES_NAME = "com.lormelin.momolandnewsong.PodcastPreferences";
	private static final String PLAYER_TYPE_KEY = "PLAYER_TYPE";

	/**
	 * STREAM unless another player type was stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return PlayerType.valueOf(preferences.getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
	}
}
