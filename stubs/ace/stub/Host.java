// Stand-in for the Android device that runs the app: Ace under Robolectric, fed a user's input from a file.
package ace.stub;

import static org.robolectric.Shadows.shadowOf;

import ace.game.Ace;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts GameServer, points the app at it (ace.host, ace.res) and starts the activity Ace, then
 * plays the input file named by -Dace.input, one command a line (# starts a comment):
 * tap X Y, key CODE (a number or a KeyEvent name such as DEL, ENTER, W), text STRING, wait MS,
 * png FILE. The main looper turns in real time throughout. At the end the screen goes to -Dace.png
 * (default target/screen.png). Its name is not a test name: run it with mvn test -Dtest=Host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Host
{
	Activity activity;

	@Test
	public void run() throws Exception
	{
		GameServer server = serve();
		activity = Robolectric.buildActivity(Ace.class).setup().get();
		turn(100);
		String input = System.getProperty("ace.input");
		if (input != null)
		{
			for (String line : Files.readAllLines(Path.of(input)))
			{
				line = line.strip();
				if (!line.isEmpty() && !line.startsWith("#"))
				{
					play(line);
				}
			}
		}
		String png = System.getProperty("ace.png", "target/screen.png");
		screen(png);
		System.out.println("screen written to " + new File(png).getAbsolutePath());
		server.stop();
	}

	/** Starts GameServer, points the app at it and gives MediaPlayer's sources their media info, as the device would. */
	public static GameServer serve()
	{
		GameServer server = GameServer.start();
		System.setProperty("ace.host", "127.0.0.1");
		System.setProperty("ace.res", server.resBase());
		// Every source reports a 2000 ms length and prepares at once, whatever the file, unlike a
		// device, which reads the length from the media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		return server;
	}

	void play(String line) throws Exception
	{
		String[] word = line.split("\\s+", 2);
		String rest = word.length > 1 ? word[1] : "";
		switch (word[0])
		{
			case "tap":
				String[] at = rest.split("\\s+");
				float x = Float.parseFloat(at[0]), y = Float.parseFloat(at[1]);
				long down = SystemClock.uptimeMillis();
				activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
				turn(50);
				activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
				break;

			case "key":
				int code = rest.matches("\\d+") ? Integer.parseInt(rest) : KeyEvent.class.getField("KEYCODE_" + rest).getInt(null);
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				turn(20);
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				break;

			case "text":
				// an input method commits the text to the focused field; a view that takes none gets the keys' events
				View focus = activity.getWindow().getDecorView().findFocus();
				InputConnection field = focus == null ? null : focus.onCreateInputConnection(new EditorInfo());
				if (field != null)
				{
					field.commitText(rest, 1);
				} else
				{
					for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(rest.toCharArray()))
					{
						activity.dispatchKeyEvent(event);
					}
				}
				break;

			case "wait":
				turn(Long.parseLong(rest));
				break;

			case "png":
				screen(rest);
				break;

			default:
				throw new IllegalArgumentException("unknown input: " + line);
		}
		turn(20);
	}

	/** Lets ms of real time pass, the main looper and its clock following every 20 ms. */
	public static void turn(long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			long start = System.currentTimeMillis();
			Thread.sleep(Math.max(0, Math.min(20, end - start)));
			// Posted work runs only here, up to 20 ms late, unlike a device, whose looper runs it
			// when due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - start));
		} while (System.currentTimeMillis() < end);
	}

	void screen(String name) throws IOException
	{
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		new File(name).getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(name))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
