package ace.game;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Timer;

public final class GameView extends View {
	int animFrame;
	Bitmap spriteBitmap;
	int drawX;
	int drawY;
	
	int errorCode = 0;
	int errorStep;
    
	int centerX = 0;
	int centerY = 0;
	int boardOffsetX;
	int boardOffsetY;
	int cellSize;
	int cellHeight;
	int barHeight = 40;
	int freezeTicks;
	int lineIndex;
	int chatChannel;
	int dragOffsetX = 0;
	int dragOffsetY = 0;
	int clickedId = -1;
	int gridRow;
	int gridCol;
	int drawX2;
	int drawY2;
	
	int capturedCount;
	int dropOffset;
	
	int tickCount;
	int bonusX;
	int bonusY;
	int drawMode;
	int blocked2;
	

	File cacheFile;
	int[] chatHead = new int[slotCount];
	int[] cellStatus = new int[9];
	int[][] cardState;
	int[][] mapCells;
	int[][] battleSlots;
	int cursorRow;
	int cursorCol;
	int actionStep;
	int pieceKind;
	int facing;
	String tempText;
	String altCode;
	boolean compactLayout, confirmPending;
	Canvas canvas;
	Bitmap bitmapA, bitmapB;
	Bitmap[] cardBitmaps;
	Bitmap backBitmap, bitmapD;
	String cmdArg;
	
	int phase = 0;
	Ace activity;
	int screenState = 0;
	int actionType = -1;
	Timer timer = new Timer();
	int debugStep = 0;
	int ackCount;
	int activeCell = -1;
	boolean autoPlay;
	int currentCell = -1;
	boolean replyReady, soundEnabled;
	HeartbeatTask controller;
	int lastSoundIndex = 0;
	int busyTicks = 0;

	int nextPhase = 0;
	String[] commandCodes;
	String[][] chatHistory;
	String[] menuLabels;


	boolean loopMusic, musicPlaying;
	long[] pauseDurationsA, pauseDurationsB, pauseDurationsC, pauseDurationsD, pauseDurationsE;
	private MediaPlayer mediaPlayer;
	AssetManager assets;
	private SoundPool soundPool;
	InputStream stream;
	int focusIndex = -2;
	int maxSize;
	int offsetX;
	int offsetY;
	int marginSize;
	String pendingMusic, commandBuffer, chatLine;

	int battleMode = 0;
	SocketThread connection;
	
	/**
	 * Turns the current clickedId into a command or a state change. Phase 2 is the in-game branch;
	 * in other phases, ids 11 and 13 disconnect, and 4, 12 and 9 connect unless phase is already
	 * 1.
	 */
	private void processInput() {
		// debugStep records the id plus an offset so a crash report shows which branch ran, for
		// example id 14 gives 9014 here and 1114 in the default screen.
		debugStep = clickedId + 9000;
		
		if (phase == 2) {
		
			if (clickedId == 13) {
				if (screenState == 1) {
					if (actionType == -1) {
						// While busyTicks is positive, an advance request on screen 1 is dropped,
						// and it also skips the actionType and setupScene steps below.
						if (busyTicks <= 0)
							queueCommand("n\n");
						else
							return;
					}
				} else if (screenState == 4) {
					busyTicks = 0;
					// When nextPhase is 1, two advance commands are queued at once.
					if (nextPhase == 1)
						queueCommand("n\nn\n");
					else
						queueCommand("n\n");
				}
				actionType = 1;
				setupScene();
			} else if (screenState == 1) {
				if (clickedId >= 14 && clickedId <= 17) {
					// 选择移动
					cursorCol = actionStep;

						// cursorCol starts from the current option so moves are relative to it.
						// Both up and down loop until they land on a non-null label, so menuLabels
						// needs at least one non-null entry in the reachable range or the loop
						// never ends.
						switch (clickedId) {
						case 14: // up
							do {
								if (compactLayout) {
									// In compact layout, indexes above 8 are the extra row. Moving
									// up from there returns to option 4, and moving up past 0
									// wraps into the extra row at 9.
									if (cursorCol > 8)
										cursorCol = 4;
									else
										cursorCol--;
									if (cursorCol < 0) {
										cursorCol = 9;
										cursorRow = 3;
										cursorCol = nextIndex(cursorCol);
									}
								} else {
									// In the grid layout there are 4 rows of 3. Moving up from
									// option 1 (row 0) wraps to row 3, giving 3*3+1 = 10.
									cursorRow = actionStep / 3 - 1;
									if (cursorRow < 0) cursorRow = 3;
									cursorCol = cursorRow * 3 + actionStep % 3;
									
									if (menuLabels[cursorCol] == null) {
										// If the target cell is empty, the last column steps left
										// and other columns step right to find a filled neighbour.
										if (cursorCol % 3 == 2) {
											cursorCol = previousIndex(cursorCol);
										} else {
											cursorCol = nextIndex(cursorCol);
										}
									}
								}
							} while (menuLabels[cursorCol] == null);
							break;
						case 15: // down
							do {
								if (compactLayout) {
									if (cursorCol > 8)
										cursorCol = 0;
									else
										cursorCol++;
									// In compact layout, moving down past option 4 jumps into the
									// extra row starting at 9.
									if (cursorCol == 5) {
										cursorCol = 9;
										cursorRow = 3;
										cursorCol = nextIndex(cursorCol);
									}
								} else {
									cursorRow = actionStep / 3 + 1;
									if (cursorRow > 3) cursorRow = 0;
									cursorCol = cursorRow * 3 + actionStep % 3;
									
									if (menuLabels[cursorCol] == null) {
										if (cursorCol % 3 == 2) {
											cursorCol = previousIndex(cursorCol);
										} else {
											cursorCol = nextIndex(cursorCol);
										}
									}
								}
							} while (menuLabels[cursorCol] == null);
							break;
						case 16: // left
							if (!compactLayout || actionStep > 8)
								cursorCol = previousIndex(cursorCol);
							break;
						case 17: // right
							if (!compactLayout || actionStep > 8)
								cursorCol = nextIndex(cursorCol);
							break;
						}
						// The move only takes effect when the final index is a labelled option in
						// 0..11. Otherwise actionStep keeps its old value.
						if (cursorCol >= 0 && cursorCol < 12 && menuLabels[cursorCol] != null) { // valid option
							actionStep = cursorCol;
						}
					} else {
						// Id 12 confirms the highlighted option, and id 18 maps to option 11.
						if (clickedId == 12) {
							clickedId = actionStep;
						} else if (clickedId == 18) {
							clickedId = 11;
						}
					
						if (clickedId >= 0 && clickedId < 12)
							onMenuSelect();
					}
			} else if (screenState == 2) {
				onTextSelect();
			} else if (screenState == 4) {
				debugStep = clickedId + 1400;
				if (clickedId == 11) {
					// The confirm command goes out only when busyTicks has run out. Until then the
					// dialog stays open with confirmPending set.
					if (confirmPending) {
						if (busyTicks <= 0) {
							queueCommand("n\n");
							confirmPending = false;
							screenState = nextPhase;
						}
					} else {
						screenState = 0;
					}
				}
			} else if (screenState == 3) {
				switch (clickedId) {
				case 0: queueCommand(commandCodes[clickedId]); break;
				case 1: case 3: case 5: case 7:
					lastSoundIndex = clickedId;
					queueCommand(commandCodes[clickedId]);
					break;
				case 8: case 11:
					screenState = 0;
					break;
				//scroll
				case 16:
					if (offsetX > -centerX)
						offsetX -= 6;
					break;
				case 17:
					if (offsetX < centerX)
						offsetX += 6;
					break;
				case 14:
					if (offsetY > -centerY)
						offsetY -= 6;
					break;
				case 15:
					if (offsetY < centerY)
						offsetY += 6;
					break;
				}
			} else {
				debugStep = clickedId + 1100;
				switch (clickedId) {
				case 0:
					// With battleMode 1, the same buttons send "f"-prefixed commands or open a
					// different scene.
					if (battleMode == 1) {
						queueCommand("f 1\n");
					} else {
						queueCommand("1\n");
					}
					break;
				case 1:
					if (battleMode == 1) {
						queueCommand("f 2\n");
					} else {
						lastSoundIndex = 1;
						queueCommand("2\n");
					}
					break;
				case 2:
					if (battleMode == 1) {
						actionType = 9;
						setupScene();
					} else {
						actionType = 2;
						setupScene();
					}
					break;
				case 3:
					if (battleMode == 1) {
						actionType = 8;
						setupScene();
					} else {
						lastSoundIndex = 3;
						queueCommand("4\n");
					}
					break;
				case 12:
					actionType = 6;
					actionStep = 4;
					setupScene();
					break;
				case 4:
					actionType = 6;
					actionStep = 4;
					setupScene();
					break;
				case 5:
					if (battleMode == 1) {
						// This appends commandCodes[5] as-is, with no newline added here, unlike
						// the other commands.
						queueCommand("f "+commandCodes[clickedId]);
					} else {
						lastSoundIndex = 5;
						queueCommand("6\n");
					}
					break;
				case 6:
					queueCommand("0 1\n");
					break;
				case 7:
					if (battleMode == 1) {
						actionType = 9;
						setupScene();
					} else {
						lastSoundIndex = 7;
						queueCommand("8\n");
					}
					break;
				case 8:
					offsetX = 0; offsetY = 0;
					screenState = 3;
					break;
				case 9: // chat
					if (screenState == 2)
						screenState = 0;
					else if (screenState == 0) {
						screenState = 2;
						lineIndex = chatHead[chatChannel];
					}
					break;
				case 10:
					actionType = 3;
					setupScene();
					break;
				case 11:
					if (battleMode > 0)
					{
						if (autoPlay)
						{
							autoPlay = false;
						} else {
							autoPlay = true;
						}
					} else {
						queueCommand("n\n");
						// This clears field 7 of the entry that is on the active cell of row 4. It
						// requires activeCell to be at least 0.
						mapCells[cardState[4][activeCell]][7] = 0;
					}
					break;
				case 18:
					// Reply is only offered when the current channel 1 entry is non-empty. The
					// command and display text are prepared here and sent through the activity.
					if (chatHistory[1][chatHead[1]].length() > 0) {
						commandBuffer = "b " + chatHead[1] + "\n";
						chatLine = "回复 => " + chatHistory[1][chatHead[1]];
						replyReady = true;
						activity.postMessageTwo();
					}
					break;
				case 19:
					queueCommand("x\n");
					break;
				case 14: {
					// freezeTicks is set only when the move succeeds. The value 1, 7, 3 or 5
					// differs by direction.
					if (tryStep())
						freezeTicks = 1;
				}
					break;
				case 15: {
					if (moveDown())
						freezeTicks = 7;
				}
					break;
				case 16: {
					if (moveLeft())
						freezeTicks = 3;
				}
					break;
				case 17: {
					if (moveRight())
						freezeTicks = 5;
				}
					break;
				}
			}
		} else if (clickedId == 11 || clickedId == 13) {
			disconnect(); 
			activity.postMessageOne();
		} else if (clickedId == 4 || clickedId == 12 || clickedId == 9 || clickedId == 13) {
			if (phase != 1)
				connect();
		}
	}
	
	/**
	 * Tries the packaged asset "music/<name>" first. On any failure it falls back to a copy in the
	 * app's files directory.
	 */
	final void playMusic() {
		// The player must be reset before setDataSource can be called again.
		mediaPlayer.reset();
		musicPlaying = false;
		
		try {
			AssetFileDescriptor afd = assets.openFd("music/" + pendingMusic);
			mediaPlayer.setDataSource(afd.getFileDescriptor());
            mediaPlayer.prepare();
            mediaPlayer.setLooping(loopMusic);
            mediaPlayer.start();
            musicPlaying = true;
        } catch (Exception e) {
        	loadMusicFile();
        }
	}
	
	private void loadMusicFile() {
		// If no stored copy exists yet, a download of it is started instead of playing.
		cacheFile = new File(activity.getFilesDir(), pendingMusic);
		if (cacheFile.exists()) {
			try {
				FileInputStream fio = new FileInputStream(cacheFile);
	            mediaPlayer.setDataSource(fio.getFD());
	            mediaPlayer.prepare();
	            mediaPlayer.setLooping(loopMusic);
	            mediaPlayer.start();
	            musicPlaying = true;
			} catch (Exception e) {
				System.out.println("Stored file " + pendingMusic + " open failed, " + e.toString());
			}
		} else {
			new ImageDownloadThread(this, pendingMusic);
		}
	}
	
	private void playSound(int i) {
		if (soundEnabled)
			soundPool.play(i, 1, 1, 1, 0, 1.0f);
	}
	
	private void swapPieceRows(int a, int b) {
		int tmp;
		for (int x = 0; x < 11; x++) {
			tmp = mapCells[b][x];
			mapCells[b][x] = mapCells[a][x];
			mapCells[a][x] = tmp;
		}
	}
	
	/**
	 * Builds an image key in tempText from pieceKind and state, then draws the piece with its base
	 * and optional overlay. errorCode marks this step for error reports.
	 */
	private void drawPiece(boolean withOverlay, String key) {
		errorCode = 58;
		
		// build the image key from the piece kind and its state
		switch (pieceKind) {
		case 1:
			// tempText needs at least 2 characters. The third character is replaced according to
			// the kind.
			tempText = tempText.substring(0, 2);
			tempText += "g";
			break;
		case 3:
			tempText = tempText.substring(0, 2);
			tempText += "c";
			break;
		case 5:
			tempText = tempText.substring(0, 2);
			tempText += "e";
			break;
		case 7:
			tempText = tempText.substring(0, 2);
			tempText += "a";
			break;
		case 9:
			tempText = tempText.substring(0, 2);
			tempText += "j";
			break;
		case 10:
			tempText = tempText.substring(0, 2);
			tempText += "k";
			break;
		}

		// Only kinds below 8 get a state suffix character.
		if (pieceKind < 8) {
			switch (bonusX) {
				case 0:
					if (facing == -1) {
						if (drawMode == 0) {
							if (blocked2 == 1)
								tempText += "a";
							else 
								tempText += "0";
						} else {
							tempText += "0";
						}
					} else
						tempText += (char)(facing+50);
					break;
				case 2:
					if (drawMode != 0) {
						tempText += "1";
					} else {
						// The suffix counts back from the base letter by bonusY/3, so bonusY 0
						// gives 'o' and bonusY 3 gives 'n'.
						tempText += (char)(2 - bonusY / 3 + 'm' );					
					}
					break;
				case 1:
					if (drawMode != 0) {
						tempText += "0";
					} else {
						tempText += (char)(2 - bonusY / 3 + 'a' );
					}
					break;
				case 4:
					if (drawMode != 0) {
						tempText += "0";
					} else {
						tempText += (char)(2 - bonusY / 3 + 'j' );
					}
					break;
				case 3:
					if (drawMode != 0) {
						tempText += "0";
					} else {
						tempText += (char)(2 - bonusY / 3 + 'g' );
					}
					break;
			}
		}
		
		if (loadImage(tempText)) {
			// The active cell of row 4 draws an animated card frame, and while dragging (id 107)
			// it shifts along the larger drag axis only.
			if (gridRow == 4 && gridCol == activeCell) {
				if (battleMode > 0) {
					canvas.drawBitmap(bitmapA, drawX - bitmapA.getWidth() / 2, drawY - bitmapA.getHeight() / 2, null);
				} else {
					drawX2 = drawX - cardBitmaps[animFrame % 3].getWidth() / 2;
					drawY2 = drawY - cardBitmaps[animFrame % 3].getHeight() / 2;

					if (clickedId == 107) {
						if (Math.abs(dragOffsetX) > Math.abs(dragOffsetY)) {
							drawX2 += dragOffsetX;
						} else {
							drawY2 += dragOffsetY;
						}
					}

					canvas.drawBitmap(cardBitmaps[animFrame % 3], drawX2, drawY2, null);
				}
			} else if (gridRow == 4 && focusIndex == -1 && key.equals(cmdArg) && animFrame % 3 > 0) {
				drawX2 = drawX - cardBitmaps[animFrame % 3].getWidth() / 2;
				drawY2 = drawY - cardBitmaps[animFrame % 3].getHeight() / 2;
				canvas.drawBitmap(cardBitmaps[animFrame % 3], drawX2, drawY2, null);
			} else if (gridRow < 9 && cellStatus[gridRow] == 1 && pieceKind < 9) {
				canvas.drawBitmap(backBitmap, drawX - backBitmap.getWidth() / 2, drawY + 2 - backBitmap.getHeight() / 2, null);
			} else {
				canvas.drawBitmap(bitmapB, drawX - bitmapB.getWidth() / 2, drawY + 2 - bitmapB.getHeight(), null);
			}
			if (pieceKind > 8)
				drawY -= dropOffset;

			// The piece sprite height is saved before the overlay loadImage replaces spriteBitmap.
			// It is used to lift the overlay above the piece.
			drawX2 = spriteBitmap.getHeight();

			// optional overlay sprite above the piece
			if (withOverlay) {
				altCode = getTileCode();
				Bitmap tmp = spriteBitmap;
				if (loadImage(altCode)) {
					if (drawMode == 0) {
						canvas.drawBitmap(spriteBitmap, drawX - spriteBitmap.getWidth() / 2, drawY - drawX2 - spriteBitmap.getHeight() / 2, null);
					} else {
						canvas.drawBitmap(spriteBitmap, drawX - spriteBitmap.getWidth() / 2, drawY - drawX2 / 2 - spriteBitmap.getHeight() / 2, null);
					}
				}
				// This restores the piece sprite so the final draw uses it and not the overlay.
				spriteBitmap = tmp;
			}

			canvas.drawBitmap(spriteBitmap, drawX - spriteBitmap.getWidth() / 2, drawY - spriteBitmap.getHeight(), null);

		} else { // image not available
			// When the image is missing, a placeholder is drawn on the base. drawX2 gets a fixed
			// height of 32.
			drawX2 = 32;
			canvas.drawBitmap(bitmapB, drawX - bitmapB.getWidth() / 2, drawY + 2 - bitmapB.getHeight(), null);
			canvas.drawBitmap(bitmapD, drawX - bitmapB.getWidth() / 2, drawY + 2 - bitmapB.getHeight(), null);
		}
	}
	
	private void vibrate(int which) {
		switch (which) {
		case 0:
			// The repeat argument -1 plays each pattern once.
			activity.vibrator.vibrate(pauseDurationsA, -1);
			break;
		case 1:
			activity.vibrator.vibrate(pauseDurationsB, -1);
			break;
		case 2:
			activity.vibrator.vibrate(pauseDurationsC, -1);
			break;
		case 3:
			activity.vibrator.vibrate(pauseDurationsD, -1);
			break;
		case 4:
			activity.vibrator.vibrate(pauseDurationsE, -1);
			break;
		}
	}
	
	private void swapPieceTableAlt(int a, int b) {
		int tmp;
		for (int x = 0; x < 8; x++) {
			tmp = battleSlots[b][x];
			battleSlots[b][x] = battleSlots[a][x];
			battleSlots[a][x] = tmp;
		}
	}
	
	/**
	 * Removes entry `what` from the mapCells list of capturedCount rows. Invalid or protected
	 * entries are only logged. Any other entry is removed by moving the last row into its slot, so
	 * order is not kept.
	 */
	private void sendPieceCommand(int what) {
		if (capturedCount == 1 || what >= capturedCount) {
			appendLog("#MA(" + errorStep + ")," + what + "," + mapCells[what][0] + "|" + mapCells[what][1] + "," + cardState[4][activeCell]);
		} else if (what == cardState[4][activeCell]) {
			appendLog("#MB(" + errorStep + "),mgd-" +currentCell + ",rgd-" + activeCell + "," + what);
		} else {
			if (mapCells[what][0] == 4 && mapCells[what][1] == activeCell) {
				appendLog("#MC(" + errorStep + "),mgd-" + currentCell + ",rgd-" + activeCell + "," + what);
			} else {
				if (what == capturedCount - 1) { // erase item (last)
					mapCells[what][0] = 0;
				} else {
					// swap item
					swapPieceRows(what, capturedCount - 1);
					// update board info
					cardState[mapCells[what][0]][mapCells[what][1]] = what;
					mapCells[capturedCount - 1][0] = 0;
				}
				capturedCount--;	
			}
		}
	}
}
