/*
 * Walks the player through the test server's 3x3 world with keys, the D-pad, swipes, the on-screen
 * pad and taps, and checks what the client sends and where it places cells and sprites. Each page
 * is a 7x7 grid of cells (0 to 48), and page 4 is the block the player stands on. currentCell is
 * where the player is drawn; activeCell follows the server's placement. Most checks wait through
 * answered, which waits for the line and then for the view to become idle. On the server, block 4
 * holds a guard at cell 29, a trader at 40 and a cat at 13.
 */
package ace.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import org.junit.Test;

public class MoveTest extends AppCase
{
	void settled() throws InterruptedException
	{
		// Idle means the handled lines have caught up with queueStart, busyTicks is 0 and the view
		// is not active.
		waitFor(() -> view.receivedCount == view.queueStart && view.busyTicks == 0 && !view.active);
	}

	/** Waits until the client has sent line and handled the whole answer. */
	void answered(String line) throws InterruptedException
	{
		sent(line);
		settled();
	}

	int player()
	{
		// The sprite for the player's cell on the centre page; tests wait for its slot 6 to become
		// -1 before they act.
		return view.cellSprite[4][view.activeCell];
	}

	/** View point of cell c on block b (a keypad slot, 4 the centre), seen from the player's cell. */
	int[] at(int b, int c)
	{
		// The offset is in whole cells from the player's cell, plus 7 cells for each block step.
		// Example: from cell 24 (column 3, row 3), at(5, 21) is 0 - 3 + 7 = 4 cells right and 3 -
		// 3 = 0 rows down.
		return new int[] {view.centerX + (c % 7 - view.currentCell % 7 + (b % 3 - 1) * 7) * view.cellWidth,
				view.centerY + (c / 7 - view.currentCell / 7 + (b / 3 - 1) * 7) * view.cellHeight};
	}

	void walkUp(int steps)
	{
		for (int i = 0; i < steps; i++)
		{
			key(KeyEvent.KEYCODE_DPAD_UP);
		}
	}

	@Test
	public void keysWasdSendEdgeStepsAndTheAnswerShowsTheNextBlock() throws Exception
	{
		login("keys1", "keys123");
		assertEquals("Field", view.mapName);
		int[] codes = {KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_D};
		// From block 4 the four keys go north to block 1, back, west to block 3, and back. AX and
		// AY are 100 plus the block's column and row, and the layer name carries the block letter
		// (b for 1, e for 4, d for 3).
		String[] lines = {"2", "8", "4", "6"}, labels = {"101,100", "101,101", "100,101", "101,101"};
		String[] names = {"North Field", "Field", "West Field", "Field"}, grounds = {"gba", "gea", "gda", "gea"};
		for (int i = 0; i < 4; i++)
		{
			key(codes[i]);
			answered(lines[i]);
			assertEquals(lines[i], labels[i], view.coordLabel);
			assertEquals(names[i], view.mapName);
			assertEquals(grounds[i], view.pagePics[4][0]);
		}
	}

	@Test
	public void theDpadWalksLocallyAndWalkingOffTheTopBringsTheNextBlock() throws Exception
	{
		login("pad1", "pad1234");
		walkUp(3);
		assertEquals(3, view.currentCell);
		// Three steps from 24 (to 17, 10, 3) are drawn locally without sending anything; the
		// server's cell stays 24 and the sprite sits on the top row.
		assertEquals(24, view.activeCell);
		assertEquals(0, view.busyTicks);
		assertEquals(view.rowY[0], view.sprites[player()][5]);
		// 45 is 42 plus column 3, the same cell the server's step chooses.
		walkUp(1);
		// entry cell predicted on the bottom row of the block above
		assertEquals(45, view.currentCell);
		// While the reply is pending the hero is on page 1, the block above; the reply makes that
		// block page 4.
		assertEquals(1, view.heroPage);
		answered("2");
		assertEquals("North Field", view.mapName);
		assertEquals("101,100", view.coordLabel);
		assertEquals(45, view.activeCell);
		assertEquals(45, view.currentCell);
		assertEquals(4, view.heroPage);
		assertEquals(0, player());
	}

	@Test
	public void quickSwipesOnTheBoardSendEdgeSteps() throws Exception
	{
		login("swipe1", "swipe12");
		// Each 90 px swipe sends the same edge step as W, S, A or D; the four steps cancel out
		// back at 101,101.
		int[][] moves = {{0, -90}, {0, 90}, {-90, 0}, {90, 0}};
		String[] lines = {"2", "8", "4", "6"};
		for (int i = 0; i < 4; i++)
		{
			waitFor(() -> view.sprites[player()][6] == -1);
			swipe(200, 200, 200 + moves[i][0], 200 + moves[i][1]);
			answered(lines[i]);
		}
		assertEquals("101,101", view.coordLabel);
	}

	@Test
	public void theOnScreenPadWalksAndRepeatsWhileHeld() throws Exception
	{
		login("hold1", "hold123");
		// the upper quarter of the pad in the lower left corner
		touch(MotionEvent.ACTION_DOWN, view.buttonSize, view.boardBottom - view.buttonSize * 2 + 8);
		// The press steps at once (24 to 17) and holding repeats the step to 10. After release no
		// further step comes, the server cell stays 24, and no 2 is sent.
		assertEquals(17, view.currentCell);
		waitFor(() -> view.currentCell == 10);
		touch(MotionEvent.ACTION_UP, view.buttonSize, view.boardBottom - view.buttonSize * 2 + 8);
		turn(100);
		int stopped = view.currentCell;
		turn(500);
		assertEquals(stopped, view.currentCell);
		assertEquals(24, view.activeCell);
		assertFalse(server.received.contains("2"));
	}

	@Test
	public void aPushedMoveWalksAUnitAndItsSpeechShowsInABubble() throws Exception
	{
		login("watch1", "watch12");
		// AO20 puts a unit on cell 10 (the number minus 10), and AM2 moves it from 20 to 21. While
		// it walks, cell 11 holds a moving sprite (slot 6 above 0) and cell 10 is empty.
		serverSends("AO20aca0Walker");
		server.send("AM2200021");
		waitFor(() -> view.cellSprite[4][11] >= 0);
		int walker = view.cellSprite[4][11];
		assertTrue(view.sprites[walker][6] > 0);
		assertEquals(view.columnX[4], view.sprites[walker][4]);
		assertNull(view.cellData[4][10][0]);
		assertEquals("aca", view.cellData[4][11][0]);
		// arrived: the walking sprite is given back
		waitFor(() -> view.cellSprite[4][11] == -1);
		// CG21 marks cell 11 as the speaker, so the following CT text lands in that cell's slot 6.
		server.send("CG21\nCT05Walker：hello");
		waitFor(() -> "hello".equals(view.cellData[4][11][6]));
		// drawn for ten frames, then gone
		waitFor(() -> view.bubbleTicks[11] > 0);
		waitFor(() -> view.cellData[4][11][6] == null);
	}

	@Test
	public void tappingAUnitSendsDOnTheCentreBlockAndEOnANeighbour() throws Exception
	{
		login("tap1", "tap1234");
		waitFor(() -> view.sprites[player()][6] == -1);
		// Cell 29 is the guard, two cells left of the player and one down; tapping it sends d 29,
		// and the server answers with a greeting.
		int[] guard = at(4, 29);
		tap(guard[0], guard[1]);
		answered("d 29");
		// AA50 gives block 5 a layer and AO31 puts a unit on its cell 21; tapping a neighbour
		// block sends e with the block and the cell.
		serverSends("AA50gfa\nAO31aca0Far");
		waitFor(() -> view.sprites[player()][6] == -1);
		int[] far = at(5, 21);
		tap(far[0], far[1]);
		answered("e 5 21");
	}

	@Test
	public void tapsOffTheGridActOnNoCellAndADeclinedPickLeavesTheCentreDeckToItsOwnTaps() throws Exception
	{
		login("pick1", "pick123");
		walkUp(3);
		waitFor(() -> view.sprites[player()][6] == -1);
		// the top row of the grid lies one cell below the view's top edge, on the board and in a pick
		tap(view.centerX, 1);
		assertEquals(view.logText, 0, view.logCount);
		// IG opens pick mode (screen state 4), and the same tap still writes nothing to the log.
		serverSends("IG");
		assertEquals(4, view.screenState);
		tap(view.centerX, 1);
		assertEquals(view.logText, 0, view.logCount);
		int far = view.buttonSize * 2;
		// Swiping two button sizes down-left keeps the pick; the opposite swipe declines it with
		// n.
		swipe(200, 100, 200 - far, 100 + far);
		assertTrue(view.pickMode);
		swipe(100, 200, 100 + far, 200 - far);
		answered("n");
		assertEquals(0, view.screenState);
		// Outside a pick the same swipe opens screen state 6. The tap hits column 6, row 1, which
		// is cell 13 (the cat), and sends d 13 rather than a step.
		swipe(200, 100, 200 - far, 100 + far);
		assertEquals(6, view.screenState);
		tap(6 * view.cellPitch + view.cellPitch / 2, view.cellPitch + view.cellPitch / 2);
		answered("d 13");
		assertFalse(server.received.contains("4 13"));
	}

	@Test
	public void walkingIntoAUnitTalksToIt() throws Exception
	{
		login("bump1", "bump123");
		// Left twice reaches 22; stepping down would enter the guard's cell 29, so the player
		// stays on 22 and d 29 is sent.
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(22, view.currentCell);
		answered("d 29");
	}

	@Test
	public void withAvoidCollisionTheWalkGoesOntoTheUnit() throws Exception
	{
		// The fourth flag turns avoid collision on. The same moves end on cell 29 and send
		// nothing, so busyTicks stays 0.
		open(",0,|0,1,1,1,0,0,0");
		login("bump2", "bump123");
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(29, view.currentCell);
		assertEquals(0, view.busyTicks);
	}

	@Test
	public void aWallOnTheTopEdgeKeepsThePlayerOnTheBlock() throws Exception
	{
		login("wall1", "wall123");
		// north wall piece, closed
		serverSends("AW000wal");
		// The fourth step still sends 2, but the player stays on cell 3 of page 4.
		walkUp(4);
		assertEquals(3, view.currentCell);
		assertEquals(4, view.heroPage);
		sent("2");
	}

	@Test
	public void aRefusedEdgeStepSnapsThePlayerBackToTheEdge() throws Exception
	{
		// W moves to block 1, on the top row of the world, so the next step north gets AF from the
		// server.
		login("edge1", "edge123");
		key(KeyEvent.KEYCODE_W);
		answered("2");
		int before = server.received.size();
		walkUp(4);
		// Before the reply the player is drawn on the predicted cell 45. After AF the view snaps
		// back to page 4, cell 3, on the top row, and the place name stays the same.
		assertEquals(45, view.currentCell);
		waitFor(() -> view.heroPage == 4);
		assertEquals("2", server.received.get(before));
		assertEquals(3, view.currentCell);
		assertEquals(view.columnX[3], view.sprites[player()][4]);
		assertEquals(view.rowY[0], view.sprites[player()][5]);
		assertEquals("North Field", view.mapName);
	}

	@Test
	public void theArrivalCellIsThePredictedOneUnlessTakenAndMustBeDescribed() throws Exception
	{
		login("arrive1", "arrive1");
		// With cell 24 free the player stays drawn there while activeCell becomes 34. When AO34
		// puts a unit on 24, the player is drawn on 34.
		serverSends("AA40gaa\nAO44aba0me\nAZ044");
		assertEquals(34, view.activeCell);
		assertEquals(24, view.currentCell);
		serverSends("AA40gaa\nAO34aca0Stone\nAO44aba0me\nAZ044");
		assertEquals(34, view.currentCell);
		// AZ050 names cell 40 with no AO line for it, so the client drops to phase 0 with its
		// connection error text.
		server.send("AA40gaa\nAZ050");
		waitFor(() -> view.phase == 0);
		assertEquals("系统故障", view.connectionText);
	}
}
