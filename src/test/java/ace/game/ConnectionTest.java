package ace.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ace.stub.GameServer;
import ace.stub.Host;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class ConnectionTest extends AppCase
{
	static final String FAILED = "\u8fde\u63a5\u5931\u8d25\uff0c\u68c0\u67e5\u7f51\u7edc\u8bbe\u7f6e";

	/** The texts the view draws in one frame. */
	List<String> drawn()
	{
		List<String> texts = new ArrayList<>();
		view.draw(new Canvas(Bitmap.createBitmap(320, 414, Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				texts.add(text);
			}
		});
		return texts;
	}

	long handshakes(String account)
	{
		return server.received.stream().filter(line -> line.startsWith("Ac6WXePJH1_" + account + "_")).count();
	}

	void tryLogin(String account, String password)
	{
		ace.setContentView(ace.loginLayout);
		ace.accountField.setText(account);
		ace.passwordField.setText(password);
		ace.serverField.setText("1");
		ace.loginButton.performClick();
	}

	void feed(String text)
	{
		byte[] bytes = text.getBytes();
		view.onData(bytes.length, bytes);
	}

	@Test
	public void aFailedConnectionOffersReconnectOnTheLeftAndLoginOnTheRight() throws Exception
	{
		open(",0,|0,1,1,0,0,0,0");
		server.stop();
		tryLogin("lost1", "lost123");
		waitFor(() -> view.phase == 0 && FAILED.equals(view.connectionText));
		assertTrue(drawn().containsAll(Arrays.asList(FAILED, "重连：点击屏幕左半、或左方向键")));
		tap(240, 200);
		waitFor(() -> shadowOf(ace).getContentView() == ace.loginLayout);
		assertEquals(FAILED, ace.hintView.getText().toString());
		tryLogin("lost1", "lost123");
		waitFor(() -> view.phase == 0 && FAILED.equals(view.connectionText));
		assertSame(ace.gameLayout, shadowOf(ace).getContentView());
		server = GameServer.start();
		tap(80, 200);
		waitFor(() -> view.phase == 2);
		assertEquals(1, handshakes("lost1"));
	}

	@Test
	public void theHeartbeatSendsLClosesAnIdleMenuAndReconnectsWhenNoReplyComes() throws Exception
	{
		login("beat", "beat123");
		view.tickCount = 17;
		sent("l");
		waitFor(() -> view.busyTicks == 0);
		// key E opens the stand-in's equipment menu; a menu untouched for 60 s (1200 ticks) is closed with n
		key(33);
		waitFor(() -> view.screenState == 1 && view.busyTicks == 0);
		view.menuShownTick = view.frameCount - 1300;
		sent("n");
		assertEquals(0, view.screenState);
		waitFor(() -> view.busyTicks == 0);
		// more than 30 s without a reply
		view.busyTicks = 31;
		waitFor(() -> handshakes("beat") == 2 && view.phase == 2);
		// a connection message during play reconnects instead of showing its text
		view.onConnectionFailed("gone");
		assertNotEquals("gone", view.connectionText);
		waitFor(() -> handshakes("beat") == 3 && view.phase == 2);
	}

	// legacy graphics decodes any file name, even a missing one, so only native graphics misses a picture
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theBoardIsBuiltFromTheMapLinesAndMissingPicturesAreFetched() throws Exception
	{
		login("painter", "paint12");
		// the stand-in's block 4: background gea, the player at cell 24 (AO34/AZ034), a trader at 40
		assertEquals("gea", view.pagePics[4][0]);
		assertEquals(24, view.activeCell);
		assertEquals(0, view.cellSprite[4][24]);
		assertEquals(4, view.sprites[0][0]);
		assertEquals(24, view.sprites[0][1]);
		assertEquals("painter", view.cellData[4][24][1]);
		assertEquals("ada", view.cellData[4][40][0]);
		File picture = new File(ace.getFilesDir(), "gea0");
		waitFor(() -> view.bitmapCache.containsKey("gea0") && picture.length() > 8);
		assertArrayEquals(new byte[] {(byte)137, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(picture.toPath()), 4));
	}

	@Test
	public void linesAreFramedAndOnlyLoginRepliesCountBeforeLogin() throws Exception
	{
		open(",0,|0,1,1,0,0,0,0");
		view.phase = 1;
		feed("CT05early\nFTtoo soon\n");
		assertEquals(0, view.receivedCount);
		assertEquals(1, view.phase);
		// bytes before the first upper-case letter are dropped, so "ls" does not hide the LS
		feed("\u0007 lsLS\r\n");
		assertEquals(2, view.phase);
		int start = view.receivedCount;
		feed("FTone\nFT");
		feed("two\n\r\nxyz\n1 FTthree\nFTfour\n");
		assertEquals(start + 4, view.receivedCount);
		assertEquals("FTone", view.messageBuffer[start]);
		assertEquals("FTtwo", view.messageBuffer[start + 1]);
		assertEquals("FTthree", view.messageBuffer[start + 2]);
		assertEquals("FTfour", view.messageBuffer[start + 3]);
	}

	@Test
	public void aConnectionTheServerClosesIsShownAsLost() throws Exception
	{
		login("drop1", "drop123");
		server.stop();
		server = Host.serve();
		waitFor(() -> view.phase == 3);
		assertEquals("\u8fde\u63a5\u4e2d\u65ad", view.connectionText);
	}

	@Test
	public void aCommandWhileAReplyIsOutstandingIsDroppedUntilCB() throws Exception
	{
		login("busy1", "busy123");
		key(51);
		key(32);
		assertEquals(3, view.busyTicks);
		sent("2");
		waitFor(() -> view.receivedCount == view.queueStart && view.busyTicks == 0 && !view.active);
		assertFalse(server.received.contains("6"));
		key(32);
		sent("6");
	}
}
