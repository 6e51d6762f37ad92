/*
 * Copies one track into shared storage and makes it the default sound of the kind the intent
 * names. onHandleIntent reads the item, the assets folder and the sound type from the intent, then
 * opens the track either from the app's assets or from its URL. store writes the bytes and gets a
 * MediaStore row, by one of two routes chosen by Android version. Only a non-null row becomes the
 * default sound through RingtoneManager. A local broadcast then reports RINGTONE_SET or ERROR.
 */
package com.lormelin.momolandnewsong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification or alarm sound. The system only plays a sound
 * that is a file in shared storage known to MediaStore, so the track is copied there first. Runs on
 * a worker thread because the copy may be a download.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Begins both the extra keys this service reads and the broadcast actions it sends, so senders
	 * and listeners must build their strings from the same prefix.
	 */
	private static final String PREFIX = "com.lormelin.momolandnewsong.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/**
	 * The screens only learn the outcome from the broadcast, so every failure ends in ERROR:
	 * storage or download trouble, a row MediaStore refuses, or no right to change settings.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type given the track becomes the ringtone; the same int later picks the public
		// folder and the IS_ flags in store.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR and changes only after a row exists and the default is set, so every
		// early exit, caught or not, leaves the failure result.
		String result = PREFIX + "ERROR";
		try {
			// A local item's url is a path inside the app's assets, put under the folder when
			// there is one: folder "songs" with url "a.mp3" opens "songs/a.mp3"; a null or empty
			// folder opens the url alone.
			InputStream in = item.isLocal()
					? getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url)
					: new URL(item.url).openStream();
			try {
				Uri uri = store(in, item, type);
				// A null row means MediaStore holds no sound, so the current default is left
				// untouched and ERROR stays.
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = PREFIX + "RINGTONE_SET";
				}
			} finally {
				// Closed in finally, so the asset or network stream is closed whether store
				// succeeds or throws.
				in.close();
			}
		} catch (IOException | SecurityException | IllegalArgumentException e) {
			// Reported below as ERROR.
		}
		Intent broadcast = new Intent(result);
		// Every category on an intent must appear in a receiver's filter, so listeners must
		// register for this action with the default category.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Goes through LocalBroadcastManager, so only receivers registered with it in this process
		// hear the outcome.
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Writes the track into the public folder of its type and returns its MediaStore row, or null
	 * when MediaStore adds none. From Android 10 on MediaStore refuses a given file path: it places
	 * the file itself and the track is written through the row. A copy that breaks off is removed,
	 * so no half sound is left to pick.
	 */
	private Uri store(InputStream in, AudioItem item, int type) throws IOException {
		// TYPE_ALARM goes to DIRECTORY_ALARMS and TYPE_NOTIFICATION to DIRECTORY_NOTIFICATIONS;
		// any other type, the ringtone included, goes to DIRECTORY_RINGTONES.
		String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
						: Environment.DIRECTORY_RINGTONES;
		// The file takes the last segment of the url's path: a url ending in "/songs/a.mp3" gives
		// "a.mp3". Both routes below use this name.
		String name = Uri.parse(item.url).getLastPathSegment();
		ContentResolver resolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type comes from the name's extension alone; an extension the guesser does not
		// know stores null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// For the three known types exactly one of these flags is true; any other type value sets
		// all three to false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
			// A null insert means no row and no file, and the null goes back to onHandleIntent.
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				try {
					// Writes through the stream MediaStore opens on the new row; copy closes it.
					copy(in, resolver.openOutputStream(uri));
				} catch (IOException e) {
					// The row of a broken copy is deleted before the exception is rethrown, so
					// onHandleIntent reports ERROR.
					resolver.delete(uri, null, null);
					throw e;
				}
			}
			return uri;
		}
		// Before Android 10 the file is written by path into the public folder, and MediaStore
		// learns the path through DATA.
		File dir = Environment.getExternalStoragePublicDirectory(dirName);
		File file = new File(dir, name);
		try {
			// The mkdirs result is not checked; a folder that cannot be made shows up as an
			// exception from FileOutputStream, which the catch handles.
			dir.mkdirs();
			copy(in, new FileOutputStream(file));
		} catch (IOException e) {
			// Removing the part-written file frees its name, so a later attempt does not find a
			// partial file under it.
			file.delete();
			throw e;
		}
		// The row is inserted only after the whole file is written, so MediaStore is never given a
		// path to a partial copy.
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		// getContentUriForPath picks the audio content URI for the volume the path lies on.
		return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
	}

	/**
	 * Copies in 8 KiB chunks until read returns -1. Only the output is closed; the input stays
	 * with the caller.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// Closing in finally releases the output even when a read or write fails, before that
			// exception moves on.
			out.close();
		}
	}
}
