/*
 * Background download of one game resource from the resource server, handed back to the game view
 * when it finishes. The constructor starts the thread itself, so creating the object begins the
 * download. While run is active, the view's downloading flag is true. A successful body is passed
 * to onDownloaded, and failures go to reportError.
 */
package ace.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageDownloadThread extends Thread
{
	GameView gameView;
	String fileName;

	public ImageDownloadThread(GameView gameview, String name)
	{
		gameView = gameview;
		fileName = name;
		start();
	}

	public final void run()
	{
		// The flag is cleared at the end of run on both the success and the error paths.
		gameView.downloading = true;
		try
		{
			// four-character names are pictures, anything else is a music file
			HttpURLConnection connection;
			if (fileName.length() == 4)
			{
				// The system property ace.res replaces the default server root, and the channel
				// tag picks the picture folder.
				connection = (HttpURLConnection)(new URL(System.getProperty("ace.res", "http://game.example/res")+"/pic"+gameView.activity.channelTag+"/" + fileName + ".png"))
						.openConnection();
			} else
			{
				connection = (HttpURLConnection)(new URL(System.getProperty("ace.res", "http://game.example/res")+"/music/" + fileName))
						.openConnection();
			}
			connection.setRequestProperty("Connection", "Keep-Alive");
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				InputStream inputStream = connection.getInputStream();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Reads in 5120-byte chunks until read returns -1, collecting the whole body in
				// memory before any of it is handed on.
				byte buffer[] = new byte[0x1400];
				while (true)
				{
					int count = inputStream.read(buffer);
					if (count == -1)
					{
						break;
					}
					stream.write(buffer, 0, count);
				}
				gameView.onDownloaded(fileName, stream.toByteArray(), stream.size());
				inputStream.close();
			} else
			{
				// A status other than 200 is reported as "-RC" followed by the code, for example
				// "-RC404".
				gameView.reportError(fileName, "-RC" + responseCode);
			}
		}catch (Exception exception)
		{
			// Drops the first ten characters of the exception text, and reports only when what
			// remains contains FileNotFoundException; every other exception is ignored.
			String message = exception.toString().substring(0xa);
			if (message.indexOf("FileNotFoundException") != -1)
			{
				gameView.reportError(fileName, "-" + message);
			}
		}
		gameView.downloading = false;
		return;
	}
}
