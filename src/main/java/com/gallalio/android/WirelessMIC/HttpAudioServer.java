/*
 * Runs a small HTTP/1.0 server on the device that serves a web page, live microphone audio as MP3
 * or Ogg Opus streams, saved AAC recordings and static assets, and accepts uploaded m4a clips to
 * play aloud. start() picks the recording directory and calls startServer, which binds the
 * listening socket and hands it to an AcceptThread. handleConnection takes one accepted socket,
 * answers a cross-domain policy request, checks Basic authentication and routes by path. Stream
 * requests start capture lazily through startCapture, which builds the AudioRecord, both encoders
 * and the broadcast thread, and then park the still-open socket in mp3Clients or opusClients.
 * stopServer tears things down in a fixed order: wake lock, port mapping, file recording, accept
 * thread, then capture.
 */
package com.gallalio.android.WirelessMIC;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.gallalio.android.Encoder.AacEncoder;
import com.gallalio.android.OggOpus.NativeOggOpus;
import com.gallalio.android.WebCam.NativeLameEncode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * handleConnection, startCapture, stopCapture, startRecordingFile and stopRecordingFile are all
 * synchronized on this instance, so none of them runs at the same time as another, and requests
 * are handled one at a time.
 */
public final class HttpAudioServer {
    private Context context;
    private String baseUrl = "";
    private String ipv6BaseUrl = "";
    /**
     * Set true only at the end of a successful startServer and false at the end of stopServer;
     * stop() checks it so teardown is not run twice.
     */
    private boolean running;
    /**
     * True only while aacEncoder has a file open, because it takes the result of aacEncoder.open.
     */
    private boolean recording;

    private AcceptThread serverThread;
    /**
     * A null value means no capture is running; startCapture uses it, together with audioRecord,
     * to decide whether to build a new pipeline.
     */
    private AudioBroadcastThread recordThread;

    /**
     * Sockets of listeners on the MP3 stream. They are added in handleConnection while holding the
     * list's own lock, so other code must lock the list too.
     */
    final ArrayList<ClientConnection> mp3Clients = new ArrayList<ClientConnection>();
    /**
     * Sockets of listeners on the Ogg Opus stream, guarded in the same way by locking the list
     * itself.
     */
    final ArrayList<ClientConnection> opusClients = new ArrayList<ClientConnection>();

    private String pageTitle = "";
    /**
     * Cleared when stopServer removes the port mapping.
     */
    String note = "";
    /**
     * These defaults are overwritten from preferences in startServer; if either value is empty,
     * authentication is switched off.
     */
    private String user = "admin";
    private String password = "admin";

    /**
     * Receives a message with what 0 after each new stream client is registered.
     */
    final ServiceHandler handler = new ServiceHandler(this);

    private PowerManager.WakeLock wakeLock;
    
    /**
     * These three are created in startCapture and released in stopCapture; they are non-null only
     * while capture runs.
     */
    AudioRecord audioRecord;
    NativeLameEncode lameEncoder;
    NativeOggOpus oggEncoder;

    final ExecutorService executor = Executors.newFixedThreadPool(4);
    
    final ArrayList<ClientConnection> failedClients = new ArrayList<ClientConnection>();
    final ArrayList<Future> pendingWrites = new ArrayList<Future>();
    /**
     * Always ends with a slash, so file names are appended directly to it.
     */
    private String recordDir;
    /**
     * Reset to null by start() and rebuilt on the first page request, so substitutions use the
     * title and credentials loaded by that start.
     */
    private String cachedPage;
    private MediaPlayer player;
    /**
     * Full path of the AAC file being written, or empty after stopRecordingFile. buildRecordList
     * uses it to avoid linking the file in progress.
     */
    private String currentRecordPath;

    AacEncoder aacEncoder = new AacEncoder();
    /**
     * Non-null while a port mapping was requested; stopServer reads its port to undo the mapping.
     */
    private PublicUrlTask portMappingTask;

	/**
	 * Held weakly so the server does not keep the listener alive. It is notified with true in
	 * startCapture and with false in stopCapture.
	 */
	WeakReference<PlaybackListener> listener;
	/**
	 * Set on every attempt in createAudioRecord; after a success it holds the size the returned
	 * AudioRecord was built with.
	 */
	int bufferSize;
	
    public final void setRecordStateListener(final PlaybackListener listener)
    {
    	this.listener = new WeakReference<PlaybackListener>(listener);
    }
    
    public HttpAudioServer(Context ctx)
    {
        this.context = ctx;
    }

    /**
     * The sample rate is the outer loop, so a rate is preferred over the channel layout. For
     * example, a stereo request at 48000 tries all four masks, mono included, before it falls back
     * to 24000. It returns the first record that initialises, or null when every combination
     * fails.
     */
    private AudioRecord createAudioRecord(boolean stereo)
    {
    	short ac[];
    	
    	// channel masks to try, the requested layout first
    	if(stereo)
    	{
    		ac = new short[]{AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_CONFIGURATION_MONO};
    	}
    	else
    	{
    		ac = new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.CHANNEL_CONFIGURATION_STEREO};
    	}
		int sampleRates[] = {48000, 24000, 12000, 16000, 8000};
		
		for(int sr : sampleRates)
		{
			for(short channel: ac)
			{
		        AudioRecord record;
				// Any exception, for example from the constructor for an unsupported combination,
				// just moves on to the next combination.
				try {
					bufferSize = AudioRecord.getMinBufferSize(sr, channel, AudioFormat.ENCODING_PCM_16BIT);
		            if (bufferSize != AudioRecord.ERROR_BAD_VALUE)
		            {
		            	// Ten times the minimum gives the reader extra slack; for example, a
		            	// minimum of 3840 bytes becomes 38400.
		            	bufferSize *= 10;
				       record = new AudioRecord(MediaRecorder.AudioSource.MIC, sr, channel, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
				       if(record.getState() == AudioRecord.STATE_INITIALIZED) 
				        return record;
				       // Releases a record that failed to initialise, so the microphone is free
				       // for the next attempt.
				       record.release();
		            }
				} catch (Exception e) {
				}
			}
		}

		return null;
    }
    
    /**
     * Walks every interface in enumeration order and returns the first non-loopback address of the
     * requested family (ipv is 4 or 6). It returns "" when there is no such address or when
     * enumeration throws SocketException.
     */
    private static String getLocalAddress(int ipv)
    {
    	try {
			Enumeration<NetworkInterface> ent = NetworkInterface.getNetworkInterfaces();
			while (ent.hasMoreElements())
			{
				NetworkInterface netface = ent.nextElement();
				Enumeration<InetAddress> add = netface.getInetAddresses();
				while (add.hasMoreElements())
				{
					InetAddress iadd = add.nextElement();
					if (!iadd.isLoopbackAddress())
					{
						String ipAddress = iadd.getHostAddress();
						// The family is judged only by whether the text contains a colon.
						boolean isIPv4 = ipAddress.indexOf(':') < 0;
						if (isIPv4 && ipv == 4)
							return ipAddress;
						else if (!isIPv4 && ipv == 6)
						{
							// Removes the IPv6 scope suffix, so "fe80::1%wlan0" becomes "fe80::1".
							int index = ipAddress.indexOf('%');
							if (index < 0)
							{
								return ipAddress;
							} else
							{
								return ipAddress.substring(0, index);
							}

						}
					}
				}
			}
		} catch (SocketException e)
    	{
		}
    	return "";
    }
    
    /**
     * Takes the text after the last dot, or the whole name if there is no dot. Three extensions
     * are mapped by hand, for example "app.js" gives text/javascript; the rest go to the platform
     * MimeTypeMap. It returns null for unknown types or on any exception, and the asset route then
     * treats the file as not servable.
     */
    private static String getMimeType(String fileName) {
    	try {
	    	String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
	    	if(ext.equals("js"))
	    	{
	    		return "text/javascript";
	    	}
	    	else if(ext.equals("swf"))
	    	{
	    		return "application/x-shockwave-flash";
	    	}
	    	else if(ext.equals("xml"))
	    	{
	    		return "application/xml";
	    	}
	    	else
	    	{
		        MimeTypeMap mime = MimeTypeMap.getSingleton();
		        if(mime.hasExtension(ext))
		        	return mime.getMimeTypeFromExtension(ext);
	    	}
    	} catch (Exception e) {
		}
    	return null;
    }
    
    /**
     * len must be the byte length of the body exactly as it is written; every caller passes
     * getBytes().length of the same string, or available() of the stream it copies.
     */
    private static String buildHeader(String mimeType, int len)
    {
        StringBuilder sb = new StringBuilder("HTTP/1.0 200 OK\r\n");
        sb.append("Server: Wireless MIC Server from ").append(Build.MODEL).append("\r\n");
        sb.append("Connection: close\r\n");
        sb.append("Max-Age: 0\r\n");
        sb.append("Expires: 0\r\n");
        sb.append("Date: ").append(formatDate()).append("\r\n");
        sb.append("Cache-Control: no-cache, private\r\n");
        sb.append("Pragma: no-cache\r\n");
        sb.append("Content-Type: ").append(mimeType).append("\r\n");
        sb.append("Content-Length: ").append(len).append("\r\n");
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * Handles a single request per socket. For the two stream paths the socket is left open and
     * kept in a client list; every other path closes it before returning.
     */
    synchronized void handleConnection(Socket conn)
    {
    	if(null == conn) 
    		return;

        try {
	        OutputStream outputStream = conn.getOutputStream();
	        InputStream inputStream = conn.getInputStream();
            HttpRequestReader httpReader = new HttpRequestReader(inputStream);
            httpReader.parseRequest();
            // The policy XML is written raw, with no HTTP status line, before any authentication
            // check.
            if(httpReader.policyRequest)
	        {
	        	String policy = "<?xml version=\"1.0\" ?>\n"
	        			+ "<cross-domain-policy>\n"
	        			+ "    <site-control permitted-cross-domain-policies=\"master-only\" />\n"
	        			+ "    <allow-access-from domain=\"*\" to-ports=\"*\" />\n"
	        			+ "    <allow-http-request-headers-from domain=\"*\" headers=\"*\" />\n"
	        			+ "</cross-domain-policy>";
	        	outputStream.write(policy.getBytes());
	        	outputStream.flush();
	            conn.close();
	        	return;
	        }
        	// Authentication applies only when both user and password are non-empty.
        	if(user.length() > 0 && password.length() > 0)
            {
            	String auth = httpReader.getHeader("Authorization");
            	// trim removes the line break that Base64.DEFAULT appends, so the header can
            	// match; the comparison ignores case.
            	String basicAuth = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.DEFAULT).trim();
            	if(auth == null || !auth.equalsIgnoreCase(basicAuth))
            	{
            		String authFailMsg = "HTTP/1.0 401 Authorization Required\r\nServer: Wireless MIC Server from " + Build.MODEL + "\r\n"
                            + "WWW-Authenticate: Basic realm=\"Wireless MIC Server from " + Build.MODEL + "\"\r\n"
                            + "\r\n";        		
                    outputStream.write(authFailMsg.getBytes());
                    conn.close();
                    return;
            	}
            }

            String path = httpReader.path;

            // PUT is accepted only on /put_voice with both Content-Length and Content-Type
            // audio/m4a; any other PUT is closed without a reply.
            if(httpReader.method.equalsIgnoreCase("PUT"))
            {
            	String len = httpReader.getHeader("Content-Length");
            	String type = httpReader.getHeader("Content-Type");
            	if(null == len || null == type ||
            	   !type.equalsIgnoreCase("audio/m4a") || !path.equalsIgnoreCase("/put_voice"))
            	{
                    conn.close();
                    return;
            	}
            	try
                {
            		int to_read = Integer.parseInt(len);
                    // A body of 4096 bytes or less is dropped, and the socket is closed with no
                    // reply.
                    if(to_read > 4096)
                    {
                    	// The file is stored in the app's private files directory and named from
                    	// the current time down to the second.
                    	String fileName = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss").format(new Date()) + ".m4a";
                    	FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                    	byte[] buffer = new byte[4096];
                    	int nread;
                    	try
                    	{
	                    	// Reads until Content-Length bytes have arrived or the stream ends, so
	                    	// a short body is kept only as far as it was received.
	                    	do
	                    	{
	                        	nread = httpReader.read(buffer);
	                        	if(nread <= 0 || to_read <= 0)
	                        	{
	                        		break;
	                        	}
	                        	fos.write(buffer, 0, nread);
	                        	to_read -= nread;
	                    	}
	                    	while(to_read > 0);
                    	} finally
                    	{
                    		fos.close();
                    	}
                        // The reply is sent and the socket closed before playback starts, so the
                        // client does not wait on the audio.
                        String str = "OK";
                        String response = buildHeader("text/plain", str.getBytes().length);
                        outputStream.write(response.getBytes());
                        outputStream.write(str.getBytes());
                        outputStream.flush();
                        conn.close();
                        File audioFile = new File(context.getFilesDir().getPath() + "/" + fileName);
                        // Any clip already playing is released first, so a new upload replaces it.
                        if(player != null)
                        {
                        	player.release();
                        	player = null;
                        }
                        player = MediaPlayer.create(context, Uri.fromFile(audioFile));
                        player.setOnCompletionListener(new PlaybackCompletionListener(this, audioFile));
                        player.start();
                    }
                    else
                    	conn.close();
                } catch (Exception e) {
                	conn.close();
				}
                return;
            }
            else
            {
                // Any method other than GET or PUT, or an empty path, is closed without a reply.
                if(!httpReader.method.equalsIgnoreCase("GET") || null == path || path.length() == 0)
                {
                    conn.close();
                    return;
                }
            }

            // routes match case-insensitively, file names keep the request's case
            final String rawPath = path;
            path = path.toLowerCase();
            // a bare root request from a non-browser player gets a stream directly
            if(path.equals("/"))
            {
            	String accept = httpReader.getHeader("Accept");
            	String ua = httpReader.getHeader("User-Agent");

            	// Precedence makes this test: Accept exactly audio/mpeg, or else (no text/html in
            	// Accept and a User-Agent that is missing or does not start with "mozilla/"). For
            	// example, a request with no Accept and no User-Agent gets /audio.mp3, while a
            	// browser sending text/html stays on the page.
            	if (accept != null && accept.contains("application/ogg")) {
            		path = "/audio.opus";
            	} else if (accept != null && accept.equals("audio/mpeg")
            		|| (accept == null || !accept.contains("text/html"))
            			&& (ua == null || !ua.toLowerCase().startsWith("mozilla/"))) {
            		path = "/audio.mp3";
            	}
            }
            if(path.equals("/") || path.equals("/index") || path.equals("/main.html"))
            {
            	// On IOException cachedPage stays null, so the next request retries, and this one
            	// just closes with no bytes sent.
            	if(cachedPage == null)
                {
                	try
                	{
	                    InputStream is = context.getAssets().open("www/main.html");
	                    byte temp[] = new byte[is.available()];
	                    is.read(temp);
	                    is.close();
	                    cachedPage = new String(temp);
	                    cachedPage = cachedPage.replace("%%TITLE%%", pageTitle);
	                    cachedPage = cachedPage.replace("%%AUDIONOSUPPORT%%", getString(R.string.audiosupport));
	                    cachedPage = cachedPage.replace("%%RECORD%%", getString(R.string.record));
	                    cachedPage = cachedPage.replace("%%RECORDLIST%%", getString(R.string.recordlist));
	                    cachedPage = cachedPage.replace("%%AUDIODELAY%%", getString(R.string.audiodelay));
	                    // Uses baseUrl, which startServer has already set by the time any request
	                    // is handled.
	                    cachedPage = cachedPage.replace("%%ABOUTAUDIO%%", String.format(getString(R.string.aboutaudio), baseUrl + "/audio.mp3"));
	                    cachedPage = cachedPage.replace("%%USER%%", user);
	                    cachedPage = cachedPage.replace("%%PASSWORD%%", password);
	                    cachedPage = cachedPage.replace("%%SVRINFO%%", getString(R.string.svrinfo));
	                    cachedPage = cachedPage.replace("%%CP%%", getString(R.string.cp));
	                    cachedPage = cachedPage.replace("%%APPURL%%", "https://play.google.com/store/apps/details?id=com.gallalio.android.WirelessMIC");
	                    cachedPage = cachedPage.replace("%%APP%%", getString(R.string.app));
                	} catch(IOException e)
                	{
                	}
                }
            	if(!TextUtils.isEmpty(cachedPage))
            	{
                    String response = buildHeader("text/html", cachedPage.getBytes().length);
                    outputStream.write(response.getBytes());
                    outputStream.write(cachedPage.getBytes());
            	}
                outputStream.flush();
                conn.close();
                return;
            }
            if(path.equals("/audio.opus"))
            {
            	// startCapture returns true at once if capture is already running; a failure gives
            	// the 404 page.
            	if(!startCapture())
                {
	                outputStream.write(buildNotFound().getBytes());
	                outputStream.flush();
	                conn.close();
	                return;
                }
            	
                // There is no Content-Length, so under HTTP/1.0 the body runs until the connection
                // closes.
                String response = "HTTP/1.0 200 OK\r\n" +
                    "Server: Wireless MIC Server " + android.os.Build.MODEL + "\r\n" +
                    "Connection: close\r\n" +
                    "Access-Control-Allow-Origin:*\r\n" + 
                    "Expires: -1\r\n" +
                    "Cache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\n" +
                    "Pragma: no-cache\r\n" +
                    "Content-Type:application/ogg\r\n"
                    + "\r\n";
                outputStream.write(response.getBytes());
                
                // A client that joins late still receives the encoder's Ogg header bytes before
                // any audio pages.
                if(oggEncoder != null)
                {
                	byte header[] = oggEncoder.getHeader();
                	if(null != header)
                	{
                		outputStream.write(header);
                		outputStream.flush();
                	}
                }

                // The socket is registered and not closed; control falls out of the route chain
                // and the method returns normally.
                synchronized(opusClients)
        		{
                	opusClients.add(new ClientConnection(conn, httpReader.getHeader("User-Agent")));
        		}
                // The same what 0 message is sent for each new MP3 or Opus client.
                final Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);

            }
            else if(path.equals("/audio.mp3"))
            {
	            if(!startCapture())
                {
	                outputStream.write(buildNotFound().getBytes());
	                outputStream.flush();
	                conn.close();
	                return;
                }
                String response = "HTTP/1.0 200 OK\r\n" +
                    "Server: Wireless MIC Server from " + android.os.Build.MODEL + "\r\n" +
                    "Accept-Ranges:none\r\n" +
                    "Access-Control-Allow-Origin:*\r\n" + 
                    "Expires:Mon, 2 Jul 1997 05:00:00 GMT\r\n" +
                    "Cache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\n" +
                    "Pragma: no-cache\r\n" +
                    "Content-Type:audio/mpeg\r\n"
                    + "\r\n";

                outputStream.write(response.getBytes());

                synchronized(mp3Clients)
        		{
                	mp3Clients.add(new ClientConnection(conn, httpReader.getHeader("User-Agent")));
        		}
                final Message msg = new Message();
                msg.what = 0;
                handler.sendMessage(msg);
            }
            else if(path.equals("/serverinfo"))
            {
            	String info = buildServerInfo();
            	String response = buildHeader("text/plain", info.getBytes().length);
                outputStream.write(response.getBytes());
                outputStream.write(info.getBytes());
                outputStream.flush();
                conn.close();
                return;
            }
            else if(path.equals("/record"))
            {
            	// Toggles file recording and answers with the state text read after the toggle, so
            	// a start that fails answers the same as not recording.
            	if(!recording)
            		startRecordingFile();
            	else
            		stopRecordingFile();
            	
            	String info = getString(recording ? R. string.error_not_stop : R. string.record);
                String response = buildHeader("text/plain", info.getBytes().length);
                outputStream.write(response.getBytes());
                outputStream.write(info.getBytes());
                outputStream.flush();
                conn.close();
                return;
            }
            else if(path.equals("/recordstate"))
            {
            	String info = getString(recording ? R. string.error_not_stop : R. string.record);
                String response = buildHeader("text/plain", info.getBytes().length);
                outputStream.write(response.getBytes());
                outputStream.write(info.getBytes());
                outputStream.flush();
                conn.close();
                return;
            }
            else if(path.equals("/getrecords"))
            {
            	String str = buildRecordList();
            	String response = buildHeader("text/plain", str.getBytes().length);
                outputStream.write(response.getBytes());
                outputStream.write(str.getBytes());
                outputStream.flush();
                conn.close();
                return;
            }
            else if(path.startsWith("/get/wmic_"))
            {
            	try
            	{
            		// Builds a player page for the recording. For example, "/get/WMIC_a.aac.html"
            		// gives the audio URL "/get/WMIC_a.aac" and the title "WMIC_a.aac", both
            		// HTML-encoded.
            		if(path.endsWith(".html"))
	            	{
            			InputStream is = context.getAssets().open("www/AudioTemplete.html");
            			byte temp[] = new byte[is.available()];
            			is.read(temp);
            			is.close();
            			String sp = new String(temp);
            			String aurl = rawPath.substring(0, rawPath.lastIndexOf(".html"));
            			String fileName = aurl.substring(aurl.lastIndexOf("/") + 1);
            			sp = sp.replace("%%TITLE%%", TextUtils.htmlEncode(fileName));
            			sp = sp.replace("%%AUDIOURL%%", TextUtils.htmlEncode(aurl));
            			sp = sp.replace("%%AUDIONOSUPPORT%%", getString(R.string.audiosupport));
            			sp = sp.replace("%%RECORD%%", getString(R.string.record));
	                    sp = sp.replace("%%RECORDLIST%%", getString(R.string.recordlist));
	                    sp = sp.replace("%%CP%%", getString(R.string.cp));
	                    sp = sp.replace("%%APPURL%%", "https://play.google.com/store/apps/details?id=com.gallalio.android.WirelessMIC");
	                    sp = sp.replace("%%APP%%", getString(R.string.app));
                        String response = buildHeader("text/html", sp.getBytes().length);
                        outputStream.write(response.getBytes());
	                    outputStream.write(sp.getBytes());
	                    outputStream.flush();
	            		conn.close();
		                return;
	            	}
	            	else if(path.endsWith(".aac") || path.endsWith(".mp3"))
	            	{
	            		// Only the last path segment is used, and it is resolved inside recordDir;
	            		// the type is audio/aac or audio/mpeg, chosen by extension.
	            		String fileName = rawPath.substring(rawPath.lastIndexOf("/") + 1);
	            		File file = new File(recordDir + fileName);
	            		if(file.exists())
	            		{
	            			FileInputStream fis = new FileInputStream(file);
	            			int len = fis.available();

	            			String str = buildHeader(path.endsWith(".aac") ? "audio/aac" : "audio/mpeg", len);
	                        outputStream.write(str.getBytes());

	            			final byte buffer[] = new byte[2048];
	            			int nread;
	            			try
	            			{
		            			while((nread = fis.read(buffer)) != -1)
		            			{
		                            outputStream.write(buffer, 0, nread);
		                            outputStream.flush();
		            			}
	            			} finally
	            			{
		            			fis.close();
	            			}
	            		}
	            		else
	            		{
	            			// Other extensions under /get/wmic_ write nothing; in every case the
	            			// finally block flushes and closes the socket.
	            			outputStream.write(buildNotFound().getBytes());
	            		}
	            	}
	            }catch (Exception e) {
				} finally
				{
		            outputStream.flush();
		            conn.close();
				}
            	return ;
            }
            else
            {
            	try
            	{
	            	// Maps the request onto the assets under "www". For example, "/js/app.js"
	            	// gives the directory "www/js" and the name "app.js", and the name must appear
	            	// in that directory's listing with the same case.
	            	int index = rawPath.lastIndexOf("/");
	            	String freePath = "www" + rawPath.substring(0 , index);
	            	String fileName = rawPath.substring(index + 1);
	            	String files[] = context.getAssets().list(freePath);
	            	boolean find = false;
	            	for(String file : files)
	            	{
	            		if(file.equals(fileName))
	            		{
	            			String ext = getMimeType(file);
	            			if(ext != null)
	            			{
		            			InputStream is = context.getAssets().open(freePath + "/" + file);
		            			String str = buildHeader(ext, is.available());
		                        outputStream.write(str.getBytes());

		            			final byte buffer[] = new byte[2048];
		            			int nread;
		            			try
		            			{
			            			while((nread = is.read(buffer)) != -1)
			            			{
			                            outputStream.write(buffer, 0, nread);
			                            outputStream.flush();
			            			}
		            			} finally
		            			{
			            			is.close();
		            			}
		            			find = true;
	            			}
	            			// The first exact match ends the search; if its type is unknown, find
	            			// stays false and a 404 follows.
	            			break;
	            		}
	            	}
	            	
	            	if(!find)
	            	{
		                outputStream.write(buildNotFound().getBytes());
	            	}
            	}catch (Exception e) {
				} finally
				{
		            outputStream.flush();
		            conn.close();
				}
            	return ;
            }
        } catch (IOException e)
        {
        	// Any IOException while handling the request ends with the socket closed quietly.
        	try
        	{
        		conn.close();
        	} catch (IOException e2)
        	{
        	}
        }
    }
    
    private String getString(int resId)
    {
    	return context.getString(resId);
    }
    
    /**
     * Locale.US keeps day and month names in English whatever the device language; the device's
     * default time zone is used and shown by its abbreviation.
     */
    private static String formatDate()
    {
    	SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
    	return df.format(new Date(System.currentTimeMillis()));
    }

    private boolean startServer()
    {
    	// Falls back to 8081 when the Port preference is missing or not a number.
    	int port = 8081;
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
    	try
    	{
    		port = Integer.parseInt(pref.getString("Port", "8081"));
    	}catch (NumberFormatException e)
    	{
		}
    	user = pref.getString("User", "admin");
    	password = pref.getString("Password", "admin");
        // A null credential becomes empty, which switches authentication off.
        if(user == null) user = "";
        if(password == null) password = "";
        final ServerSocket s;
        try {
        	s = new ServerSocket(port);
    		serverThread = new AcceptThread(this, s);
    		serverThread.start();
        } catch (IOException e) {
            Toast.makeText(context, context.getString(R.string.errorserver) + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            // stopServer copes with the null fields left by this failed start, then shows its own
            // stop message.
            stopServer();
            return false;
        }
		// Both URLs use the actually bound port; an address lookup that finds nothing leaves an
		// empty host part.
		String localIpAddrsss = getLocalAddress(4);
		baseUrl = "http://" + localIpAddrsss + ":" + s.getLocalPort();
		ipv6BaseUrl = "http://[" + getLocalAddress(6) + "]:" + s.getLocalPort();
		String pageTitle = pref.getString("PageTitle", "");
		// Defaults to a title built from the device model, replaced by a non-empty PageTitle
		// preference.
		this.pageTitle = String.format(getString(R.string.defaultpagetitle), android.os.Build.MODEL);
		if(pageTitle != null && pageTitle.length() > 0)
			this.pageTitle = pageTitle;

		String msg;
        if(user.length() > 0 && password.length() > 0)
        	msg = getString(R.string.httpworks) + "\r\n" + getString(R.string.user) + ":" + user + " " + getString(R.string.password) + ":" + password;
        else
        	msg = getString(R.string.httpworks);
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		// Port mapping is requested unless upnp_on is false; the task gets the local IPv4 address
		// and the same port as both internal and external port.
		if(pref.getBoolean("upnp_on", true))
		{
			portMappingTask = new PublicUrlTask(this, localIpAddrsss, s.getLocalPort(), s.getLocalPort());
			portMappingTask.execute();
		}

		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);  
		// A partial wake lock keeps the CPU running with the screen off; stopServer releases it
		// first.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
		wakeLock.acquire();
		return running = true;
    }

    /**
     * Recording is stopped before capture, so the AAC file is closed while its source still
     * exists. The accept thread is closed and joined before capture stops.
     */
    private void stopServer()
    {
    	if(wakeLock != null)
    	{
    		wakeLock.release();
    		wakeLock = null;
    	}
		if(portMappingTask != null)
		{
			// The mapping is removed on the port that the task reports, and note is cleared with
			// it.
			final int port = portMappingTask.getPort();
			final SendCommandTask task = new SendCommandTask(this, port);
			task.execute();
			portMappingTask = null;
			note = "";
		}
		stopRecordingFile();
    	if(serverThread != null)
    		serverThread.close();
        try
        {
        	// join blocks until the accept thread has ended; any exception, including an
        	// interrupt, is ignored.
        	if(serverThread != null)
        		serverThread.join();
        } catch (Exception e) {
		}
        stopCapture();
        running = false;
        Toast.makeText(context, R.string.servicestop, Toast.LENGTH_LONG).show();
    }

    /**
     * Idempotent: it returns true at once when audioRecord or recordThread already exists. The
     * LAME encoder takes (channels, rate), while the Opus encoder takes (rate, channels).
     * Recording starts before the broadcast thread is created.
     */
    private synchronized boolean startCapture()
    {
    	if(audioRecord != null || recordThread != null)
    		return true;
    	final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        audioRecord = createAudioRecord(pref.getBoolean("enable_stereo", false));
        if(audioRecord == null)
        {
    		Toast.makeText(context, R.string.create_record_error, Toast.LENGTH_LONG).show();
    		return false;
        }
    	lameEncoder = new NativeLameEncode();
		lameEncoder.initEncoder(audioRecord.getChannelCount(), audioRecord.getSampleRate());
		oggEncoder = new NativeOggOpus();
		oggEncoder.openEncoder(audioRecord.getSampleRate(), audioRecord.getChannelCount());
		audioRecord.startRecording();
		recordThread = new AudioBroadcastThread(this);
		recordThread.start();
		if(listener != null && listener.get() != null)
			listener.get().onServiceState(true);
		return true;
    }

    final synchronized void stopCapture()
    {
        // The broadcast thread is shut down before the AudioRecord is stopped and released.
        if(recordThread != null)
        	recordThread.shutdown();
        if(audioRecord != null)
        {
        	try
        	{
	        	audioRecord.stop();
	        	audioRecord.release();
	        	audioRecord = null;
        	} catch(Exception e)
        	{
        	}
        }
        if(lameEncoder != null)
        	lameEncoder.closeEncoder();
        if(oggEncoder != null)
        	oggEncoder.releaseEncoder();
        // Clearing this lets the next startCapture build a fresh pipeline.
        recordThread = null;
		if(listener != null && listener.get() != null)
			listener.get().onServiceState(false);
    }
    
    /**
     * Passing a null receiver returns the last battery broadcast without registering anything. The
     * level is shown as a percentage: for example, level 45 with scale 50 gives 90. The charging
     * source is AC, USB or YES, and NO when not charging.
     */
    private String buildServerInfo()
    {
    	StringBuilder str = new StringBuilder(256);
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);  
        Intent batteryStatus = context.registerReceiver(null, ifilter); 
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);  
        String state;
        if(status == BatteryManager.BATTERY_STATUS_CHARGING)
        {
        	int p = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        	if(p == BatteryManager.BATTERY_PLUGGED_AC)
            	state = "AC";
        	else if(p == BatteryManager.BATTERY_PLUGGED_USB)
            	state = "USB";
        	else
            	state = "YES";
        }
        else
        	state = "NO";
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        String bat = String.format(getString(R.string.batteryval), level * 100 / scale, state);
        // Builds an HTML fragment with the total client count and battery text, then one list per
        // stream showing each client's remote address, port and HTML-encoded address field.
        synchronized(mp3Clients)
        {
	        str.append("<p><strong>");
	        str.append(String.format(getString(R.string.clients), mp3Clients.size() + opusClients.size()));
	        str.append("  ").append(bat).append("</strong></ul>");
	
	        str.append("<p>").append(String.format(getString(R.string.clients), mp3Clients.size())).append(" MP3</p>");
	        str.append("<ul class=\"list-group\">");
	        for(ClientConnection cl:mp3Clients)
	        {
	        	Socket conn = cl.socket;
	        	str.append("<li class=\"list-group-item\">");
	        	str.append("<h4>").append(String.format(getString(R.string.fromaddr), conn.getInetAddress().toString(), conn.getPort())).append("</h4>");
	        	str.append("<p>").append(cl.address == null ? null : TextUtils.htmlEncode(cl.address)).append("</p>");
	        	str.append("</li>");
	        }
        }
        synchronized(opusClients)
        {
	        str.append("</ul>");

	        str.append("<p>").append(String.format(getString(R.string.clients), opusClients.size())).append(" OPUS</p>");
	        str.append("<ul class=\"list-group\">");
	        for(ClientConnection cl:opusClients)
	        {
	        	Socket conn = cl.socket;
	        	str.append("<li class=\"list-group-item\">");
	        	str.append("<h4>").append(String.format(getString(R.string.fromaddr), conn.getInetAddress().toString(), conn.getPort())).append("</h4>");
	        	str.append("<p>").append(cl.address == null ? null : TextUtils.htmlEncode(cl.address)).append("</p>");
	        	str.append("</li>");
	        }
	        str.append("</ul>");
        }
        if(str.length() == 0)
        	return getString(R.string.noclients) + "  " + bat;
		
		return str.toString();
    }
    
    /**
     * Lists only regular files named WMIC_ and ending in .mp3 or .aac. A readable file that is not
     * being written links to its player page at "/get/<name>.html"; any other is shown in bold
     * without a link. An empty result becomes a single "..." item.
     */
    private String buildRecordList()
    {
    	StringBuilder sb = new StringBuilder(256);
    	File dir = new File(recordDir);
		if(dir.exists())
		{
			final File files[] = dir.listFiles();
			if(files != null)
			{
				for(File file : files)
				{
					if(!file.isFile()) continue;
					
					String name = file.getName();
					if(!(name.endsWith(".mp3") || name.endsWith(".aac")) || !name.startsWith("WMIC_"))
						continue;
					
					if(file.canRead() && !file.getAbsolutePath().equals(currentRecordPath))
					{
			        	sb.append(String.format("<li><a href=\"%s.html\" onclick=\"return openAudio('%s.html');\" target=\"_blank\">%s</a></li>", "/get/" + name, "/get/" + name, name));
					}
					else
					{
			        	sb.append(String.format("<li><a href=\"javascript:void(0)\"><strong>%s</strong></a></li>", name));
					}
				}
			}
		}

		if(sb.length() <= 0)
			sb.append("<li><a href=\"javascript:void(0)\"><strong>...</strong></a></li>");
		return sb.toString();
    }

    /**
     * Returns a complete 404 response, status line included, whose body is assets www/404.html, or
     * "404 :(" if that asset cannot be read.
     */
    private String buildNotFound()
    {
        String str = "404 :(";
        
        try
        {
            InputStream is = context.getAssets().open("www/404.html");
            byte temp[] = new byte[is.available()];
            is.read(temp);
            is.close();
            str = new String(temp);
        } catch(IOException e)
        {
        }
        
        StringBuilder sb = new StringBuilder("HTTP/1.0 404 NOT FOUND\r\n");
        sb.append("Server: Wireless MIC Server from ").append(Build.MODEL).append("\r\n");
        sb.append("Connection: close\r\n");
        sb.append("Max-Age: 0\r\n");
        sb.append("Expires: 0\r\n");
        sb.append("Date: ").append(formatDate()).append("\r\n");
        sb.append("Cache-Control: no-cache, private\r\n");
        sb.append("Pragma: no-cache\r\n");
        sb.append("Content-Type: text/html\r\n");
        sb.append("Content-Length: ").append(str.getBytes().length).append("\r\n");
        sb.append("\r\n");
        sb.append(str).append("\r\n\r\n");
        return sb.toString();
    }
    
    /**
     * Does nothing if already recording or if capture cannot start. The file is named recordDir +
     * "WMIC_" + yyyy-MM-dd.HH.mm.ss + ".aac" and uses the live AudioRecord's rate and channel
     * count. If open fails, recording stays false.
     */
    private synchronized void startRecordingFile()
    {
    	if(recording) return;
    	if(!startCapture()) return;
    	final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss");
    	Date date = new Date();
    	final File dir = new File(recordDir);
    	if(!dir.exists())
    	{
    		dir.mkdirs();
    	}
    	
    	currentRecordPath = recordDir;
    	currentRecordPath += "WMIC_";
    	currentRecordPath += df.format(date);
    	currentRecordPath += ".aac";
    	recording = aacEncoder.open(currentRecordPath, audioRecord.getSampleRate(), audioRecord.getChannelCount());
    }

    final synchronized void stopRecordingFile()
    {
    	if(!recording) return;
    	// The flag is cleared before the encoder closes.
    	recording = false;
    	aacEncoder.close();
        // Both a scan broadcast and MediaScannerConnection.scanFile announce the finished file.
        // The path is then cleared, so buildRecordList links it.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(currentRecordPath))));
		MediaScannerConnection.scanFile(context, new String[] {currentRecordPath}, null, null);
    	currentRecordPath = "";
    }

    /**
     * Recordings go to external storage when it is mounted, otherwise to the app's cache
     * directory; both paths end with a slash.
     */
    public final boolean start()
    {
    	cachedPage = null;
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    		this.recordDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WirelessMIC/records/";
    	else
    		this.recordDir = context.getCacheDir().getAbsolutePath() + "/records/";
		return startServer();
    }

    public final void stop()
    {
		if(running)
			stopServer();
    }
    
	public final String getBaseUrl() {
		return baseUrl;
	}

	public final String getIpv6BaseUrl() {
		return ipv6BaseUrl;
	}

	public final String getNote() {
		return note;
	}

	public final String getPageTitle() {
		return pageTitle;
	}

	public final String getUser() {
		return user;
	}

	public final String getPassword() {
		return password;
	}

	public final boolean isRunning() {
		return running;
	}

	/**
	 * Returns the live list. The method's lock is on the server, not the list, so callers should
	 * lock the list itself while iterating.
	 */
	public synchronized final ArrayList<ClientConnection> getMp3Clients() {
		return mp3Clients;
	}

	public synchronized final ArrayList<ClientConnection> getOpusClients() {
		return opusClients;
	}

    /**
     * Returns -1 while no capture is running; getSampleRate below does the same.
     */
    public final int getChannelCount() {
		if(audioRecord == null)
			return -1;
		return audioRecord.getChannelCount();
	}

	public final int getSampleRate() {
		if(audioRecord == null)
			return -1;
		return audioRecord.getSampleRate();
	}
}
