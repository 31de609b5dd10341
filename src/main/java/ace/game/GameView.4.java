package ace.game;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.View;
import java.io.InputStream;
import java.util.Timer;

public final class GameView extends View
{
	int layoutMode;
	int offsetX;
	int offsetY;
	int lineIndex;
	int selectedLine;
	String cachedText;
	String callText;
	String commandBuffer;
	String playerTag;
	int scratchX;
	int scratchY;
	int dragDx;
	int dragDy;
	String linkText;
	int extraState;
	Timer timer = new Timer();
	int touchCode = 0;
	int viewWidth = 0;
	int viewHeight = 0;
	int centerX = 0;
	int centerY = 0;
	int panelHeight = 0;
	int panelTop = 0;
	int panelOffset = 0;
	int focusIndex = -2;
	int flagE = -1;
	int frameDelay = 1000 / updatePeriodMs;
	int frameCount = 0;
	int toastUntil = 0;
	int connectionState = 0;
	int screenState = 0;
	int battleMode = 0;
	int busyTicks = 0;
	int buttonSize = 60;
	int activeCell = -1;
	int currentCell = -1;
	int lastSoundIndex = 0;
	int nextPhase = 0;
	int highlightRow = -1;
	int highlightCol = -1;
	int highlightTicks = 0;
	int actionStep = 0;
	int pauseTicks = 0;
	int scrollStep = 0;
	int actionType = -1;
	int slotCount = 7;
	int chatChannel = 0;
	int clickedId = -1;
	int tickCount = 0;
	int downX = -1;
	int downY = -1;
	int[] chatHead = new int[slotCount];
	int[] cellBlocked = new int[9];
	int[] cellStatus = new int[9];
	long idleStartMs;
	String chatLine;
	String titleText;
	String hostAddress;
	String toastText;
	String[] pageNames;
	String[][] chatHistory;
	String[][] buttonTexts;
	String[][][] cellData;
	boolean battleFlagB;
	boolean autoPlay;
	boolean replyReady;
	boolean pendingNext;
	boolean cellLocked;
	boolean chatMuted;
	boolean confirmFlag;
	boolean cancelFlag;
	boolean pickMode;
	boolean centerDeckOnly;
	boolean fightMenuOpen;
	boolean[] unreadFlags;
	int deckIndex;
	boolean highlight;
	Ace activity;
	AssetManager assets;
	InputStream stream;
	int gridOffsetX;
	int gridOffsetY;
	int cellWidth;
	int cellHeight;

	/**
	 * Turns the last press into a command: taps (movement under buttonSize on both axes) act on
	 * the button or cell under the finger, and longer drags read as directional gestures. Only
	 * runs the tap commands when connectionState is 2; otherwise a tap on the right half
	 * disconnects and one on the left half connects.
	 */
	private void handleTouch()
	{
		// touchCode packs screen and button, e.g. screenState 3 and clickedId 121 give 2421; a tap
		// then multiplies it by 10 to 24210, so taps and drags never share a code.
		touchCode = screenState * 100 + 2000 + clickedId;
		// From here until each branch reassigns them, scratchX and scratchY hold the absolute drag
		// distance, while dragDx and dragDy keep their sign for direction tests.
		scratchX = Math.abs(dragDx);
		scratchY = Math.abs(dragDy);

		// a short drag counts as a tap
		if (scratchX < buttonSize && scratchY < buttonSize)
		{
			touchCode *= 10;
			if (connectionState == 2)
			{
				switch (screenState)
				{
					case 1:
						if (clickedId >= 0 && clickedId < 12)
						{
							try
							{
								onMenuSelect();
							}
							catch (Exception e)
							{
								// substring(10) throws if the exception text is shorter than 11
								// characters, and that would leave the catch.
								reportError("#CTPmenu-" + actionType + "," + clickedId + "," + e.toString().substring(10));
							}
							break;
						}
						if (clickedId == 170)
						{
							if (hostAddress.indexOf("http://") == -1)
								linkText = "http://" + hostAddress;
							else
								linkText = hostAddress;
							Uri uri = Uri.parse(linkText);
							Intent intent = new Intent("android.intent.action.VIEW", uri);
							activity.startActivity(intent);
						}
						break;

					case 2:
						switch (clickedId)
						{
							case 130:
								// Ids 130 and 131 are remapped to the ids that onTextSelect
								// expects.
								clickedId = 12;
								onTextSelect();
								break;
							case 131:
								screenState = 0;
								break;
							default:
								if (clickedId >= 0 && clickedId < slotCount)
								{
									chatChannel = clickedId;
									// Opening a channel clears its unread mark and jumps to its
									// newest line. clickedId must stay below slotCount, which
									// sizes chatHead and must match unreadFlags.
									unreadFlags[chatChannel] = false;
									lineIndex = chatHead[chatChannel];
								}
								else if (selectedLine >= 0)
									openChatLine(selectedLine);
								else if (downX <= viewWidth)
								{
									if (downY > centerY)
										clickedId = 15;
									else
										clickedId = 14;
									onTextSelect();
								}
								break;
						}
						break;

					case 3:
						switch (clickedId)
						{
							case 120:
								screenState = 0;
								break;
							case 121:
								lastSoundIndex = 1;
								// A press shorter than 200 ms sends the one-step move; a longer
								// hold sends the same direction with a trailing " 1".
								if (System.currentTimeMillis() - idleStartMs <= 200L)
									queueCommand("2\n");
								else
									queueCommand("2 1\n");
								break;
							case 122:
								lastSoundIndex = 3;
								if (System.currentTimeMillis() - idleStartMs <= 200L)
									queueCommand("4\n");
								else
									queueCommand("4 1\n");
								break;
							case 123:
								lastSoundIndex = 7;
								if (System.currentTimeMillis() - idleStartMs <= 200L)
									queueCommand("8\n");
								else
									queueCommand("8 1\n");
								break;
							case 124:
								lastSoundIndex = 5;
								if (System.currentTimeMillis() - idleStartMs <= 200L)
									queueCommand("6\n");
								else
									queueCommand("6 1\n");
								break;
							default:
								// A tap away from the four buttons pans the map by a thirtieth of
								// the view, choosing direction by which triangle between the two
								// screen diagonals holds the tap. Both coordinates are scaled to
								// 0..1000 so non-square views split evenly.
								scratchX = downX * 1000 / viewWidth;
								if (scratchX < downY * 1000 / viewHeight)
								{
									if (scratchX < (viewHeight - downY) * 1000 / viewHeight)
										offsetX -= viewWidth / 30;
									else
										offsetY += viewHeight / 30;
								}
								else if (scratchX > (viewHeight - downY) * 1000 / viewHeight)
									offsetX += viewWidth / 30;
								else
									offsetY -= viewHeight / 30;
								break;
						}
						break;

					case 4:
						// Converts the tap into absolute grid coordinates by adding the offset
						// from the screen centre, rounded to whole cells, to the column and row of
						// currentCell on a 7-wide grid.
						dragDx = currentCell % 7 + (downX - centerX + cellWidth / 2 + gridOffsetX) / cellWidth;
						dragDy = currentCell / 7 + (downY - centerY + cellHeight / 2 + gridOffsetY) / cellHeight;
						// Splits the grid into 7x7 blocks: scratchX is the block number in a
						// 3-wide layout (0..8, 4 being the centre) and scratchY the cell inside it
						// (0..48). For example dragDx 9 and dragDy 15 give block 2*3+1 = 7 and
						// cell 1*7+2 = 9.
						scratchX = dragDy / 7 * 3 + dragDx / 7;
						if (centerDeckOnly && scratchX != 4)
							break;
						scratchY = dragDy % 7 * 7 + dragDx % 7;
						// cellBlocked and cellData are indexed by block, so a tap outside blocks
						// 0..8 would go past the 9-entry arrays.
						if (cellBlocked[scratchX] == 0)
						{
							highlightRow = scratchX;
							highlightCol = scratchY;
							highlightTicks = 12;
							if (cellData[scratchX][scratchY][0] != null && cellData[scratchX][scratchY][0].length() > 0
									&& (scratchX != 4 || scratchY != activeCell))
							{
								busyTicks = 0;
								queueCommand(new StringBuilder(String.valueOf(scratchX)).append(" ").append(scratchY).append("\n").toString());
								screenState = nextPhase;
							}
						}
						else
							highlightRow = -1;
						break;

					case 5:
						screenState = 0;
						switch (clickedId)
						{
							case 150:
								queueCommand("3 2\n");
								break;
							case 151:
								queueCommand("7 2\n");
								break;
							case 152:
								queueCommand("3 4\n");
								break;
							case 153:
								queueCommand("7 4\n");
								break;
							case 154:
								queueCommand("3 6\n");
								break;
							case 155:
								queueCommand("7 6\n");
								break;
							case 156:
								queueCommand("3 8\n");
								break;
							case 157:
								queueCommand("7 8\n");
								break;
							case 158:
								queueCommand("0 7\n");
								break;
							case 159:
								queueCommand("0 8\n");
								break;
							case 160:
								// The two centre-cell commands are sent only in the cellStatus[4]
								// state each one accepts.
								if (cellStatus[4] == -1)
									queueCommand("3 1\n");
								break;
							case 161:
								if (cellStatus[4] == 1 || cellLocked)
									queueCommand("3 7\n");
								break;
							default:
								break;
						}
						break;

					case 6:
						if (clickedId >= 0 && clickedId <= 48 && cellData[deckIndex][clickedId][0] != null
								&& cellData[deckIndex][clickedId][0].length() > 0)
						{
							if (pickMode)
							{
								busyTicks = 0;
								queueCommand(new StringBuilder(String.valueOf(deckIndex)).append(" ").append(clickedId).append("\n").toString());
								pickMode = false;
								screenState = nextPhase;
								break;
							}
							// In pick mode a tap on any non-empty cell, or on empty space ("n"),
							// answers the pending choice and moves to nextPhase. busyTicks is
							// reset before the command is queued.
							if (deckIndex == 4)
							{
								// In the centre deck a tap only marks a cell; in other decks it
								// queues an "e deck cell" command.
								if (clickedId != activeCell)
									markCell(clickedId, 20);
								break;
							}
							queueCommand("e " + deckIndex + " " + clickedId + "\n");
						}
						else if (pickMode)
						{
							busyTicks = 0;
							queueCommand("n\n");
							pickMode = false;
							screenState = nextPhase;
							break;
						}
						screenState = 0;
						break;

					default:
						if (idleStartMs > 0L)
						{
							// Only a press shorter than 200 ms counts as a grid tap; a longer one
							// on this screen does nothing.
							if (System.currentTimeMillis() - idleStartMs <= 200L)
							{
								dragDx = currentCell % 7 + (downX - centerX + cellWidth / 2 + gridOffsetX) / cellWidth;
								dragDy = currentCell / 7 + (downY - centerY + cellHeight / 2 + gridOffsetY) / cellHeight;
								scratchX = dragDy / 7 * 3 + dragDx / 7;
								scratchY = dragDy % 7 * 7 + dragDx % 7;
								highlight = false;
								if (flagE >= 0)
								{
									if (scratchX == 1)
									{
										if (flagE % 7 == scratchY % 7)
										{
											// When flagE is set, a tap in block 1 (above the
											// centre) in the same column as flagE, at most 3 rows
											// from it across the block edge, is redirected to
											// flagE in the centre block. The next branch does the
											// same for taps in the centre block 0..3 rows above
											// flagE.
											dragDx = flagE / 7 + 7 - scratchY / 7;
											if (dragDx <= 3)
												highlight = true;
										}
									}
									else if (scratchX == 4 && flagE % 7 == scratchY % 7)
									{
										dragDx = flagE / 7 - scratchY / 7;
										if (dragDx >= 0 && dragDx <= 3)
											highlight = true;
									}
								}
								if (highlight)
								{
									scratchX = 4;
									scratchY = flagE;
								}
								if (cellBlocked[scratchX] == 0)
								{
									highlightRow = scratchX;
									highlightCol = scratchY;
									highlightTicks = 12;
									if (cellData[scratchX][scratchY][0] != null && cellData[scratchX][scratchY][0].length() > 0)
									{
										if (scratchX == 4)
										{
											if (scratchY != activeCell)
												markCell(scratchY, 0);
											break;
										}
										queueCommand("e " + scratchX + " " + scratchY + "\n");
										break;
									}
									// empty cell: try the cell below, or the same column of the next deck down
									if (scratchY < 42)
										scratchY += 7;
									else if (scratchX < 6)
									{
										scratchX += 3;
										scratchY %= 7;
									}
									else
										scratchX = -1;
									if (scratchX != -1 && cellData[scratchX][scratchY][0] != null && cellData[scratchX][scratchY][0].length() > 0)
									{
										// A fallback cell only reacts when its first field starts
										// with 'a'; any other non-empty cell stops the search
										// there.
										if (cellData[scratchX][scratchY][0].charAt(0) == 'a')
										{
											highlightRow = scratchX;
											highlightCol = scratchY;
											highlightTicks = 12;
											if (scratchX == 4)
											{
												if (scratchY != activeCell)
													markCell(scratchY, 0);
												break;
											}
											queueCommand("e " + scratchX + " " + scratchY + "\n");
										}
										break;
									}
									// still empty: one more step down
									if (scratchY < 42)
										scratchY += 7;
									else if (scratchX < 6)
									{
										scratchX += 3;
										scratchY %= 7;
									}
									else
										scratchX = -1;
									if (scratchX != -1 && cellData[scratchX][scratchY][0] != null && cellData[scratchX][scratchY][0].length() > 0
											&& cellData[scratchX][scratchY][0].charAt(0) == 'a')
									{
										highlightRow = scratchX;
										highlightCol = scratchY;
										highlightTicks = 12;
										if (scratchX == 4)
										{
											if (scratchY != activeCell)
												markCell(scratchY, 0);
											break;
										}
										queueCommand("e " + scratchX + " " + scratchY + "\n");
									}
									break;
								}
								highlightRow = -1;
							}
							break;
						}

						switch (clickedId)
						{
							case 100:
								updateStatusText();
								break;

							case 101:
								queueCommand("0 4\n");
								break;

							case 102:
								if (battleMode > 0)
									queueCommand("f 6\n");
								else
									queueCommand("0 6\n");
								break;

							case 103:
								actionType = 10;
								actionStep = 4;
								setupScene();
								break;

							case 104:
								screenState = 3;
								offsetX = 0;
								offsetY = 0;
								break;

							case 105:
								if (battleMode == 1)
								{
									if (battleFlagB)
										queueCommand("f 1\n");
									else
										queueCommand("f 2\n");
								}
								else if (chatMuted)
									queueCommand("h\n");
								else if (confirmFlag)
								{
									queueCommand("h\n");
									confirmFlag = false;
								}
								else if (cancelFlag)
								{
									queueCommand("h 9\n");
									cancelFlag = false;
								}
								else if (cachedText != null)
								{
									if (focusIndex == -1 && flagE >= 0 && cellData[4][flagE][0] != null && cellData[4][flagE][0].length() > 0)
									{
										highlightRow = 4;
										highlightCol = flagE;
										highlightTicks = 12;
										markCell(flagE, 30);
									}
									else
										queueCommand("01\n");
								}
								else if (tickCount < 40)
									queueCommand("01\n");
								break;

							case 107:
								if (battleMode == 1)
								{
									if (fightMenuOpen)
										fightMenuOpen = false;
									else
										fightMenuOpen = true;
								}
								else if (pendingNext)
									queueCommand("0 n\n");
								else
									screenState = 5;
								break;

							case 108:	// private
								// Channels 0 and 1 cannot take a private message, so they fall
								// back to channel 5.
								if (chatChannel == 0 || chatChannel == 1)
									chatChannel = 5;
								commandBuffer = "c " + chatChannel + "\n";
								chatLine = pageNames[chatChannel];
								replyReady = true;
								activity.postMessageTwo();
								break;

							case 109:	// reply
								// A reply needs a non-empty newest line in channel 1; chatHistory
								// entries are assumed not null.
								if (chatHistory[1][chatHead[1]].length() > 0)
								{
									commandBuffer = "b " + chatHead[1] + "\n";
									chatLine = "回复 => " + chatHistory[1][chatHead[1]];
									replyReady = true;
									activity.postMessageTwo();
								}
								break;

							case 111:
								if (callText != null)
									queueCommand("f 7\n");
								break;

							default:
								if (fightMenuOpen)
								{
									if (clickedId >= 300)
										queueCommand("f " + (clickedId + 20 - 300) + "\n");
									else if (clickedId >= 200)
										queueCommand("f 1" + (clickedId - 200) + "\n");
								}
								break;
						}
						break;
				}
			}
			else if (downX > centerX)
			{
				disconnect();
				activity.postMessageOne();
			}
			else
				connect();
		}
		else
		{
			switch (screenState)
			{
				case 0:
					if (idleStartMs > 0L)
					{
						if (System.currentTimeMillis() - idleStartMs < 200L && busyTicks == 0)
						{
							// Quick swipes: a vertical swipe (little sideways movement) moves up
							// or down, a horizontal one moves left or right, and a diagonal swipe
							// downward opens the centre deck (leftward) or toggles autoPlay in
							// battle (rightward).
							if (scratchX < buttonSize)
							{
								if (dragDy < buttonSize)
								{
									lastSoundIndex = 1;
									queueCommand("2\n");
								}
								else
								{
									lastSoundIndex = 7;
									queueCommand("8\n");
								}
							}
							else if (scratchY < buttonSize)
							{
								if (dragDx < buttonSize)
								{
									lastSoundIndex = 3;
									queueCommand("4\n");
								}
								else
								{
									lastSoundIndex = 5;
									queueCommand("6\n");
								}
							}
							else if (dragDy > 0)
							{
								if (dragDx < 0)
								{
									deckIndex = 4;
									screenState = 6;
								}
								else if (battleMode > 0)
								{
									if (autoPlay)
										autoPlay = false;
									else
										autoPlay = true;
								}
							}
						}
						break;
					}

					switch (clickedId)
					{
						case 100:
							if (scratchX < buttonSize)
								queueCommand("0 4\n");
							else if (scratchY < buttonSize)
							{
								actionType = 8;
								setupScene();
							}
							break;

						case 104:
							if (scratchX < buttonSize)
							{
								if (battleMode > 0)
									queueCommand("f 6\n");
								else
									queueCommand("0 6\n");
							}
							else if (scratchY < buttonSize)
							{
								if (battleMode == 1)
								{
									if (battleFlagB)
										queueCommand("f 1\n");
									else
										queueCommand("f 2\n");
								}
								else if (chatMuted)
									queueCommand("h\n");
								else if (confirmFlag)
								{
									queueCommand("h\n");
									confirmFlag = false;
								}
								else if (cancelFlag)
								{
									queueCommand("h 9\n");
									cancelFlag = false;
								}
								else if (cachedText != null)
									queueCommand("01\n");
							}
							else
							{
								actionType = 10;
								actionStep = 4;
								setupScene();
							}
							break;

						case 106:
							if (dragDy < -buttonSize)
							{
								screenState = 2;
								pauseTicks = 5;
								// Opening or closing the chat panel animates over 5 pauseTicks, so
								// scrollStep is a fifth of the distance left to travel.
								scrollStep = (downY + panelOffset) / 5;
								lineIndex = chatHead[chatChannel];
							}
							break;

						case 107:
							if (scratchX < buttonSize)
							{
								if (scratchY >= buttonSize)
								{
									if (dragDy > 0)
									{
										if (battleMode == 0)
										{
											lastSoundIndex = 7;
											queueCommand("8 1\n");
										}
									}
									else if (battleMode == 0)
									{
										lastSoundIndex = 1;
										queueCommand("2 1\n");
									}
								}
							}
							else if (scratchY < buttonSize && scratchX >= buttonSize)
							{
								if (dragDx > 0)
								{
									if (battleMode == 0)
									{
										lastSoundIndex = 5;
										queueCommand("6 1\n");
									}
								}
								else if (battleMode == 0)
								{
									lastSoundIndex = 3;
									queueCommand("4 1\n");
								}
							}
							break;

						case 108:	// private
							if (scratchX < buttonSize)
								chatChannel = 5;
							else if (scratchY < buttonSize)
								chatChannel = 4;
							else
								chatChannel = 3;
							commandBuffer = "c " + chatChannel + "\n";
							chatLine = pageNames[chatChannel];
							replyReady = true;
							activity.postMessageTwo();
							break;

						case 109:	// team
							if (scratchX < buttonSize)
							{
								queueCommand("0 81\n");
								break;
							}
							else if (scratchY < buttonSize)
								chatChannel = 2;
							else
								chatChannel = 6;
							commandBuffer = "c " + chatChannel + "\n";
							chatLine = pageNames[chatChannel];
							replyReady = true;
							activity.postMessageTwo();
							break;

						case 110:
							if (scratchX >= buttonSize)
							{
								if (scratchY < buttonSize)
								{
									if (dragDx < 0)
										scratchX = 1;
									else
										scratchX = 4;
								}
								else
								{
									if (dragDy < 0)
									{
										if (dragDx < 0)
											scratchX = 0;
										else
											scratchX = 3;
									}
									else
									{
										if (dragDx < 0)
											scratchX = 2;
										else
											scratchX = 5;
									}
								}

								if (buttonTexts[8][scratchX] != null)
									queueCommand("g " + (scratchX + 1) + "\n");
							}
							break;

						default:
							break;
					}
					break;

				case 2:
					if (downX <= viewWidth)
					{
						if (clickedId >= 0 && clickedId < slotCount)
						{
							if (dragDy > 0)
							{
								screenState = 0;
								pauseTicks = 5;
								scrollStep = (panelHeight - (downY + panelOffset)) / 5;
							}
						}
						else if (scratchX < buttonSize)
						{
							// The vertical swipe length in half-screen units; 0 means too short,
							// and more than 1 picks the bigger scroll.
							scratchY = scratchY * 2 / centerY;
							if (scratchY > 0)
							{
								if (dragDy > 0)
								{
									if (scratchY > 1)
										clickedId = 8;
									else
										clickedId = 15;
									onTextSelect();
								}
								else
								{
									if (scratchY > 1)
										clickedId = 2;
									else
										clickedId = 14;
									onTextSelect();
								}
							}
						}
						else if (scratchY < buttonSize)
						{
							if (selectedLine >= 0)
							{
								linkText = chatHistory[chatChannel][selectedLine];
								if (dragDx > 0)
								{
									// the player's tag sits in the last pair of parentheses
									scratchX = linkText.lastIndexOf("(");
									if (scratchX != -1)
									{
										scratchY = linkText.lastIndexOf(")");
										if (scratchY != -1 && scratchY > scratchX)
										{
											playerTag = linkText.substring(scratchX + 1, scratchY);
											actionType = 12;
											setupScene();
											titleText = "玩家 " + playerTag;
										}
									}
									break;
								}
								// copy a link, or else the text in the last parentheses
								scratchX = linkText.indexOf("http://");
								if (scratchX == -1)
									scratchX = linkText.indexOf("www.");
								if (scratchX == -1)
								{
									scratchX = linkText.lastIndexOf("(");
									if (scratchX == -1)
										break;
									scratchY = linkText.lastIndexOf(")");
									if (scratchY == -1 || scratchY <= scratchX)
										break;
									linkText = linkText.substring(scratchX + 1, scratchY);
								}
								else
								{
									// A link ends at the first space (char 32) after its start, or
									// else at the end of the line.
									scratchY = linkText.indexOf(32, scratchX);
									if (scratchY == -1)
										linkText = linkText.substring(scratchX);
									else
										linkText = linkText.substring(scratchX, scratchY);
								}
								activity.clipboard.setText(linkText);
								toastText = "已复制 " + linkText;
								// The toast stays on screen for two frameDelay periods of frames.
								toastUntil = frameCount + frameDelay * 2;
							}
							else if (scratchX * 2 / centerX > 0)
							{
								if (dragDx > 0)
								{
									clickedId = 17;
									onTextSelect();
								}
								else
								{
									clickedId = 16;
									onTextSelect();
								}
							}
						}
						else if (dragDy < 0 && dragDx > 0)
							screenState = 0;
					}
					break;

				case 4:
					if (scratchX >= buttonSize && scratchY >= buttonSize)
					{
						if (dragDy < 0)
						{
							if (dragDx > 0)
							{
								busyTicks = 0;
								queueCommand("n\n");
								screenState = nextPhase;
							}
						}
						else if (dragDx < 0)
						{
							deckIndex = 4;
							screenState = 6;
							pickMode = true;
						}
					}
					break;

				case 6:
					if (scratchX < buttonSize)
					{
						// Swipes move between the 3x3 decks, staying inside the grid: vertical
						// swipes step by 3 within 0..8 and horizontal ones stay in the same row.
						// They are disabled when centerDeckOnly is set.
						if (!centerDeckOnly)
						{
							if (dragDy > 0)
							{
								if (deckIndex < 6)
									deckIndex += 3;
							}
							else if (deckIndex > 2)
								deckIndex -= 3;
						}
					}
					else if (scratchY < buttonSize)
					{
						if (!centerDeckOnly)
						{
							if (dragDx > 0)
							{
								if (deckIndex % 3 < 2)
									deckIndex++;
							}
							else if (deckIndex % 3 > 0)
								deckIndex--;
						}
					}
					else if (pickMode)
					{
						if (dragDy < 0)
						{
							if (dragDx > 0)
							{
								busyTicks = 0;
								queueCommand("n\n");
								screenState = nextPhase;
							}
						}
						else if (dragDx < 0)
						{
							screenState = 4;
						}
					}
					else
						screenState = 0;
					break;

				default:
					break;
			}
		}
	}
}
