/*
 * Drives the login screen end to end, starting from a saved acecon or none and clicking the
 * screens' buttons by child index. The tests check hint texts, the written file and what the test
 * server received. Field checks stop a login before any connection, so phase stays 0, while a good
 * login ends with the handshake line and the account written back. Server replies are either fed
 * straight into GameView.onData or sent by the test server, and the tests wait for the login or
 * overlay screen that results.
 */
package ace.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class LoginTest extends AppCase
{
	View screen()
	{
		// The content view the activity last set, read through Robolectric's shadow.
		return shadowOf(ace).getContentView();
	}

	/** The button at index i of a screen built as a column (in a scroll view). */
	Button button(View screen, int i)
	{
		// Index i counts every child of the column: on the login screen 0 to 3 are the fields and
		// hint, 4 is the checkbox, and 5 to 10 are the buttons.
		return (Button)((ViewGroup)((ViewGroup)screen).getChildAt(0)).getChildAt(i);
	}

	String acecon() throws Exception
	{
		return new String(Files.readAllBytes(new File(ace.getFilesDir(), "acecon").toPath()));
	}

	@Test
	public void opensOnTheLoginScreenFilledFromTheSavedFile() throws Exception
	{
		// Server 3 is in range, and the flags set vibration 1, sound off, music on, collision
		// avoidance off, font bonus 2, orientation 1 and uiMode 1.
		open("abc,3,secret1|1,0,1,0,2,1,1");
		assertSame(ace.loginLayout, screen());
		assertEquals("abc", ace.accountField.getText().toString());
		assertEquals("secret1", ace.passwordField.getText().toString());
		assertEquals("3", ace.serverField.getText().toString());
		assertFalse(ace.firstLaunch);
		// the saved settings reach the game's settings menu
		assertEquals("\u6218\u6597\u9707\u52a8", view.buttonTexts[10][2]);
		assertEquals("\u97f3\u6548 X", view.buttonTexts[10][3]);
		assertEquals(1, view.uiMode);
	}

	@Test
	public void aFirstRunShowsTheAgreementThenTheGuideThenLogin() throws Exception
	{
		open(null);
		assertTrue(ace.firstLaunch);
		assertSame(ace.agreementScroll, screen());
		// The top agree leads to the guide, whose child 1 leads on to login.
		button(screen(), 0).performClick();
		assertSame(ace.newbieScroll, screen());
		button(screen(), 1).performClick();
		assertSame(ace.loginLayout, screen());
		// the guide and the agreement from the login screen, and back
		button(screen(), 8).performClick();
		assertSame(ace.newbieScroll, screen());
		button(screen(), 1).performClick();
		button(screen(), 9).performClick();
		assertSame(ace.agreementScroll, screen());
		button(screen(), 3).performClick();
		assertSame(ace.loginLayout, screen());
		button(screen(), 10).performClick();
		assertTrue(ace.isFinishing());
	}

	@Test
	public void agreeingAfterAnEarlierRunGoesToLogin() throws Exception
	{
		open(",0,|0,1,1,0,0,0,0");
		// Child 9 opens the agreement; its lower agree, child 2, returns to login after an earlier
		// run.
		button(ace.loginLayout, 9).performClick();
		button(screen(), 2).performClick();
		assertSame(ace.loginLayout, screen());
	}

	@Test
	public void badAccountPasswordOrServerNumberIsRefusedWithItsMessage() throws Exception
	{
		open(",0,|0,1,1,0,0,0,0");
		// An upper-case account is lower-cased in the field and refused once with a hint.
		ace.accountField.setText("AB1");
		ace.loginButton.performClick();
		assertEquals("ab1", ace.accountField.getText().toString());
		assertEquals("\u8d26\u53f7\u4e2d\u5b57\u6bcd\u5e94\u4e3a\u5c0f\u5199\uff0c\u5df2\u81ea\u52a8\u8f6c\u6362\uff0c\u8bf7\u786e\u8ba4", ace.hintView.getText().toString());
		// An underscore is refused.
		ace.accountField.setText("a_");
		ace.loginButton.performClick();
		assertEquals("\u8d26\u53f7\u5e94\u4e3a3\u81f320\u4f4d\u6570\u5b57\u6216\u5c0f\u5199\u5b57\u6bcd", ace.hintView.getText().toString());
		ace.accountField.setText("ab1");
		// Five characters, nine characters and a hyphen are each refused.
		for (String password : new String[] {"abc12", "abcdefghi", "abc-12"})
		{
			// Cleared first, so each check proves this attempt set the message.
			ace.hintView.setText("");
			ace.passwordField.setText(password);
			ace.loginButton.performClick();
			assertEquals(password, "\u5bc6\u7801\u5e94\u4e3a6\u81f38\u4f4d\u6570\u5b57\u6216\u5b57\u6bcd\uff0c\u533a\u5206\u5927\u5c0f\u5199", ace.hintView.getText().toString());
		}
		ace.passwordField.setText("Secret1");
		// A non-number and 10, past maxServerId 9, are refused; serverId stays 0 and no connection
		// starts.
		ace.serverField.setText("x");
		ace.loginButton.performClick();
		assertEquals("\u670d\u52a1\u5668\u7f16\u53f7\u5e94\u4e3a\u81ea\u7136\u6570", ace.hintView.getText().toString());
		ace.serverField.setText("10");
		ace.loginButton.performClick();
		assertEquals("\u670d\u52a1\u5668\u7f16\u53f7\u987b\u5927\u4e8e -1, \u5c0f\u4e8e 10", ace.hintView.getText().toString());
		assertEquals(0, ace.serverId);
		assertSame(ace.loginLayout, screen());
		assertEquals(0, view.phase);
	}

	@Test
	public void aGoodLoginSendsTheHandshakeAndShowsTheBoard() throws Exception
	{
		login("abc", "Secret1");
		assertSame(ace.gameLayout, screen());
		// The handshake starts with a fixed prefix, then the account and password, and ends with
		// the screen size, 320 by 470 here.
		assertTrue(server.received.get(0).startsWith("Ac6WXePJH1_abc_Secret1_0_1_ace_"));
		assertTrue(server.received.get(0).endsWith("_320_470"));
		// the verified account is saved with the settings
		assertEquals("abc,1,Secret1|0,1,1,0,0,0,0", acecon());
	}

	@Test
	public void theCheckBoxShowsAndHidesThePassword() throws Exception
	{
		open(",0,|0,1,1,0,0,0,0");
		// Child 4 of the login column.
		CheckBox box = (CheckBox)((ViewGroup)ace.loginLayout.getChildAt(0)).getChildAt(4);
		box.performClick();
		// Each click flips the field between a visible password type and 129.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, ace.passwordField.getInputType());
		box.performClick();
		assertEquals(129, ace.passwordField.getInputType());
	}

	@Test
	public void theAccountIsSavedAndCleared() throws Exception
	{
		open(",0,|0,1,1,0,0,0,0");
		ace.accountField.setText("keep1");
		ace.passwordField.setText("pass123");
		ace.serverField.setText("2");
		// Button 6 saves the typed fields; button 7 empties account and password but keeps server
		// 2.
		button(ace.loginLayout, 6).performClick();
		assertEquals("keep1,2,pass123|0,1,1,0,0,0,0", acecon());
		button(ace.loginLayout, 7).performClick();
		assertEquals("", ace.accountField.getText().toString());
		assertEquals("", ace.passwordField.getText().toString());
		assertEquals(",2,|0,1,1,0,0,0,0", acecon());
	}

	@Test
	public void aWrongPasswordIsAskedForAgainAndReconnects() throws Exception
	{
		login("owner", "right12");
		// A new activity on the same server, now with the wrong password.
		controller.pause().stop().destroy();
		server.received.clear();
		open(",0,|0,1,1,0,0,0,0");
		ace.accountField.setText("owner");
		ace.passwordField.setText("wrong12");
		ace.serverField.setText("1");
		ace.loginButton.performClick();
		waitFor(() -> ace.chatShown);
		// The overlay asks again, with no previous-text button.
		assertEquals("\u5bc6\u7801\u9519", ace.promptView.getText().toString());
		assertEquals(-1, ace.gameLayout.indexOfChild(ace.previousButton));
		// too short: the overlay says so and stays
		ace.chatInput.setText("abc");
		// Too short: the prompt text changes and the overlay stays.
		ace.sendButton.performClick();
		assertTrue(ace.chatShown);
		assertNotEquals("\u5bc6\u7801\u9519", ace.promptView.getText().toString());
		ace.chatInput.setText("right12");
		// The right password closes the overlay, and a fresh handshake is the last line sent.
		ace.sendButton.performClick();
		assertFalse(ace.chatShown);
		waitFor(() -> view.phase == 2);
		assertTrue(server.received.get(server.received.size() - 1).startsWith("Ac6WXePJH1_owner_right12_0_"));
	}

	@Test
	public void anotherRefusalOrALogoutReturnsToLoginWithTheServersText() throws Exception
	{
		open(",0,|0,1,1,0,0,0,0");
		// With phase 1, as while a login reply is awaited, an LF line returns to login showing its
		// text and resets phase to 0.
		view.phase = 1;
		byte[] refusal = "LFclosed for repairs\n".getBytes();
		view.onData(refusal.length, refusal);
		// Lets the posted message run on the main looper.
		turn(100);
		assertSame(ace.loginLayout, screen());
		assertEquals("closed for repairs", ace.hintView.getText().toString());
		assertEquals(0, view.phase);
		login("leaver", "leave12");
		// An LO line during play does the same.
		server.send("LOserver going down");
		waitFor(() -> screen() == ace.loginLayout);
		assertEquals("server going down", ace.hintView.getText().toString());
		assertEquals(0, view.phase);
	}
}
