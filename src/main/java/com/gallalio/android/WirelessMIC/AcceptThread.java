/*
 * Accepts TCP connections on a server socket in a background loop and passes each accepted socket
 * to the audio server's handleConnection.
 */
package com.gallalio.android.WirelessMIC;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

final class AcceptThread extends Thread
{
	final HttpAudioServer server;
	private final ServerSocket serverSocket;

	public AcceptThread(final HttpAudioServer httpAudioServer, final ServerSocket serverSocket)
	{
        super();
        this.server = httpAudioServer;
		this.serverSocket = serverSocket;
	}

	public final void close()
	{
		try
		{
			// Closing the socket makes a pending accept throw, and that ends the run loop; errors
			// from close itself are ignored.
			this.serverSocket.close();
		}
        catch (final Exception ex) {
        }
	}

	@Override
	public final void run()
	{
		this.setName("AcceptThread");
		while(serverSocket != null && !serverSocket.isClosed())
		{
			try
			{
				final Socket accept = serverSocket.accept();
				this.server.handleConnection(accept);
			}
            catch (final IOException ex) {
                // Any I/O failure, including the one that close triggers, stops the thread for
                // good.
                break;
            }
		}
	}
}
