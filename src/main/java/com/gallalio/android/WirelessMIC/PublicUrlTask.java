/*
 * Asks the router, through a port mapper, to forward an external port to this device, then hands
 * the resulting public URL to the server's listener and stores it as the server note. onPreExecute
 * creates the mapper, doInBackground runs the mapping loop, and onPostExecute delivers the URL
 * together with whether the router's external address matched the one an outside lookup service
 * reports.
 */
package com.gallalio.android.WirelessMIC;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

final class PublicUrlTask extends AsyncTask
{
	private String host;
	private int port;
	private int startPort;
	private boolean ipMatches = false;
	private com.gallalio.android.WebCam.PortMapper portMapper;
    final HttpAudioServer server;

	public PublicUrlTask(final HttpAudioServer server, final String host, final int port, final int startPort)
	{
        super();
        this.server = server;
		this.host = host;
		this.port = port;
		this.startPort = startPort;
	}

	// Tries external ports in steps of 10 until a mapping is reported back by the router
	private String findPublicUrl()
	{
		if (this.portMapper != null)
		{
			try
			{
				// Each pass requests a mapping from the current external port to startPort on
				// host, then asks which external port now maps there.
				while (this.portMapper.addPortMapping("", this.port, this.host, this.startPort, "Wireless MIC for Android"))
				{
					// The next candidate is used only when no mapping is found; for example, 8081
					// is followed by 8091.
					final int nextPort = this.port + 10;
					this.port = this.portMapper.getExternalPort(this.host, this.startPort);
					if (this.port > 0)
					{
						final String externalIpAddress = this.portMapper.getExternalIpAddress();
						final HttpGet httpGet = new HttpGet("http://myexternalip.com/raw");
						final HttpResponse response = new DefaultHttpClient().execute(httpGet);
						if (response.getStatusLine().getStatusCode() == 200)
						{
							final String globalIp = EntityUtils.toString(response.getEntity()).trim();
							Log.i("Global IP", globalIp);
							// Stays false when the lookup does not return 200, and the URL is
							// still returned in that case.
							this.ipMatches = externalIpAddress.equalsIgnoreCase(globalIp);
						}
						return "http://" + externalIpAddress + ":" + this.port + "/";
					}
					// Stops once the next candidate would go past 65500.
					if (nextPort > 65500)
					{
						return null;
					}
					this.port = nextPort;
				}
			}
            catch (final IOException e) {
			e.printStackTrace();
            }
		}
		// Reached when there is no mapper, the router refuses a mapping, or an I/O error occurs.
		return null;
	}

	/**
	 * After the task has run, this holds the external port that was found or the last candidate
	 * tried.
	 */
	public final int getPort()
	{
		return this.port;
	}

	@Override
	protected final Object doInBackground(Object[] array) {
		return this.findPublicUrl();
	}

	@Override
	protected final void onPostExecute(Object str) {
        super.onPostExecute(str);
		// Delivery is skipped when no listener is set or the listener has been cleared, and the
		// note is then left unchanged.
		if (this.server.listener != null && this.server.listener.get() != null)
		{
			((PlaybackListener)this.server.listener.get()).onClientStatus((String)str, this.ipMatches);
			this.server.note = (String)str;
		}
	}

	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();
        portMapper = new com.gallalio.android.WebCam.PortMapper();
	}
}
