package ace.game;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class SocketThread extends Thread
{
	GameView ace;
	Socket socket;
	InputStream input;
	OutputStream output;
	int available = 0;
	byte[] buffer;
	boolean running = false;
	boolean retry = true;

	public SocketThread(GameView gameview, String pendingData)
	{
		ace = gameview;
		buffer = pendingData.getBytes();
		start();
	}

	private void sendPending()
	{
		try
		{
			if (ace.command != null && ace.command.length() > 0)
			{
				output.write(ace.command.getBytes());
				output.flush();
				ace.command = null;
			}
		}catch (Exception exception)
		{
			ace.inputText = "\u8fde\u63a5\u4e2d\u65ad";
			ace.phase = 3;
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
			if (ace.activity.serverId > 0 && ace.activity.serverId < 10)
			{
				socket = new Socket(System.getProperty("ace.host", "203.0.113.1"+ace.activity.serverId), 6666);
			} else
			{
				socket = new Socket(System.getProperty("ace.host", "203.0.113.186"), 6666);
			}
		}catch (Exception exception)
		{
			if (retry)
			{
				ace.showMessage("\u8fde\u63a5\u5931\u8d25\uff0c\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e");
				retry = false;
			}
			return;
		}
		if (retry)
		{
			try
			{
				socket.setSoTimeout(10);
				input = socket.getInputStream();
				output = socket.getOutputStream();
				output.write(buffer);
				output.flush();
				ace.inputText = "\u8fde\u63a5\u6210\u529f\uff0c\u901a\u8baf\u4e2d";
				buffer = new byte[0x1400];
				running = true;
			}catch (Exception exception)
			{
				ace.showMessage("\u8fde\u63a5\u6545\u969c");
			}
			while (running)
			{
				sendPending();
				try
				{
					available = input.available();
					if (available > 0)
					{
						available = input.read(buffer);
						ace.onData(available, buffer);
					} else
					{
						// Waits up to the 10 ms read timeout. At the end of the stream the lines
						// already read are handled first, since a logout line ends the connection
						// itself.
						available = input.read(buffer);
						if (available > 0)
						{
							ace.onData(available, buffer);
						}
						while (available < 0 && running && ace.queueStart < ace.outputCount)
						{
							sleep(10L);
						}
						if (available < 0 && running)
						{
							throw new EOFException();
						}
					}
				}catch (SocketTimeoutException exception)
				{
					;
				}catch (Exception exception)
				{
					ace.inputText = "\u8fde\u63a5\u4e2d\u65ad";
					ace.phase = 3;
					running = false;
				}
			}
			sendPending();
			retry = false;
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
