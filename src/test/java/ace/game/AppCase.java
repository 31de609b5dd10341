package ace.game;

import static org.junit.Assert.assertTrue;

import ace.stub.GameServer;
import ace.stub.Host;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app as its host runs it, against the stand-in server, with the main looper turning in real time. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase
{
	GameServer server;
	ActivityController<Ace> controller;
	Ace ace;
	GameView view;

	@Before
	public void startServer()
	{
		server = Host.serve();
	}

	@After
	public void stop()
	{
		if (controller != null)
		{
			// Destroying runs onDestroy, which destroys the game view before the server goes away.
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	/** Starts the app; a non-null acecon is the saved account file of an earlier run. */
	Ace open(String acecon) throws Exception
	{
		if (acecon != null)
		{
			Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "acecon").toPath(), acecon.getBytes());
		}
		controller = Robolectric.buildActivity(Ace.class).setup();
		ace = controller.get();
		view = ace.gameView;
		return ace;
	}

	/** Logs in through the login screen and waits until the whole login reply, up to its CB, is handled. */
	void login(String account, String password) throws Exception
	{
		if (ace == null)
		{
			// A saved file skips the first-run agreement: empty account and password, server 0,
			// default settings.
			open(",0,|0,1,1,0,0,0,0");
		}
		ace.setContentView(ace.loginLayout);
		ace.accountField.setText(account);
		ace.passwordField.setText(password);
		ace.serverField.setText("1");
		ace.loginButton.performClick();
		// Done when logged in (phase 2), the queue is drained and the message just before
		// queueStart is CB. The index wraps, so with queueStart 0 it reads slot bufferSize - 1.
		waitFor(() -> view.phase == 2 && !view.active && view.activeCell >= 0 && view.queueStart == view.receivedCount
				&& "CB".equals(view.messageBuffer[(view.queueStart + view.bufferSize - 1) % view.bufferSize]));
	}

	/** Lets ms of real time pass, the main looper following. */
	void turn(long ms) throws InterruptedException
	{
		Host.turn(ms);
	}

	void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// An 8 s deadline; the assert checks once more, so a condition met on the last turn still
		// passes.
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			turn(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Waits until the client has sent this line to the server. */
	void sent(String line) throws InterruptedException
	{
		waitFor(() -> server.received.contains(line));
	}

	/** The server sends lines; waits until the client has handled them and its reply slot is free. */
	void serverSends(String lines) throws InterruptedException
	{
		// CB closes the reply, as in the login wait.
		server.send(lines + "\nCB");
		turn(300);
		waitFor(() -> view.receivedCount == view.queueStart && view.busyTicks == 0);
	}

	/** Presses and releases a key through the activity, as the device delivers it. */
	void key(int code)
	{
		ace.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		ace.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	void touch(int action, int x, int y)
	{
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	void tap(int x, int y)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	void swipe(int x, int y, int toX, int toY)
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		// No ACTION_MOVE comes in between: only the two ends reach the view.
		touch(MotionEvent.ACTION_UP, toX, toY);
	}
}
