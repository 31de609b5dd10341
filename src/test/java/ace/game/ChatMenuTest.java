/*
 * Each test logs in a fresh account on the test server through AppCase, then drives GameView with
 * keys, taps and swipes. It checks the view's fields and the lines the server received. The
 * helpers turn grid slots, tabs and panel positions into screen coordinates from the view's own
 * sizes. Between commands the tests wait for busyTicks to reach 0, because ConnectionTest shows a
 * command sent while a reply is outstanding being dropped.
 */
package ace.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class ChatMenuTest extends AppCase
{
	/** Taps menu slot i of the portrait grid: 4 rows of 3, counted up from the bottom in smallButtonSize steps. */
	void tapItem(int i)
	{
		// For i = 10 the column is 1, giving x = viewWidth/3 + viewWidth/6, the middle. The row is
		// 3, giving y = viewHeight - smallButtonSize/2, the bottom row; i = 0 lands 3.5 steps
		// above the bottom.
		tap(view.viewWidth / 3 * (i % 3) + view.viewWidth / 6, view.viewHeight - (3 - i / 3) * view.smallButtonSize - view.smallButtonSize / 2);
	}

	void tapTab(int channel)
	{
		// The centre of tab channel in the top bar, tabs being tabWidth wide from the left edge.
		tap(channel * view.tabWidth + view.tabWidth / 2, view.barHeight / 2);
	}

	/** A horizontal swipe across the middle of the chat panel. */
	void swipeChat(int dx)
	{
		// Positive dx swipes left to right; the tests show that moving chatChannel up by one, and
		// a negative dx moving it back.
		swipe(view.centerX - dx / 2, view.centerY, view.centerX + dx / 2, view.centerY);
	}

	void waitIdle() throws InterruptedException
	{
		// busyTicks 0 means no reply is outstanding, so the next command is not dropped.
		waitFor(() -> view.busyTicks == 0);
	}

	String newest(int channel)
	{
		// chatHead holds the ring slot of the channel's newest line.
		return view.chatHistory[channel][view.chatHead[channel]];
	}

	@Test
	public void theChatPanelShowsEachChannelsLinesAndSwitchesTabs() throws Exception
	{
		login("chat1", "chat123");
		// a swipe up on the status strip (button 106) opens the panel, 131 closes it
		swipe(view.centerX, view.boardBottom + 5, view.centerX, view.boardBottom - view.buttonSize - 10);
		assertEquals(2, view.screenState);
		// The bottom-right button cell, the 131 of the comment above.
		tap(view.viewWidth - view.buttonSize / 2, view.viewHeight - view.buttonSize / 2);
		assertEquals(0, view.screenState);
		// Key 31 toggles the panel as well.
		key(31);
		assertEquals(2, view.screenState);
		// Each line is CT, a two-digit channel and the text, so CT05hello puts hello in channel 5.
		serverSends("CT05hello\nCT02scene talk");
		assertEquals("hello", newest(5));
		assertEquals("scene talk", newest(2));
		// The panel was opened on channel 5, so its view follows that channel's newest line.
		assertEquals(view.chatHead[5], view.lineIndex);
		tapTab(2);
		assertEquals(2, view.chatChannel);
		// Switching tabs moves lineIndex to the new channel's newest line.
		assertEquals(view.chatHead[2], view.lineIndex);
		swipeChat(view.centerX);
		assertEquals(3, view.chatChannel);
		swipeChat(-view.centerX);
		assertEquals(2, view.chatChannel);
		key(31);
		assertEquals(0, view.screenState);
	}

	@Test
	public void theInputOverlaySendsToTheChannelAndItsButtonsWork() throws Exception
	{
		login("chat2", "chat123");
		// Key 66 opens the overlay for the current channel, named in the prompt, with
		// previousButton offered.
		key(66);
		waitFor(() -> ace.chatShown);
		assertEquals(view.channelNames[5], ace.promptView.getText().toString());
		assertTrue(ace.gameLayout.indexOfChild(ace.previousButton) >= 0);
		ace.chatInput.setText("hello all");
		ace.sendButton.performClick();
		assertFalse(ace.chatShown);
		sent("<U>hello all");
		// The first c 5 the server got starts the three-line block checked next.
		int at = server.received.indexOf("c 5");
		// the channel prefix, an empty line, then the text
		assertEquals(Arrays.asList("c 5", "", "<U>hello all"), server.received.subList(at, at + 3));
		// endsWith, since the echoed line may carry more before the text.
		waitFor(() -> newest(5).endsWith("hello all"));
		waitIdle();
		key(66);
		waitFor(() -> ace.chatShown);
		ace.chatInput.setText("typo");
		ace.clearButton.performClick();
		assertEquals("", ace.chatInput.getText().toString());
		// previousButton brings back the last sent text.
		ace.previousButton.performClick();
		assertEquals("hello all", ace.chatInput.getText().toString());
		// cancelling an own message sends nothing; cancelling the server's question (IN) sends n
		ace.cancelButton.performClick();
		assertFalse(ace.chatShown);
		// No reply is queued after cancelling an own message.
		assertFalse(view.replyReady);
		// An IN line asks the player something; its text becomes the prompt.
		serverSends("INYour name?");
		waitFor(() -> ace.chatShown);
		assertEquals("Your name?", ace.promptView.getText().toString());
		ace.cancelButton.performClick();
		sent("n");
		assertEquals(1, Collections.frequency(server.received, "n"));
	}

	@Test
	public void thePersonalAndSystemMenusOpenAndTheItemsAskTheServer() throws Exception
	{
		login("menu1", "menu123");
		// The code the client sends as "0 code" for each personal-menu slot; slot 7 is null
		// because it opens the local menu 10 instead.
		String[] codes = {"1", "2", "3", "5", "6", "8", "4", null, "9", "y"};
		for (int i = 0; i < codes.length; i++)
		{
			// Key 82 opens the personal menu, actionType 11, each round.
			key(82);
			assertEquals(11, view.actionType);
			if (i == 7)
			{
				tapItem(7);
				assertEquals(10, view.actionType);
				key(67);
				continue;
			}
			// Cleared so that sent only matches this round's line.
			server.received.clear();
			tapItem(i);
			sent("0 " + codes[i]);
			// the stand-in answers with a server menu; Del closes it
			waitFor(() -> view.actionType == -1 && view.screenState == 1 && view.busyTicks == 0);
			key(67);
			sent("n");
			waitIdle();
		}
		// The top-left button opens the personal panel, actionType 11, with its status text.
		tap(view.buttonSize / 2, view.buttonSize / 2);
		assertEquals(1, view.screenState);
		assertEquals(11, view.actionType);
		assertTrue(view.panelText.startsWith("等级"));
		key(67);
		// Key 44 opens the local system menu, actionType 10.
		key(44);
		assertEquals(1, view.screenState);
		assertEquals(10, view.actionType);
		assertEquals("\u7cfb\u7edf", view.titleText);
	}

	@Test
	public void aServerMenuIsChosenByTapAndByDpadAndCancelled() throws Exception
	{
		login("menu2", "menu123");
		// MN with a title, then MN, a slot digit and a label; MNZ fills slot 10, the cancel label.
		serverSends("MNShop\nMN0Water\nMN1Bread\nMN2Lamp\nMNZLeave");
		assertEquals(1, view.screenState);
		assertEquals(-1, view.actionType);
		assertEquals("Shop", view.titleText);
		assertEquals("Leave", view.menuLabels[10]);
		// Slot i sends i + 1, so Bread in slot 1 sends 2.
		tapItem(1);
		sent("2");
		waitIdle();
		// The right key leaves the cursor on slot 2, and the centre key then sends 3.
		key(22);
		assertEquals(2, view.actionStep);
		key(23);
		sent("3");
		waitIdle();
		// Slot 10, the MNZ label, sends 0.
		tapItem(10);
		sent("0");
		waitIdle();
		// A bare MN closes the menu.
		serverSends("MN");
		assertEquals(0, view.screenState);
		serverSends("MNShop\nMN0Water\nMNZ");
		// Slot 11 closes the menu and sends n.
		tapItem(11);
		assertEquals(0, view.screenState);
		sent("n");
	}

	@Test
	public void aNameInAChatLineOpensThePlayerMenu() throws Exception
	{
		login("chat5", "chat123");
		serverSends("CT05(bob) hi");
		key(31);
		// a long press on the bottom line selects it (lines stack up from viewHeight - 2), the swipe right then opens menu 12
		touch(MotionEvent.ACTION_DOWN, view.centerX, view.viewHeight - 1);
		waitFor(() -> view.selectedLine == view.chatHead[5]);
		// Released two buttons to the right, the gesture counts as a swipe right.
		touch(MotionEvent.ACTION_UP, view.centerX + 2 * view.buttonSize, view.viewHeight - 1);
		assertEquals(1, view.screenState);
		assertEquals(12, view.actionType);
		// The name is taken from the parentheses at the line's start.
		assertEquals("bob", view.playerName);
		// Slots 2 and 8 send h 1 and h 2 with the name; slot 5 opens the overlay, whose text goes
		// after h 0 and the name.
		tapItem(2);
		sent("h 1 bob");
		waitIdle();
		tapItem(8);
		sent("h 2 bob");
		waitIdle();
		tapItem(5);
		waitFor(() -> ace.chatShown);
		ace.chatInput.setText("psst");
		ace.sendButton.performClick();
		sent("<U>psst");
		int at = server.received.indexOf("h 0 bob");
		assertEquals(Arrays.asList("h 0 bob", "", "<U>psst"), server.received.subList(at, at + 3));
	}

	@Test
	public void theMenuCursorSkipsEmptySlotsAndWraps() throws Exception
	{
		login("menu3", "menu123");
		// slot 0 is empty, so the cursor restarts at 4 and moves on to the first label
		serverSends("MNPick\nMN5Five\nMNZ");
		assertEquals(5, view.actionStep);
		// From 5 the right key skips the empty slots 6 to 10 to Cancel at 11, then wraps back to
		// 5; left from 5 wraps to 11.
		key(22);
		assertEquals(11, view.actionStep);
		key(22);
		assertEquals(5, view.actionStep);
		key(21);
		assertEquals(11, view.actionStep);
		// no labels at all: the cursor stops on Cancel, which the centre key then picks
		serverSends("MNNone\nMNZ");
		assertEquals(11, view.actionStep);
		key(23);
		assertEquals(0, view.screenState);
		sent("n");
	}

	@Test
	public void theChatKeepsARingOfHistorySizeLinesPerChannel() throws Exception
	{
		login("ring1", "ring123");
		StringBuilder lines = new StringBuilder();
		// historySize + 1 lines: line k lands in slot k mod historySize. The last line therefore
		// overwrites line1 in slot 1, which becomes the head, and line historySize sits in slot 0.
		for (int i = 1; i <= view.historySize + 1; i++)
		{
			lines.append("CT03line").append(i).append('\n');
		}
		serverSends(lines + "CT12odd");
		assertEquals(1, view.chatHead[3]);
		assertEquals("line" + (view.historySize + 1), view.chatHistory[3][1]);
		assertEquals("line" + view.historySize, view.chatHistory[3][0]);
		assertEquals("line2", view.chatHistory[3][2]);
		assertFalse(Arrays.asList(view.chatHistory[3]).contains("line1"));
		// Slots never written hold the empty string.
		assertEquals("", view.chatHistory[2][1]);
		// an unknown channel number goes to tab 0 and becomes the line's colour
		assertEquals("odd", newest(0));
		// The number itself, 12, is kept as the line's colour in lineColors.
		assertEquals(12, view.lineColors[view.chatHead[0]]);
	}

	@Test
	public void otherChannelsAreMarkedUnreadWhileThePanelIsOpen() throws Exception
	{
		login("unread1", "read123");
		// With the panel closed, nothing is marked unread.
		serverSends("CT02closed");
		assertFalse(view.channelUnread[2]);
		key(31);
		// With the panel open on channel 5, lines for 2 and 3 mark those tabs; the shown channel's
		// own line does not.
		serverSends("CT02open\nCT05own\nCT03more");
		assertTrue(view.channelUnread[2]);
		assertTrue(view.channelUnread[3]);
		assertFalse(view.channelUnread[5]);
		tapTab(2);
		// Opening a tab, by tap or by swipe, clears its mark.
		assertFalse(view.channelUnread[2]);
		swipeChat(view.centerX);
		assertEquals(3, view.chatChannel);
		assertFalse(view.channelUnread[3]);
	}

	@Test
	public void delClosesALocalMenuSilentlyAndAServerMenuWithNButNotWhileBusy() throws Exception
	{
		login("del1", "del1234");
		key(44);
		// Del on a local menu closes it with nothing sent, so no reply is awaited.
		key(67);
		assertEquals(0, view.screenState);
		assertEquals(0, view.busyTicks);
		serverSends("MNShop\nMN0Water\nMNZ");
		tapItem(0);
		// Del is ignored while the reply to item 0's "1" is outstanding.
		key(67);
		assertEquals(1, view.screenState);
		sent("1");
		waitIdle();
		// Once idle, Del closes the server menu and sends n exactly once.
		key(67);
		assertEquals(0, view.screenState);
		sent("n");
		assertEquals(1, Collections.frequency(server.received, "n"));
	}
}
