/*
 * Checks that SetRingtoneService turns a bundled asset into the default ringtone, notification or
 * alarm sound. set() starts the service with the item, its asset folder and the type, then settles
 * the host so the work is done before anything is asserted. Each run adds one RINGTONE_SET or
 * ERROR action to results through the local receiver registered before every test. The main test
 * follows the new default URI into the media store to reach the copied file.
 */
package com.lormelin.momolandnewsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.AudioColumns;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix shared by the service's extras and its broadcast actions.
	 */
	private static final String PREFIX = "com.lormelin.momolandnewsong.SetRingtoneService.";
	private static final String FOLDER = "Audio343940/playlist_819725_681005_343940";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcast actions in the order they arrive, one per set() call.
	 */
	private final List<String> results = new ArrayList<>();
	private final AndroidHost host = new AndroidHost();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// An intent category that is missing from the filter fails the match, so CATEGORY_DEFAULT
		// is listed.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
	}

	private void set(String url, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		// The title is "Track " plus the type number, so each run's media row can be told apart.
		intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(url, "Track " + type, "", AudioItem.TrackType.ASSET));
		intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		app.startService(intent);
		// Runs the service's pending work, so results and the default URI are set when this
		// returns.
		host.settle();
	}

	@Test
	public void eachTypeBecomesTheDefaultFromACopyInItsPublicFolder() throws Exception {
		byte[] track;
		try (InputStream in = app.getAssets().open(FOLDER + "/track1.wav")) {
			track = in.readAllBytes();
		}
		// The three arrays line up by index: type, public folder and media store flag.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM};
		for (int i = 0; i < types.length; i++) {
			set("track1.wav", types[i]);
			// results.get(i) holds the broadcast of the i-th set() call, since each call adds
			// exactly one.
			assertEquals(PREFIX + "RINGTONE_SET", results.get(i));
			Uri chosen = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			try (Cursor row = app.getContentResolver().query(chosen, null, null, null, null)) {
				assertTrue(row.moveToFirst());
				// The DATA column holds the path of the copied file.
				File file = new File(row.getString(row.getColumnIndexOrThrow(AudioColumns.DATA)));
				assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[i]), file.getParentFile());
				assertArrayEquals(track, Files.readAllBytes(file.toPath()));
				assertEquals("Track " + types[i], row.getString(row.getColumnIndexOrThrow(AudioColumns.TITLE)));
				assertTrue(row.getString(row.getColumnIndexOrThrow(AudioColumns.MIME_TYPE)).startsWith("audio/"));
				for (int f = 0; f < flags.length; f++) {
					// Only the flag at this type's index is 1; for an alarm, IS_ALARM is 1 and the
					// other two are 0.
					assertEquals(flags[f], f == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
				}
			}
		}
	}

	@Test
	public void aMissingAssetEndsInError() {
		set("missing.wav", RingtoneManager.TYPE_RINGTONE);
		// Only ERROR is broadcast, and no default ringtone is set.
		assertEquals(List.of(PREFIX + "ERROR"), results);
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
