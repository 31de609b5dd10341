/*
 * Checks the system menu settings, the map screen, and the battle, stat and buff lines against the
 * test server. Settings are read from the acecon file: after its bar come seven comma-separated
 * values in menu order. They are vibrate mode, sound, music, avoid collision, font step,
 * orientation and compact mode. Each value is saved as soon as its slot is tapped and restored
 * when the activity is opened again. Tests that need other starting values pass text of the same
 * form to open. Battle tests wait for busyTicks to reach 0 between inputs.
 */
package ace.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Test;

public class SettingsBattleTest extends AppCase
{
	/** Taps slot i of the open menu: a grid of 3 columns and 4 rows ending at the view's bottom. */
	void item(int i)
	{
		// Slot i is column i % 3 and row i / 3; rows are smallButtonSize tall, counted up from the
		// bottom. Example: slot 7 is column 1, row 2, tapped at width/3 + width/6 and 1.5 button
		// heights above the bottom.
		tap(i % 3 * (view.viewWidth / 3) + view.viewWidth / 6, view.viewHeight - (3 - i / 3) * view.smallButtonSize - view.smallButtonSize / 2);
	}

	String flags() throws Exception
	{
		String text = new String(Files.readAllBytes(new File(ace.getFilesDir(), "acecon").toPath()));
		// Only the flags after the first bar are compared.
		return text.substring(text.indexOf('|') + 1);
	}

	MediaPlayer player() throws Exception
	{
		Field field = GameView.class.getDeclaredField("mediaPlayer");
		field.setAccessible(true);
		return (MediaPlayer)field.get(view);
	}

	/** Waits until the client may send again, then lets it act. */
	void idle() throws InterruptedException
	{
		waitFor(() -> view.busyTicks == 0);
	}

	@Test
	public void systemMenuSettingsApplyAreSavedAndReadBackOnTheNextStart() throws Exception
	{
		login("setter", "pass123");
		MediaPlayer player = player();
		// Music must already be playing so the test can see the toggle stop it.
		waitFor(() -> view.musicPlaying && player.isPlaying());
		key(KeyEvent.KEYCODE_P);
		assertEquals(1, view.screenState);
		// P opens the system menu: screen state 1 with action type 10.
		assertEquals(10, view.actionType);
		item(2);
		// Starting from 0,1,1,0,0,0,0, each tap changes one value and rewrites the file at once.
		assertEquals(1, view.vibrateMode);
		assertEquals("1,1,1,0,0,0,0", flags());
		item(3);
		assertFalse(view.soundEnabled);
		assertEquals("1,0,1,0,0,0,0", flags());
		item(4);
		assertFalse(view.musicOn);
		assertFalse(player.isPlaying());
		assertEquals("1,0,0,0,0,0,0", flags());
		item(4);
		assertTrue(player.isPlaying());
		assertEquals("1,0,1,0,0,0,0", flags());
		// Music is turned off again, so the later flags show it as 0.
		item(4);
		item(6);
		assertTrue(view.avoidCollision);
		assertEquals("1,0,0,1,0,0,0", flags());
		item(7);
		assertEquals(view.baseTextSize + 1, view.textSize);
		assertEquals("1,0,0,1,1,0,0", flags());
		// Orientation starts free (flag 0), and slot 8 moves it to portrait (1).
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ace.getRequestedOrientation());
		item(8);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ace.getRequestedOrientation());
		assertEquals("1,0,0,1,1,1,0", flags());
		item(9);
		assertEquals(1, view.uiMode);
		assertEquals("1,0,0,1,1,1,1", flags());
		// Destroying the activity and opening it again reads everything back, including the
		// account name and orientation 1.
		controller.pause().stop().destroy();
		open(null);
		assertEquals("setter", ace.accountField.getText().toString());
		assertEquals(1, view.vibrateMode);
		assertFalse(view.soundEnabled);
		assertFalse(view.musicOn);
		assertTrue(view.avoidCollision);
		assertEquals(view.baseTextSize + 1, view.textSize);
		assertEquals(1, ace.screenOrientation);
		assertEquals(1, view.uiMode);
	}

	@Test
	public void vibrationCyclesBattlePrivateNoneAll() throws Exception
	{
		login("shaker", "pass123");
		key(KeyEvent.KEYCODE_P);
		String[] labels = {"战斗震动", "私聊震动", "不震动", "全部震动"};
		for (int i = 0; i < 4; i++)
		{
			item(2);
			// The mode goes 1, 2, 3 and back to 0, and the slot label changes with it.
			assertEquals((i + 1) % 4, view.vibrateMode);
			assertEquals(labels[i], view.menuLabels[2]);
			assertEquals((i + 1) % 4 + ",1,1,0,0,0,0", flags());
		}
	}

	@Test
	public void fontSizeGrowsToItsMaximumThenWraps() throws Exception
	{
		login("fonts", "pass123");
		key(KeyEvent.KEYCODE_P);
		// steps is the number of font steps that fit; one more tap wraps back to the base size,
		// and the flag returns to 0.
		int steps = view.maxTextSize - view.baseTextSize;
		for (int i = 1; i <= steps; i++)
		{
			item(7);
			assertEquals(view.baseTextSize + i, view.textSize);
		}
		assertEquals("字体+" + steps, view.menuLabels[7]);
		assertEquals("0,1,1,0," + steps + ",0,0", flags());
		item(7);
		assertEquals(view.baseTextSize, view.textSize);
		assertEquals("字体", view.menuLabels[7]);
		assertEquals("0,1,1,0,0,0,0", flags());
	}

	@Test
	public void orientationCyclesLandscapeFreePortrait() throws Exception
	{
		// Saved orientation 2 requests landscape at login; taps then move through 0 (free), 1
		// (portrait) and 2 (landscape), saving each one.
		open(",0,|0,1,1,0,0,2,0");
		assertEquals("\u5c4f\u5411 \u6a2a", view.buttonTexts[10][8]);
		login("turner", "pass123");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ace.getRequestedOrientation());
		key(KeyEvent.KEYCODE_P);
		int[] requested = {ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE};
		for (int i = 0; i < 3; i++)
		{
			item(8);
			assertEquals(requested[i], ace.getRequestedOrientation());
			assertEquals("0,1,1,0,0," + i + ",0", flags());
		}
		assertEquals("屏向 横", view.menuLabels[8]);
	}

	@Test
	public void savedSoundOffAvoidOnAndCompactModeSwitchBack() throws Exception
	{
		// Saved values of sound 0, avoid 1 and compact 1 already show in the labels before login;
		// each tap switches one back, and turning sound on also shows a toast.
		open(",0,|0,0,1,1,0,0,1");
		assertEquals("\u97f3\u6548 X", view.buttonTexts[10][3]);
		assertEquals("\u907f\u78b0", view.buttonTexts[10][6]);
		assertEquals("\u754c\u9762\u7cbe\u7b80", view.buttonTexts[10][9]);
		login("toggler", "pass123");
		key(KeyEvent.KEYCODE_P);
		item(3);
		assertTrue(view.soundEnabled);
		assertEquals("打开音效", view.toastText);
		item(6);
		assertFalse(view.avoidCollision);
		item(9);
		assertEquals(0, view.uiMode);
		assertEquals("0,1,1,0,0,0,0", flags());
	}

	@Test
	public void musicSwitchedOnWithNothingLoadedFetchesTheAreasTrack() throws Exception
	{
		// With music saved off nothing plays. Turning it on fetches the track named by the login's
		// XBfield and saves field.mp3 before it plays.
		open(",0,|0,1,0,0,0,0,0");
		login("quiet", "pass123");
		turn(300);
		assertFalse(view.musicPlaying);
		key(KeyEvent.KEYCODE_P);
		item(4);
		MediaPlayer player = player();
		waitFor(() -> view.musicPlaying && player.isPlaying());
		assertEquals("field.mp3", view.pendingMusic);
		assertTrue(new File(ace.getFilesDir(), "field.mp3").exists());
		assertEquals("0,1,1,0,0,0,0", flags());
	}

	@Test
	public void theMapScreenShowsTheMapLinesClosesAndPans() throws Exception
	{
		login("mapper", "pass123");
		serverSends("MR5\nAUdmo\nAVDemo Town\nAX150\nAY151");
		assertEquals("dmo1", view.mapIcon);
		assertEquals(3, view.mapScale);
		assertEquals("Demo Town", view.mapName);
		assertEquals("150,151", view.coordLabel);
		key(KeyEvent.KEYCODE_M);
		assertEquals(3, view.screenState);
		// Each D-pad press pans by 6: left and up give -6, -6, and then right twice and down give
		// 6, 0.
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(-6, view.offsetX);
		assertEquals(-6, view.offsetY);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(6, view.offsetX);
		assertEquals(0, view.offsetY);
		// 120: the close button in the bottom-right corner
		tap(view.viewWidth - 5, view.viewHeight - 5);
		assertEquals(0, view.screenState);
		// 104: the top-right button on the board opens the map again, centred
		tap(view.viewWidth - 5, 5);
		assertEquals(3, view.screenState);
		assertEquals(0, view.offsetX);
		key(KeyEvent.KEYCODE_M);
		assertEquals(0, view.screenState);
	}

	@Test
	public void mapPanningByKeysStopsAtHalfTheViewWhileTapsPanFreely() throws Exception
	{
		login("panner", "pass123");
		key(KeyEvent.KEYCODE_M);
		// Sixty presses each way go far past the limit; the offset stops between the centre and
		// the centre plus 5.
		for (int i = 0; i < 60; i++)
		{
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		assertTrue(view.offsetX >= view.centerX && view.offsetX < view.centerX + 6);
		assertTrue(view.offsetY >= view.centerY && view.offsetY < view.centerY + 6);
		int x = view.offsetX, y = view.offsetY;
		// taps between the screen's diagonals: left edge pans left, top edge up
		tap(5, view.viewHeight / 2);
		tap(view.viewWidth / 2, 5);
		// Each tap pans by a thirtieth of the width or the height, and the key limit does not stop
		// it.
		assertEquals(x - view.viewWidth / 30, view.offsetX);
		assertEquals(y - view.viewHeight / 30, view.offsetY);
	}

	@Test
	public void aBattleStartsTakesTapsKeysAndStatsAndEnds() throws Exception
	{
		login("fighter", "pass123");
		// BZ1 starts battle mode 1 with its menu open and a vibration; BD lines label moves, BG
		// lines specials, and BF lines kung fu keys.
		serverSends("BZ1\nBD0Punch\nBD1Kick\nBG0Heal\nBF0Fist");
		assertEquals(1, view.battleMode);
		assertTrue(view.battleMenuOpen);
		assertNotNull(shadowOf(ace.vibrator).getPattern());
		assertEquals("Kick", view.buttonTexts[7][1]);
		// battle buttons: moves (BD) down the right edge, specials (BG) down the left, from two buttons down
		int top = view.buttonSize * 2 + view.smallButtonSize / 2;
		// Moves are stacked down the right edge and specials down the left. The second move (BD1)
		// sends f 11, and the first special sends f 20.
		tap(view.viewWidth - view.buttonSize / 2, top + view.smallButtonSize);
		sent("f 11");
		// Input comes only after the busy countdown ends.
		idle();
		tap(view.buttonSize / 2, top);
		sent("f 20");
		idle();
		key(KeyEvent.KEYCODE_1);
		sent("g 1");
		idle();
		// PA lines set stats and PE0120Shield fills buff slot 0 for 120; BS and BW set the
		// countdown and the cooldown in seconds from now.
		serverSends("PA1120\nPA290\nPA370\nPA4100\nPA72500\nPE0120Shield\nBS30\nBW15");
		long now = System.currentTimeMillis() / 1000;
		// Both ends are in epoch seconds, with 2 s of slack for the time that passes before the
		// check.
		assertTrue(Math.abs(view.countdownEnd - now - 30) <= 2);
		assertTrue(Math.abs(view.cooldownEnd - now - 15) <= 2);
		assertEquals("Shield", view.buffTexts[0]);
		assertEquals(120, view.buffTimes[0]);
		// 120 is far from running out, so nothing blinks.
		assertFalse(view.blinkEnabled);
		// 100: the top-left button shows the stats
		tap(5, 5);
		// The panel shows stamina as current over maximum, PA3 over PA4 (70/100).
		assertTrue(view.panelText, view.panelText.startsWith("等级 5, 经验 2500; 气血 120, 体力 70/100; "));
		assertTrue(view.panelText.contains("精神 90"));
		serverSends("BZ");
		assertEquals(0, view.battleMode);
		assertFalse(view.battleMenuOpen);
	}

	@Test
	public void aUnitThatMovesInBattleKeepsItsBattleSlot() throws Exception
	{
		login("duel1", "duel123");
		// the stand-in's trader stands at cell 40 and steps to 41
		serverSends("BZ2\nBI50d01150\nAM2500051");
		// BI gave battle slot 0 to the unit on cell 40; the slot follows the unit when AM moves it
		// to 41, and BA51 then writes its look there.
		assertEquals(41, view.battleSlots[0][0]);
		serverSends("BA51d0cHit");
		assertEquals("d0c", view.cellData[4][41][3]);
	}

	@Test
	public void fightMenuTogglesOnTheFigureAndKungFuKeysNeedTheirLabel() throws Exception
	{
		login("brawler", "pass123");
		// BF0 with no text leaves key 1 unlabelled, so key 1 sends nothing and only key 2 (Palm)
		// sends g 2.
		serverSends("BZ5\nBF1Palm\nBF0");
		assertEquals(1, view.battleMode);
		assertTrue(view.battleMenuOpen);
		// 107: own figure in the middle of the board
		tap(view.centerX, view.centerY);
		// Each tap on the player's own figure toggles the battle menu.
		assertFalse(view.battleMenuOpen);
		tap(view.centerX, view.centerY);
		assertTrue(view.battleMenuOpen);
		server.received.clear();
		key(KeyEvent.KEYCODE_1);
		key(KeyEvent.KEYCODE_2);
		sent("g 2");
		assertFalse(server.received.contains("g 1"));
		serverSends("BSx");
		// BSx is not a number, so the countdown end falls back to about now.
		assertEquals(System.currentTimeMillis() / 1000, view.countdownEnd, 2);
	}

	@Test
	public void statLinesKeepTheirLimits() throws Exception
	{
		login("limits", "pass123");
		// Each line tests one limit: max stamina 0 becomes 1, PAA0 gives dantian 1, water 150 is
		// capped at 100, experience 1000000 gives level 100, and PA1x is ignored, which leaves hp
		// at 50.
		serverSends("PA4100\nPA40\nPAA0\nPA8150\nPA71000000\nPA150\nPA1x");
		assertEquals(1, view.maxStamina);
		assertEquals(1, view.dantian);
		assertEquals(100, view.water);
		assertEquals(100, view.heroLevel);
		assertEquals(50, view.hp);
	}

	@Test
	public void buffsTakeOneToThreeDigitTimesBlinkNearTheEndAndClear() throws Exception
	{
		login("buffed", "pass123");
		// After the slot digit the time runs up to the text: PE012Haste is slot 0 for 12, and
		// PE25Slow is slot 2 for 5. A time of 5 turns blinking on; PE2 with nothing after it
		// clears the slot and stops the blinking.
		serverSends("PE012Haste\nPE25Slow");
		assertEquals(12, view.buffTimes[0]);
		assertEquals("Haste", view.buffTexts[0]);
		assertEquals(5, view.buffTimes[2]);
		assertEquals("Slow", view.buffTexts[2]);
		assertTrue(view.blinkEnabled);
		serverSends("PE2");
		assertEquals(0, view.buffTimes[2]);
		assertNull(view.buffTexts[2]);
		assertFalse(view.blinkEnabled);
	}
}
