/*
 * Fetches and parses a live stream server's status page for the stream URL handed to read. The
 * page's URL keeps the stream's scheme, host and port; it is fetched with a browser User-Agent,
 * read whole as text, then parsed into a ResultData. read returns a Runnable that reports to the
 * listener: any error code first through onError, then always onDownloaded, with the shared empty
 * result whenever nothing was parsed. A code of 0 means success; the three negative constants name
 * the kinds of failure.
 */
package com.lormelin.momolandnewsong;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, 7.html beside the stream, which tells the
 * listeners, the bitrate and the song now playing.
 */
public class StreamMetadataTask extends MetadataTask<String> {

	/**
	 * Hears the outcome on the main thread. After an error the empty result still follows, so the
	 * screen shows the item's own title.
	 */
	public interface DownloadListener {
		void onDownloaded(ResultData data);

		/**
		 * The text is the stream URL, so the screen can skip that stream's page next time.
		 */
		void onError(String text, int code);
	}

	/** The server answered with something other than a status page. */
	static final int NOT_A_STATUS_PAGE = -1;
	/** No answer came from the server. */
	static final int NO_ANSWER = -2;
	/** The server answered with an HTTP error status. */
	static final int HTTP_ERROR = -3;

	/**
	 * The servers send the stream itself instead of the page to a client that is not a browser.
	 */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";

	private final DownloadListener listener;

	public StreamMetadataTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected Runnable read(final String streamUrl) {
		ResultData data = null;
		int code;
		try {
			URL stream = new URL(streamUrl);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			try {
				connection.setRequestProperty("User-Agent", USER_AGENT);
				// Any status of 400 or more counts as HTTP_ERROR, and its body is not read.
				if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
					code = HTTP_ERROR;
				} else {
					data = parse(readBody(connection.getInputStream()));
					// A body that parse rejects leaves data null, so the listener gets
					// NOT_A_STATUS_PAGE and then the empty result.
					code = data != null ? 0 : NOT_A_STATUS_PAGE;
				}
			} finally {
				// Disconnected in finally, so the connection is dropped after a parse, an error
				// status or an exception.
				connection.disconnect();
			}
		} catch (IOException e) {
			// MalformedURLException is an IOException too, so a bad stream URL, a failed
			// connection and a broken read all become NO_ANSWER.
			code = NO_ANSWER;
		}
		// A failure is sent as the shared empty instance, never null, so screens can recognise it
		// by identity.
		final ResultData result = data != null ? data : ResultData.empty();
		final int errorCode = code;
		return new Runnable() {
			@Override
			public void run() {
				// onError comes first, so the screen has recorded the failure before it handles
				// the empty result.
				if (errorCode != 0) {
					listener.onError(streamUrl, errorCode);
				}
				listener.onDownloaded(result);
			}
		};
	}

	private static String readBody(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				body.write(buffer, 0, count);
			}
			// The body is decoded as UTF-8 whatever charset the server declares.
			return body.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The page's text is "current,status,peak,max,unique,bitrate,title"; the title may hold commas
	 * and HTML entities. Null when the text is not in that form.
	 */
	@SuppressWarnings("deprecation")
	private static ResultData parse(String html) {
		// fromHtml strips the markup and decodes entities. The limit of 7 keeps every comma after
		// the sixth in the title: "5,1,9,100,7,128,Song, Live" gives the title "Song, Live".
		String[] fields = Html.fromHtml(html).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				// Each of the first six fields must be an integer, with spaces around it allowed;
				// any other text makes the whole page be rejected.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new ResultData(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
	}
}
