package ace.game;
import android.content.res.AssetManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.InputStream;
import java.util.Timer;

public final class GameView extends View {
	Timer timer = new Timer();
	int viewWidth = 0, viewHeight = 0, centerX = 0, centerY = 0, barHeight = 40, boardBottom = 0;	// layout
	int dragDx, dragDy, dragStartX, dragStartY, errorCode = 0, offsetX = 0, offsetY = 0, flipped = 0, focusIndex = -2;
	int itemOffsetX, itemOffsetY, fontSize = 20, nowTicks = 0, cursorCol, cursorRow, tickCount, phase = 0, screenState = 0, boardType = 0, lastSelection, activeCell = -1, clickedId = -1;
	int selectedType, selectedState, fightTicks = 0, currentDir = 0, lineSpacing = 0, cardSet, buttonSize = 60, cellSize2 = 50, cellPitch = 40, tabWidth = 40;
	boolean compactLayout, replyReady, dragging, battleOver, active;
	String commandBuffer, bubbleText, hostAddress, cachedText, chatLine, inputLine;
	int lastSoundIndex = 0, actionStep = 0, actionType = -1, cellWidth, cellHeight, historySize = 32;
	// chat
	int chatChannel = 0, lineIndex, slotCount = 7, lastTapX = -1, lastTapY = -1, boardOffsetX, boardOffsetY;
	int[] chatHead = new int[slotCount];
	long idleStartMs;
	int[][] cardState, mapCells;
	String[] pageNames, menuLabels;
	String[][] chatHistory, buttonTexts;
	String[][][] cellData;

	Ace activity;
	AssetManager assets;
	InputStream stream;

	@Override public final boolean onKeyDown(int keyCode, KeyEvent k) { errorCode = keyCode + 5000;
		// Keys are swallowed while a touch, a pending reply, an active action, a held direction or
		// a held back key is in progress. This keeps key input from mixing with those states.
		try { if ((lastTapX >= 0 && lastTapY >= 0) || replyReady || active || currentDir != 0 || fightTicks > 0) return true; // busy: ignore keys
			switch (keyCode) {
				// Single-letter and menu commands are sent only on the board screen (0). The
				// movement keys also work on the items screen (3).
				case 33: if (screenState == 0) queueCommand("0 4\n"); return true; // E
				// The direction commands 2, 4, 6 and 8 follow numeric-keypad directions.
				// lastSoundIndex is set just before each one is queued.
				case 51: if (screenState != 0 && screenState != 3) return true; lastSoundIndex = 1; queueCommand("2\n"); return true; // W: up
				case 29: if (screenState != 0 && screenState != 3) return true; lastSoundIndex = 3; queueCommand("4\n"); return true; // A: left
				case 32: if (screenState != 0 && screenState != 3) return true; lastSoundIndex = 5; queueCommand("6\n"); return true; // D: right
				case 47: if (screenState != 0 && screenState != 3) return true; lastSoundIndex = 7; queueCommand("8\n"); return true; // S: down
				case 37: if (screenState == 0) queueCommand("0 6\n"); return true; // I
				case 82: // menu key
					if (screenState == 0) { actionType = 11; actionStep = 4; setupScene(); } return true;
				case 45: if (screenState == 0 && cachedText != null) queueCommand("01\n"); return true; // Q
				case 44: // P
					if (screenState == 0) { actionType = 10; actionStep = 4; setupScene(); } return true;
				case 31: if (screenState == 2) { screenState = 0; return true; } // C: toggle chat
					if (screenState == 0) { screenState = 2; lineIndex = chatHead[chatChannel]; } return true;
				case 41: if (screenState == 3) { screenState = 0; return true; } // M: toggle items
					if (screenState == 0) { itemOffsetX = 0; itemOffsetY = 0; screenState = 3; } return true;
				case 23: confirmAction(); return true; // D-pad center
				// Enter opens chat input for the current channel. replyReady then blocks keys and
				// touches until the reply is handled.
				case 66: if (screenState == 0) { commandBuffer = "c " + chatChannel + "\n"; chatLine = pageNames[chatChannel]; replyReady = true; activity.postMessageTwo(); } return true; // Enter
				// D-pad and Delete reuse the touch handler by posing as button ids. clickedId goes
				// back to -1 so no stale id remains.
				case 21: clickedId = 16; processInput(); clickedId = -1; return true; // D-pad left
				case 20: clickedId = 15; processInput(); clickedId = -1; return true; // D-pad down
				case 22: clickedId = 17; processInput(); clickedId = -1; return true; // D-pad right
				case 19: clickedId = 14; processInput(); clickedId = -1; return true; // D-pad up
				case 67: clickedId = 11; processInput(); clickedId = -1; return true; // Del
				case KeyEvent.KEYCODE_1: if (screenState == 0 && buttonTexts[8][0] != null) queueCommand("g 1\n"); return true;
				case KeyEvent.KEYCODE_2: if (screenState == 0 && buttonTexts[8][1] != null) queueCommand("g 2\n"); return true;
				case KeyEvent.KEYCODE_3: if (screenState == 0 && buttonTexts[8][2] != null) queueCommand("g 3\n"); return true;
				case KeyEvent.KEYCODE_4: if (screenState == 0 && buttonTexts[8][3] != null) queueCommand("g 4\n"); return true;
				case KeyEvent.KEYCODE_5: if (screenState == 0 && buttonTexts[8][4] != null) queueCommand("g 5\n"); return true;
				case KeyEvent.KEYCODE_6: if (screenState == 0 && buttonTexts[8][5] != null) queueCommand("g 6\n"); return true;
				case KeyEvent.KEYCODE_BACK: clickedId = 13; processInput(); clickedId = -1;
					// Only the first press is recorded, because the back key repeats while held.
					// onKeyUp measures the hold from this tick.
					if (fightTicks == 0) fightTicks = nowTicks; return true; // remember when back was pressed
			}
		} catch (Exception e) { appendLog("#CK-" + errorCode + "," + e.toString().substring(10)); }
		return false;
	}

	@Override public final boolean onKeyUp(int keyCode, KeyEvent k) { errorCode = keyCode + 8000;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: try {
				if (fightTicks > 0) {
					// If the key is held for more than 25 ticks, the view disconnects and leaves.
					// A shorter press acts only as the button-13 tap sent from onKeyDown.
					if (nowTicks - fightTicks > 25) { disconnect(); inputLine = ""; activity.postMessageOne(); } fightTicks = 0;
				} // back held long enough quits
				break;
			} catch (Exception e) { appendLog("#CU-" + errorCode + "," + e.toString().substring(10)); }
		} resetState(); return true;
	}

	@Override public final boolean onTouchEvent(MotionEvent e) { errorCode = 0;
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN: errorCode = 1;
				// A new touch is ignored while a previous one, a reply, an action or a hold timer
				// is still active.
				if ((lastTapX >= 0 && lastTapY >= 0) || replyReady || active || idleStartMs > 0) return true;	// only one touch at a time
				lastTapX = (int) e.getX(); lastTapY = (int) e.getY();
				try { if (phase == 2) {
					switch (screenState) {
						case 0: // board
							if (viewWidth > viewHeight) {
								if (lastTapY < buttonSize) { if (lastTapX < buttonSize) { clickedId = 100; break; } else if (lastTapX > viewWidth-buttonSize) { clickedId = 104; break; } else if (lastTapX > viewWidth-(buttonSize*3) && lastTapX <= (viewWidth-(buttonSize*2))) { clickedId = 105; break; } else if (flipped == 0) { if (lastTapX < buttonSize*2) { clickedId = 101; break; } else if (lastTapX > viewWidth-(buttonSize*2)) { clickedId = 102; break; } } }
								else if (battleOver) { if (lastTapX < buttonSize*2) { clickedId = ((lastTapY-buttonSize) / cellSize2); if (lastTapX > buttonSize) clickedId += 5; errorCode = clickedId + 9000; if (clickedId < 10 && buttonTexts[9][clickedId] != null) { clickedId += 300; break; } else clickedId = -1; }
									else if (lastTapX > viewWidth-buttonSize) { clickedId = ((lastTapY-buttonSize) / cellSize2); errorCode = clickedId + 9100; if (clickedId < 10 && buttonTexts[7][clickedId] != null) { clickedId += 200; break; } else clickedId = -1; }
									else if (lastTapY > boardBottom) { if (lastTapX < (buttonSize*3)) clickedId = 108; else if (lastTapX > (viewWidth-buttonSize*2)) clickedId = 109; else clickedId = 106; break; }
									else if (lastTapY < boardBottom && lastTapX > centerX-buttonSize/2 && lastTapX < centerX+buttonSize/2) { if (lastTapY > boardBottom-buttonSize) { clickedId = 110; break; } else if (lastTapY > centerY-buttonSize/2) { if (lastTapY < centerY+buttonSize/2) { clickedId = 107; break; } } else if (lastTapY > centerY-buttonSize-buttonSize/2 && bubbleText != null) { clickedId = 111; break; } } }
								else if (lastTapX > viewWidth-buttonSize) { if (flipped == 0 && lastTapY > viewHeight-buttonSize) { clickedId = 103; break; } }
									else if (lastTapX > buttonSize*2) { if (lastTapY > boardBottom) { if (lastTapX < (buttonSize*3)) clickedId = 108; else if (lastTapX > (viewWidth-buttonSize*2)) clickedId = 109; else clickedId = 106; break; } }
									else if (flipped == 0 && lastTapY < viewHeight && lastTapY > viewHeight-(buttonSize*2)) { // on-screen direction pad
								// On the on-screen pad, cursorCol is the distance below the pad's
								// top edge and cursorRow the distance above the view bottom.
								// Comparing each with lastTapX picks the quadrant: left of both
								// diagonals gives 3 (left), left of only the rising one 7 (down),
								// left of only the falling one 1 (up), otherwise 5 (right).
								cursorCol = (lastTapY - (viewHeight-(buttonSize*2))); cursorRow = (viewHeight - lastTapY);
								if (cursorCol > lastTapX) { if (cursorRow > lastTapX) currentDir = 3; else currentDir = 7; } else { if (cursorRow > lastTapX) currentDir = 1; else currentDir = 5; }
								// The anchor moves to the pad center so that ACTION_MOVE measures
								// drags from the middle of the pad rather than from the first
								// touch point.
								lastTapX = buttonSize; lastTapY = viewHeight-buttonSize;
								// Backdating by 201 ms makes the hold look already past a 200 ms
								// threshold, so a pad press repeats at once instead of waiting
								// like a board hold.
								idleStartMs = System.currentTimeMillis()-201; dragging = true;
								switch (currentDir) { case 1: tryStep(); break; case 3: moveLeft(); break; case 5: moveRight(); break; case 7: moveDown(); break; } break; }
							} else if (lastTapY < buttonSize) { if (lastTapX < buttonSize) { clickedId = 100; break; } else if (lastTapX > viewWidth-buttonSize) { clickedId = 104; break; } else if (lastTapX > viewWidth-(buttonSize*2)) { clickedId = 105; break; } }
							else if (lastTapY < buttonSize*2) { if (flipped == 0) { if (lastTapX < buttonSize) { clickedId = 101; break; } else if (lastTapX > viewWidth-buttonSize) { clickedId = 102; break; } } }
							else {
								if (lastTapY > boardBottom) { if (lastTapX < buttonSize) clickedId = 108; else if (lastTapX > viewWidth-buttonSize) clickedId = 109; else clickedId = 106; break; }
								if (battleOver) { if (lastTapX < buttonSize*2) { clickedId = ((lastTapY-buttonSize*2) / cellSize2); if (lastTapX > buttonSize) clickedId += 5; errorCode = clickedId + 9200; if (clickedId < 10 && buttonTexts[9][clickedId] != null) { clickedId += 300; break; } else clickedId = -1; }
									else if (lastTapX > viewWidth-buttonSize) { clickedId = ((lastTapY-buttonSize*2) / cellSize2); errorCode = clickedId + 9300; if (clickedId < 10 && buttonTexts[7][clickedId] != null) { clickedId += 200; break; } else clickedId = -1; }
									else if (lastTapX > centerX-buttonSize/2 && lastTapX < centerX+buttonSize/2) { if (lastTapY > boardBottom-buttonSize) { clickedId = 110; break; } else if (lastTapY > centerY-buttonSize/2) { if (lastTapY < centerY+buttonSize/2) { clickedId = 107; break; } } else if (lastTapY > centerY-buttonSize-buttonSize/2 && bubbleText != null) { clickedId = 111; break; } } }
								else if (lastTapY > boardBottom-buttonSize && lastTapX > viewWidth-buttonSize) { if (flipped == 0 && lastTapY > boardBottom-buttonSize) { clickedId = 103; break; } }
								else if (flipped == 0 && lastTapY < boardBottom && lastTapY > boardBottom-(buttonSize*2) && lastTapX < buttonSize*2) { // on-screen direction pad
									// This is the same quadrant test as the landscape pad, with
									// boardBottom replacing viewHeight, because in portrait the
									// pad sits just above the bottom bar.
									cursorCol = (lastTapY - (boardBottom-(buttonSize*2))); cursorRow = (boardBottom - lastTapY);
									if (cursorCol > lastTapX) { if (cursorRow > lastTapX) currentDir = 3; else currentDir = 7; } else { if (cursorRow > lastTapX) currentDir = 1; else currentDir = 5; }
									lastTapX = buttonSize; lastTapY = boardBottom-buttonSize;
									idleStartMs = System.currentTimeMillis()-201; dragging = true;
									switch (currentDir) { case 1: tryStep(); break; case 3: moveLeft(); break; case 5: moveRight(); break; case 7: moveDown(); break; } break; }
							}
							// The figure's hit box is boardOffsetX by boardOffsetY, centered on
							// the view.
							if (lastTapX >= centerX-boardOffsetX/2 && lastTapX <= centerX+boardOffsetX/2 && lastTapY >= centerY-boardOffsetY/2 && lastTapY <= centerY+boardOffsetY/2) { clickedId = 107; break; } // tap on own figure
							// This runs only when no button matched above. The -1 in column 6
							// means the figure is idle, and -2 marks a hold so another tap can't
							// restart it. It throws, and is caught below, while activeCell is
							// still -1.
							if (mapCells[cardState[4][activeCell]][6] == -1) { // start moving towards the tapped side while held
							idleStartMs = System.currentTimeMillis();
							// The tap is scaled to 0..1000 on both axes so the diagonal test works
							// on non-square views. For example, on a 800x480 view a tap at
							// (600,120) gives x=750, y=250 and inverted y=750. x is not below y,
							// and x equals the inverted y, so the direction is 1 (up).
							cursorCol = lastTapX * 1000 / viewWidth;
							if (cursorCol < lastTapY * 1000 / viewHeight) { if (cursorCol < (viewHeight - lastTapY) * 1000 / viewHeight) currentDir = 3; else currentDir = 7; } else if (cursorCol > (viewHeight - lastTapY) * 1000 / viewHeight) currentDir = 5; else currentDir = 1;
							mapCells[cardState[4][activeCell]][6] = -2; dragging = true; mapCells[cardState[4][activeCell]][7] = currentDir; } break;
						case 1: // menu
							if (viewHeight > viewWidth) { dragDx = viewWidth; dragDy = 0; }
							else { dragDx = viewWidth/2; dragDy = viewWidth/2; }
							cursorCol = -1;
							if (boardType == 9 || boardType == 8) {
								if (lastTapY < centerY+buttonSize && lastTapY > centerY-(buttonSize*2)) { if (lastTapY < centerY-buttonSize) { if (lastTapX > (dragDx/2)-buttonSize/2 && lastTapX < (dragDx/2)+buttonSize/2) cursorCol = 3; }
									else if (lastTapY < centerY) { if (lastTapX > (dragDx/2)-buttonSize-buttonSize/2) { if (lastTapX < (dragDx/2)-buttonSize/2) cursorCol = 0; else if (lastTapX < (dragDx/2)+buttonSize/2) cursorCol = 1; else if (lastTapX < (dragDx/2)+buttonSize+buttonSize/2) cursorCol = 2; } }
									else if (lastTapX > (dragDx/2)-buttonSize/2 && lastTapX < (dragDx/2)+buttonSize/2) cursorCol = 4; } // buttons 0-4 arranged around the center
								// This is the grid to the right of dragDy, with three columns and
								// rows counted up from the bottom in cellSize2 steps. The row
								// above the bottom one is row 2, so its first cell is index 6.
								// Indexes below 5 belong to the center buttons and are dropped.
								if (cursorCol < 0 && lastTapX > dragDy) { cursorCol = (3 - ((viewHeight - lastTapY)/cellSize2))*3 + ((lastTapX-dragDy)/((viewWidth-dragDy)/3));
									if (cursorCol < 5) cursorCol = -1; }
							} else { if (lastTapX > dragDy) { if (compactLayout && lastTapY < viewHeight-cellSize2) cursorCol = 5-((viewHeight - lastTapY)/cellSize2); else cursorCol = (3 - ((viewHeight - lastTapY)/cellSize2))*3 + ((lastTapX-dragDy)/((viewWidth-dragDy)/3)); } }
							// Only indexes 0..11 with a label count as a hit. actionStep keeps the
							// choice for the later action.
							if (cursorCol >= 0 && cursorCol < 12 && menuLabels[cursorCol] != null) { clickedId = cursorCol; actionStep = cursorCol; }
							else if (hostAddress != null && lastTapX > dragDy) { if (compactLayout) { if (lastTapY < viewHeight-(cellSize2*6) && lastTapY > viewHeight-(cellSize2*7)) clickedId = 170; }
								else { if (lastTapY < viewHeight-(cellSize2*4) && lastTapY > viewHeight-(cellSize2*5)) clickedId = 170; }
							} break;
						case 2: // chat
							// A tab index past the last channel slot is read as the close button
							// (131), so a tap right of the tabs still closes chat.
							if (lastTapY < barHeight) { clickedId = lastTapX/tabWidth; if (clickedId >= slotCount) clickedId = 131; } // tabs
							else if (lastTapY > viewHeight-buttonSize) { if (lastTapX < buttonSize) clickedId = 130;
							else if (lastTapX > viewWidth-buttonSize) clickedId = 131; }
							// A tap that hits no button starts a scroll. ACTION_MOVE only scrolls
							// while clickedId stays -1.
							if (clickedId < 0) idleStartMs = System.currentTimeMillis(); break; // scrolling the log
						case 3: // items
							if (lastTapX > viewWidth-buttonSize) { if (lastTapY > viewHeight-buttonSize) clickedId = 120; }
							else if (lastTapX < buttonSize*2 && lastTapY > viewHeight-(buttonSize*2)) { if (lastTapX < lastTapY-(viewHeight-(buttonSize*2))) { if (lastTapX < viewHeight-lastTapY) { clickedId = 122; idleStartMs = System.currentTimeMillis(); }
																			else { clickedId = 123; idleStartMs = System.currentTimeMillis(); } }
									else { if (lastTapX < viewHeight-lastTapY) { clickedId = 121; idleStartMs = System.currentTimeMillis(); } else { clickedId = 124; idleStartMs = System.currentTimeMillis(); } } } break;
						case 5: // buttons laid out around the center
							if (lastTapX >= centerX-(buttonSize*2)-buttonSize/2 && lastTapY >= centerY-(buttonSize*3)+buttonSize/2) {
								if (lastTapX < centerX-buttonSize-buttonSize/2) { if (lastTapY > centerY-buttonSize/2 && lastTapY < centerY+buttonSize/2) clickedId = 152; else if (lastTapY > centerY+buttonSize+buttonSize/2 && lastTapY < centerY+(buttonSize*2)+buttonSize/2) clickedId = 158; }
								else if (lastTapX < centerX-buttonSize/2) { if (lastTapY > centerY-buttonSize/2 && lastTapY < centerY+buttonSize/2) clickedId = 153; }
								else if (lastTapX < centerX+buttonSize/2) { if (lastTapY < centerY-buttonSize-buttonSize/2) clickedId = 150; else if (lastTapY < centerY-buttonSize/2) clickedId = 151;
									else if (lastTapY < centerY+buttonSize/2) clickedId = 159; else if (lastTapY < centerY+buttonSize+buttonSize/2) clickedId = 157; else if (lastTapY < centerY+(buttonSize*2)+buttonSize/2) clickedId = 156; }
								else if (lastTapX < centerX+buttonSize+buttonSize/2) { if (lastTapY > centerY-buttonSize/2 && lastTapY < centerY+buttonSize/2) clickedId = 155; }
								else if (lastTapX < centerX+(buttonSize*2)+buttonSize/2) { if (lastTapY < centerY-buttonSize-buttonSize/2) clickedId = 160;
									else if (lastTapY > centerY-buttonSize/2 && lastTapY < centerY+buttonSize/2) clickedId = 154; else if (lastTapY > centerY+buttonSize+buttonSize/2 && lastTapY < centerY+(buttonSize*2)+buttonSize/2) clickedId = 161; } }
							break;
						// The grid cell is the row times 7 plus the column. With cellPitch 40, a
						// tap at (90,130) gives row 3 and column 2, so the cell is 23. Taps beyond
						// column 6 wrap into the next row's index.
						case 6: cursorCol = lastTapY / cellPitch * 7 + lastTapX / cellPitch; // 7x7 grid
							if (cursorCol < 49 && cellData[cardSet][cursorCol][0] != null) clickedId = cursorCol; break;
					} } } catch (Exception f) { appendLog("#CTD-" + errorCode + "," + screenState + "," + clickedId + "," + f.toString().substring(10)); }
				if (clickedId != -1) playSound(lastSelection);
				return true;

			case MotionEvent.ACTION_MOVE:
				try { if (screenState == 0) {
					if (idleStartMs > 0) { // holding: dragging along one axis changes the direction
						dragDx = (int) e.getX()-lastTapX; dragDy = (int) e.getY()-lastTapY; cursorCol = Math.abs(dragDx); cursorRow = Math.abs(dragDy);
						// Moves within half a cell of the anchor keep the current direction, which
						// acts as a dead zone.
						if (cursorCol <= cellPitch/2 && cursorRow <= cellPitch/2) break;
						// A mainly vertical drag switches to up or down, and a mainly horizontal
						// one to left or right. A diagonal past the dead zone on both axes leaves
						// the direction unchanged.
						if (cursorCol < cellPitch/2) { if (dragDy < 0) currentDir = 1; else currentDir = 7; return true; }
						if (cursorRow < cellPitch/2) { if (dragDx < 0) currentDir = 3; else currentDir = 5; return true; }
						break;
					}
					offsetX = ((int) e.getX() - lastTapX); offsetY = ((int) e.getY() - lastTapY); break; } // pan the board
				else if (screenState == 2) {
					if (clickedId == -1) { dragDy = (int) e.getY(); cursorCol = dragDy-lastTapY;
						// This scans the circular history backwards for the next non-empty line
						// and stops after one full lap, so an all-empty channel doesn't loop
						// forever.
						if (Math.abs(cursorCol) > lineSpacing) { if (cursorCol < 0) { cursorCol = lineIndex; do {
								if (lineIndex == 0) lineIndex = historySize-1; else lineIndex--;
							} while (chatHistory[chatChannel][lineIndex].length() == 0 && lineIndex != cursorCol); }
							else { cursorCol = lineIndex; do {
								if (lineIndex == historySize-1) lineIndex = 0; else lineIndex++;
							} while (chatHistory[chatChannel][lineIndex].length() == 0 && lineIndex != cursorCol); }
							// Setting lastTapX off-screen means the release is not treated as a
							// tap on anything. Resetting lastTapY to the current Y means each
							// further lineSpacing of drag moves one more line.
							lastTapX = viewWidth*2; lastTapY = dragDy; // skip to the next non-empty line
						} break; }
					offsetY = ((int) e.getY() - lastTapY);
				} } catch (Exception f) { appendLog("#CTM-" + errorCode + "," + screenState + "," + clickedId + "," + f.toString().substring(10)); }
				break;

			case MotionEvent.ACTION_UP: errorCode = 2;
				// lastTapX and lastTapY at 0 or above mark a touch in progress. resetState runs
				// even when the release is ignored, so the next ACTION_DOWN is not blocked.
				if (lastTapX >= 0 && lastTapY >= 0) {
					if (!replyReady && !active) {
						dragDx = (int) e.getX()-lastTapX; dragDy = (int) e.getY()-lastTapY;
						try { handleTouch(); } catch (Exception f) { appendLog("#CTU-" + errorCode + "," + screenState + "," + clickedId + "," + f.toString().substring(10)); }
					}
					resetState();
				}
				return true;
		}
		return false;
	}
}
