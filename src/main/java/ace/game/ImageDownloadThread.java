package ace.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageDownloadThread extends Thread
{
	GameView ace;
	String url;

	public ImageDownloadThread(GameView gameview, String s)
	{
		ace = gameview;
		url = s;
		start();
	}

	public final void run()
	{
		ace.downloading = true;
		try
		{
			// four-character names are pictures, anything else is a music file
			HttpURLConnection connection;
			if (url.length() == 4)
			{
				connection = (HttpURLConnection)(new URL(System.getProperty("ace.res", "http://game.example/res")+"/pic"+ace.activity.channelTag+"/" + url + ".png"))
						.openConnection();
			} else
			{
				connection = (HttpURLConnection)(new URL(System.getProperty("ace.res", "http://game.example/res")+"/music/" + url))
						.openConnection();
			}
			connection.setRequestProperty("Connection", "Keep-Alive");
			int responseCode = connection.getResponseCode();
			if (responseCode == 200)
			{
				InputStream inputStream = connection.getInputStream();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				byte buffer[] = new byte[0x1400];
				while (true)
				{
					int result = inputStream.read(buffer);
					if (result == -1)
					{
						break;
					}
					stream.write(buffer, 0, result);
				}
				ace.onImage(url, stream.toByteArray(), stream.size());
				inputStream.close();
			} else
			{
				ace.reportError(url, "-RC" + responseCode);
			}
		}catch (Exception exception)
		{
			String string = exception.toString().substring(0xa);
			if (string.indexOf("FileNotFoundException") != -1)
			{
				ace.reportError(url, "-" + string);
			}
		}
		ace.downloading = false;
		return;
	}
}
