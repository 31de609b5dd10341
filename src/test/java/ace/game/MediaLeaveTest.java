/*
 * Runs a logged-in session against the test server and checks music, sound, vibration, link
 * opening, clipboard copying, every way out of the game, and quest and toast timing. Helpers read
 * private state by reflection: the view's MediaPlayer and the list of sounds that the SoundPool's
 * Robolectric shadow recorded. Tests compare that count before and after a server line. Music
 * tests watch for the track file in the app's files directory, because a track is saved there
 * before it plays. Menu taps use the same bottom-anchored 3-column grid formula as the settings
 * tests.
 */
package ace.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;

/** Music, sound and vibration; links and the clipboard; leaving the game; quests and toasts. */
public class MediaLeaveTest extends AppCase
{
	View screen()
	{
		return shadowOf(ace).getContentView();
	}

	/**
	 * Reads the private field name, declared on type, from owner, so tests can check state the
	 * view does not expose; a wrong name throws NoSuchFieldException.
	 */
	Object hidden(Class<?> type, Object owner, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	MediaPlayer player() throws Exception
	{
		return (MediaPlayer)hidden(GameView.class, view, "mediaPlayer");
	}

	int soundsPlayed() throws Exception
	{
		// The view's private soundPool is unwrapped to its shadow, whose private playedSounds list
		// grows by one entry per play; the size is the running total.
		return ((List<?>)hidden(ShadowSoundPool.class, Shadow.extract(hidden(GameView.class, view, "soundPool")), "playedSounds")).size();
	}

	File saved(String name)
	{
		return new File(ace.getFilesDir(), name);
	}

	/** Taps a menu's 3-column grid (rows 0-3 from the top, row 3 at the bottom); row -1 is the "visit URL" row. */
	void menuTap(int row, int column)
	{
		// Each column is a third of the width and is hit in its middle; rows are smallButtonSize
		// tall, counted up from the bottom edge. Example: row 3 is centred half a button above the
		// bottom, and row -1 is three and a half buttons above it.
		tap(view.viewWidth / 3 * column + view.viewWidth / 6, view.viewHeight - (3 - row) * view.smallButtonSize - view.smallButtonSize / 2);
	}

	@Test
	public void musicIsFetchedSavedAndLoopedAndAOneShotTrackReturnsToIt() throws Exception
	{
		// the stand-in sends XBfield with the login
		login("tune1", "tune123");
		MediaPlayer player = player();
		// The login reply from GameServer carries XBfield, so field.mp3 is fetched from the
		// resource site, saved, and then played on a loop.
		waitFor(() -> saved("field.mp3").exists() && player.isPlaying());
		assertTrue(saved("field.mp3").length() > 0);
		assertTrue(player.isLooping());
		// The looping track's data source is kept so the test can show that the XM track replaced
		// it.
		Object field = shadowOf(player).getDataSource();
		server.send("XMfanfare");
		waitFor(() -> player.isPlaying() && !player.isLooping());
		assertTrue(saved("fanfare.mp3").exists());
		assertNotEquals(field, shadowOf(player).getDataSource());
		// the 2 s track ends and the XB track loops again
		waitFor(() -> view.bgmFile == null && player.isPlaying() && player.isLooping());
		// pendingMusic still names the XB track, which is the one playing again.
		assertEquals("field.mp3", view.pendingMusic);
	}

	@Test
	public void aPrivateLineRingsAndVibratesAndXvVibratesItsPattern() throws Exception
	{
		login("ring1", "ring123");
		int before = soundsPlayed();
		// One private chat line adds exactly one played sound and sets the first vibration
		// pattern.
		serverSends("CT01amy：psst");
		assertEquals(before + 1, soundsPlayed());
		assertArrayEquals(view.vibratePattern1, shadowOf(ace.vibrator).getPattern());
		serverSends("XV2");
		assertArrayEquals(view.vibratePattern2, shadowOf(ace.vibrator).getPattern());
	}

	@Test
	public void aLinkInAServerMenuOpensTheBrowser() throws Exception
	{
		login("link1", "link123");
		// The MI line carries the link; the link is offered on the extra row above the grid, which
		// menuTap reaches with row -1.
		serverSends("MNNews\nMN0Read\nMIsee http://x.y today\nMNZ");
		assertEquals(1, view.screenState);
		menuTap(-1, 0);
		// Only the URL reaches the ACTION_VIEW intent; the words around it are dropped.
		Intent intent = shadowOf(ace).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://x.y", intent.getDataString());
	}

	@Test
	public void aLongPressedChatLineWithALinkIsCopiedBySwipingLeft() throws Exception
	{
		login("copy1", "copy123");
		// the public channel, which the chat opens on after the login
		serverSends("CT05see http://a.b/c now");
		key(KeyEvent.KEYCODE_C);
		assertEquals(2, view.screenState);
		// the newest line is drawn at the bottom of the chat
		int y = view.viewHeight - 1;
		// Holding until selectedLine is set makes a long press; releasing two button widths to the
		// left is the swipe that copies the line's link.
		touch(MotionEvent.ACTION_DOWN, view.centerX, y);
		waitFor(() -> view.selectedLine >= 0);
		touch(MotionEvent.ACTION_UP, view.centerX - 2 * view.buttonSize, y);
		// Only the URL is copied, and the toast repeats it and stays up past the current frame.
		assertEquals("http://a.b/c", String.valueOf(ace.clipboard.getText()));
		assertEquals("已复制 http://a.b/c", view.toastText);
		assertTrue(view.toastUntil > view.frameCount);
	}

	@Test
	public void backOpensTheExitMenuAndEachWayOutLeaves() throws Exception
	{
		login("exit1", "exit123");
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(1, view.screenState);
		assertEquals(1, view.actionType);
		// slot 9: send the exit command; the stand-in answers LO
		menuTap(3, 0);
		sent("z");
		// The server's LO text appears in the login layout's hint view, and the view falls back to
		// phase 0.
		waitFor(() -> screen() == ace.loginLayout);
		assertEquals("Goodbye exit1", ace.hintView.getText().toString());
		assertEquals(0, view.phase);
		// slot 6: force exit; after the way back to the login screen the game gets the keys again
		login("exit1", "exit123");
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(1, view.screenState);
		menuTap(2, 0);
		waitFor(() -> screen() == ace.loginLayout);
		assertEquals(0, view.phase);
		// Back held for more than 25 ticks
		login("exit1", "exit123");
		// onKeyDown and onKeyUp are called directly so that real frames pass between them;
		// backDownTick records the frame on which Back went down.
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(view.backDownTick > 0);
		// More than 26 frames after the press leaves a margin over the 25-tick hold.
		waitFor(() -> view.frameCount - view.backDownTick > 26);
		view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitFor(() -> screen() == ace.loginLayout);
		assertEquals(0, view.phase);
		// closing the app
		login("exit1", "exit123");
		// Clearing the log first shows that the z checked below comes from tearing the activity
		// down.
		server.received.clear();
		controller.pause().stop().destroy();
		controller = null;
		sent("z");
	}

	@Test
	public void questsAndToasts() throws Exception
	{
		login("quest1", "quest12");
		// no quest yet: Q queues nothing
		key(KeyEvent.KEYCODE_Q);
		assertEquals(0, view.busyTicks);
		// PQ0 sets a quest, so Q now sends 01.
		serverSends("PQ0Find the cat");
		key(KeyEvent.KEYCODE_Q);
		sent("01");
		// Frames pass between the send and the check, so each toast lifetime is checked as a
		// window: 41 to 60 frames for a PQ1 title, 21 to 40 for an FT toast.
		server.send("PQ1Talk to the guard");
		waitFor(() -> "Talk to the guard".equals(view.toastText));
		assertEquals("Talk to the guard", view.currentTitle);
		assertTrue(view.toastUntil - view.frameCount > 40 && view.toastUntil - view.frameCount <= 60);
		server.send("FTHello");
		waitFor(() -> "Hello".equals(view.toastText));
		assertTrue(view.toastUntil - view.frameCount > 20 && view.toastUntil - view.frameCount <= 40);
		// the stand-in put the player in Field at 101,101: the target lies 10 east
		serverSends("PQ2Field_111_101");
		assertEquals("Field", view.targetArea);
		assertEquals(111, view.targetX);
		assertEquals(101, view.targetY);
		// Once the player's row arrives, focusIndex becomes 2 and the target icon is drawn to the
		// right (dx above 0) on the same row (dy 0).
		serverSends("AY101");
		assertEquals(2, view.focusIndex);
		assertTrue(view.targetIconDx > 0);
		assertEquals(0, view.targetIconDy);
		// 5000 away: the arrow still points at the target
		serverSends("AX3111\nAY4101");
		assertEquals(-4, view.targetIconDx);
		assertEquals(-6, view.targetIconDy);
	}

	@Test
	public void musicOffIgnoresXbAndXmUntilSwitchedOn() throws Exception
	{
		// The saved flags after the bar have music at 0, so the XB track from the login is neither
		// downloaded nor played, and XM is ignored too.
		open(",0,|0,1,0,0,0,0,0");
		login("quiet1", "quiet12");
		serverSends("XMfanfare");
		MediaPlayer player = player();
		assertFalse(player.isPlaying());
		assertNull(view.bgmFile);
		assertFalse(saved("field.mp3").exists());
		// system menu, slot 4: music on plays the track XB named
		key(KeyEvent.KEYCODE_P);
		// Row 1, column 1 is slot 4.
		menuTap(1, 1);
		assertTrue(ace.musicOn);
		waitFor(() -> player.isPlaying() && player.isLooping());
		assertTrue(saved("field.mp3").exists());
	}

	@Test
	public void aFailedMusicDownloadPlaysNothingAndIsReported() throws Exception
	{
		// the resource site answers 404
		System.setProperty("ace.res", server.resBase() + "/gone");
		login("lost1", "lost123");
		// the failure goes to the error log, which the client sends as "y W<log>"
		waitFor(() -> server.received.stream().anyMatch(line -> line.startsWith("y W") && line.contains("#R0-field.mp3")));
		assertFalse(player().isPlaying());
		assertFalse(saved("field.mp3").exists());
	}

	@Test
	public void whileAnXmTrackRunsXbOnlyChangesTheTrackToReturnTo() throws Exception
	{
		login("mix1", "mix1234");
		MediaPlayer player = player();
		waitFor(() -> player.isPlaying() && player.isLooping());
		server.send("XMfanfare");
		waitFor(() -> player.isPlaying() && !player.isLooping());
		Object fanfare = shadowOf(player).getDataSource();
		// A repeated XM arrives together with an XB. The data source is the same object and still
		// not looping, so the player was not restarted.
		serverSends("XMfanfare\nXBcave");
		assertSame(fanfare, shadowOf(player).getDataSource());
		assertFalse(player.isLooping());
		waitFor(() -> view.bgmFile == null && player.isPlaying() && player.isLooping());
		// XB only replaced the track to return to: cave.mp3 is saved and then loops.
		assertEquals("cave.mp3", view.pendingMusic);
		assertTrue(saved("cave.mp3").exists());
	}

	@Test
	public void soundOffAndNoVibrationSilenceChatAndXv() throws Exception
	{
		// Flags: vibrate mode 3 and sound 0.
		open(",0,|3,0,1,0,0,0,0");
		login("hush1", "hush123");
		int before = soundsPlayed();
		serverSends("CT01amy：psst\nXV2");
		// Neither the private line nor XV played a sound or set any pattern.
		assertEquals(before, soundsPlayed());
		assertNull(shadowOf(ace.vibrator).getPattern());
	}

	@Test
	public void backInAServerMenuOrPickModeSendsNFirst() throws Exception
	{
		login("back1", "back123");
		// With a server menu open, Back first sends n and then leaves the exit menu (action type
		// 1) open.
		serverSends("MNShop\nMN0Water\nMNZ");
		key(KeyEvent.KEYCODE_BACK);
		sent("n");
		assertEquals(1, view.actionType);
		// DEL is pressed only once busyTicks is back to 0; it closes the exit menu and returns to
		// screen state 0.
		waitFor(() -> view.busyTicks == 0);
		key(KeyEvent.KEYCODE_DEL);
		assertEquals(0, view.screenState);
		server.received.clear();
		// IG enters pick mode, where Back also sends n and then shows the menu screen.
		serverSends("IG");
		key(KeyEvent.KEYCODE_BACK);
		sent("n");
		assertEquals(1, view.screenState);
	}

	@Test
	public void theGameIsLaidOutForTheViewItIsDrawnIn() throws Exception
	{
		login("fit1", "fit1234");
		// viewHeight must match the view's real height.
		assertEquals(view.getHeight(), view.viewHeight);
	}
}
