/*
 * Sends an HTTP GET for the stream on a background thread, then chooses a playback path from the
 * response on the main thread. MP3 or Ogg content replaces any running PlaybackThread with a new
 * one that reads the response body. An MJPEG reply from an IP camera sends message code 2 to the
 * player's handler. A 401, other content types and failures report state codes to the
 * StreamListener. A 404 on an Opus URL retries the same address with audio.mp3.
 */
package com.gallalio.android.WirelessMIC;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Base64;

import java.io.DataInputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

final class StreamProbeTask extends AsyncTask {
	private final MicPlayer owner;

	StreamProbeTask(MicPlayer owner) {
		this.owner = owner;
	}

	@Override
	protected final Object doInBackground(Object[] arg0) {
		// The parameters are url, user and password in that order; a missing element throws inside
		// requestStream, which then returns null.
		return requestStream((String[]) arg0);
	}

	private static HttpResponse requestStream(String... params) {
		try {
			String AUDIO_URL = params[0];
			final String USER = params[1];
			final String PASSWD = params[2];

			BasicHttpParams httpParameters = new BasicHttpParams();
			// Only connection setup is limited to 20 seconds; no read timeout is set here.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);

			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet get = new HttpGet(URI.create(AUDIO_URL));
			get.setHeader("Accept", "audio/mpeg,application/ogg");
			get.setHeader(
					"User-Agent",
					"Wireless MIC for Android On "
							+ android.os.Build.MODEL);
			// Credentials are sent when either part is non-empty; user bob with an empty password
			// becomes Basic Ym9iOg==. Flag 0 is Base64.DEFAULT, which adds a line break that trim
			// removes.
			if (USER.length() > 0 || PASSWD.length() > 0) {
				get.addHeader(
						"Authorization",
						"Basic "
								+ Base64.encodeToString(
										(USER + ":" + PASSWD)
												.getBytes(), 0)
								.trim());
			}
			return client.execute(get);
		} catch (Exception e) {
			// Any failure, including a bad URL, a timeout or missing parameters, gives null, which
			// onPostExecute reports as state 2.
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Object result) {
		HttpResponse response = (HttpResponse) result;
		if (response != null) {
			try {
				StatusLine status = response.getStatusLine();
				HttpEntity entity = response.getEntity();
				// The Server header is stored before the status is checked, so the MJPEG branch
				// can test it for IP Camera.
				Header header = response.getFirstHeader("Server");
				if (header != null) {
					owner.status = header.getValue();
				}
				if (status != null && entity != null) {
					if (status.getStatusCode() == HttpStatus.SC_OK) {
						header = entity.getContentType();
						if (header != null
								&& header.getValue().toLowerCase()
										.contains("audio/mpeg"))
						{
							// Any previous playback thread is stopped and joined on the main
							// thread before the new one starts, so only one thread reads a stream
							// at a time.
							if (owner.playbackThread != null) {
								owner.playbackThread
										.stopAndJoin();
								owner.playbackThread = null;
							}
							owner.useOgg = false;
							owner.playbackThread = new PlaybackThread(owner, new DataInputStream(entity.getContent()));
							owner.playbackThread.start();
							// Returning here leaves the body open for the playback thread; the
							// close below is reached only by the other branches.
							return;
						}
						if (header != null
								&& header.getValue().toLowerCase()
										.contains("application/ogg"))
						{
							if (owner.playbackThread != null) {
								owner.playbackThread
										.stopAndJoin();
								owner.playbackThread = null;
							}
							owner.useOgg = true;
							owner.playbackThread = new PlaybackThread(owner, new DataInputStream(entity.getContent()));
							owner.playbackThread.start();
							return;
						}
						if (header != null
								&& header.getValue()
										.toLowerCase()
										.contains(
												"multipart/x-mixed-replace;")
								&& owner.status != null
								&& owner.status.contains("IP Camera")) {
							// handleMessage is called directly rather than sent, so case 2 of the
							// player's handler runs at once on this thread.
							Message msg = new Message();
							msg.what = 2;
							owner.handler.handleMessage(msg);
						} else if (owner.listenerRef != null
								&& owner.listenerRef.get() != null)
						{
							((StreamListener) owner.listenerRef.get()).setState(3);
							((StreamListener) owner.listenerRef.get()).setVolume(
									1);
						}
					} else if (status.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
						// A 401 response reports state 0 with volume 1.
						if (owner.listenerRef != null
								&& owner.listenerRef.get() != null)
						{
							((StreamListener) owner.listenerRef.get()).setState(0);
							((StreamListener) owner.listenerRef.get()).setVolume(
									1);
						}
					} else if (status.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
						if (owner.url != null
								&& owner.url.endsWith("audio.opus")) {
							owner.connect(
									owner.url.replace("/audio.opus",
											"/audio.mp3"), owner.user,
									owner.passwd);
						}
					}
					// Closes the body in every branch that did not start playback, including
					// status codes other than 200, 401 and 404.
					if (entity != null) {
						entity.getContent().close();
					}
					return;
				}
			} catch (Exception e) {
			}
		}
		// Reached when the response is null, when the status or entity is missing, or after an
		// exception; it reports state 2 with volume 1.
		if (owner.listenerRef != null
				&& owner.listenerRef.get() != null)
		{
			((StreamListener) owner.listenerRef.get()).setState(2);
			((StreamListener) owner.listenerRef.get()).setVolume(1);
		}
	}
}
