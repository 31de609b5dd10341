/*
 * Holds the game's TCP connection on its own thread, started by the constructor with a handshake
 * string. run opens the socket, sends the handshake, then loops. Each pass writes the game view's
 * pending command and passes received bytes to onData. Phase 3 and connectionText tell the view
 * the link has dropped. The running flag stops the loop, and active guards against reporting a
 * failure twice.
 */
package ace.game;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class SocketThread extends Thread
{
	GameView gameView;
	Socket socket;
	InputStream input;
	OutputStream output;
	int byteCount = 0;
	/**
	 * Holds the handshake bytes until they are sent, then is replaced by the receive buffer.
	 */
	byte[] buffer;
	boolean running = false;
	boolean active = true;

	public SocketThread(GameView gameview, String handshake)
	{
		gameView = gameview;
		buffer = handshake.getBytes();
		start();
	}

	private void sendPending()
	{
		try
		{
			// The command is cleared only after a successful flush, so a failed write leaves it
			// set.
			if (gameView.command != null && gameView.command.length() > 0)
			{
				output.write(gameView.command.getBytes());
				output.flush();
				gameView.command = null;
			}
		}catch (Exception exception)
		{
			gameView.connectionText = "\u8fde\u63a5\u4e2d\u65ad";
			gameView.phase = 3;
			running = false;
			return;
		}
		return;
	}

	public final void run()
	{
		try
		{
			// servers 1 to 9 have their own address, every other number uses the default one
			if (gameView.activity.serverId > 0 && gameView.activity.serverId < 10)
			{
				// Servers 1 to 9 build their host from the number, and the system property
				// ace.host replaces both choices.
				socket = new Socket(System.getProperty("ace.host", "203.0.113.1"+gameView.activity.serverId), 6666);
			} else
			{
				socket = new Socket(System.getProperty("ace.host", "203.0.113.186"), 6666);
			}
		}catch (Exception exception)
		{
			// onConnectionFailed runs at most once, since active is cleared straight after.
			if (active)
			{
				gameView.onConnectionFailed("\u8fde\u63a5\u5931\u8d25\uff0c\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");
				active = false;
			}
			return;
		}
		// If active is already false here, the socket is closed without sending the handshake.
		if (active)
		{
			try
			{
				// The 10 ms read timeout keeps the loop from blocking, so pending commands are
				// written within about 10 ms of being set.
				socket.setSoTimeout(10);
				input = socket.getInputStream();
				output = socket.getOutputStream();
				output.write(buffer);
				output.flush();
				gameView.connectionText = "\u8fde\u63a5\u6210\u529f\uff0c\u901a\u8baf\u4e2d";
				buffer = new byte[0x1400];
				running = true;
			}catch (Exception exception)
			{
				// running stays false, so the loop is skipped and the streams are closed.
				gameView.onConnectionFailed("\u8fde\u63a5\u6545\u969c");
			}
			while (running)
			{
				sendPending();
				try
				{
					byteCount = input.available();
					if (byteCount > 0)
					{
						byteCount = input.read(buffer);
						// The same 5120-byte buffer is reused, so onData must take what it needs
						// before the next read overwrites it.
						gameView.onData(byteCount, buffer);
					} else
					{
						// Waits up to the 10 ms read timeout. At the end of the stream the lines
						// already read are handled first, since a logout line ends the connection
						// itself.
						byteCount = input.read(buffer);
						if (byteCount > 0)
						{
							gameView.onData(byteCount, buffer);
						}
						while (byteCount < 0 && running && gameView.queueStart < gameView.receivedCount)
						{
							sleep(10L);
						}
						if (byteCount < 0 && running)
						{
							throw new EOFException();
						}
					}
				}catch (SocketTimeoutException exception)
				{
					;
				}catch (Exception exception)
				{
					gameView.connectionText = "\u8fde\u63a5\u4e2d\u65ad";
					gameView.phase = 3;
					running = false;
				}
			}
			// Writes any command set while the loop was stopping before the streams close.
			sendPending();
			active = false;
			// Each close has its own try, so one failure does not skip the later ones.
			try
			{
				input.close();
			}catch (Exception exception)
			{
				;
			}
			try
			{
				output.close();
			}catch (Exception exception)
			{
				;
			}
			try
			{
				socket.close();
			}catch (Exception exception)
			{
				;
			}
			return;
		}
		try
		{
			socket.close();
		}catch (Exception exception)
		{
			;
		}
	}
}
