package ace.game;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.view.View;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;

public final class GameView extends View {
	int baseY;
	int cellSize;
	int stepX;
	int stepY;
	SocketThread connection;
	int dataIndex;
	int scanIndex;
	int lineLength;
	String cachedText;
	String currentTitle;
	String commandBuffer;
	String command;
	int gridRow;
	int gridCol;
	int pieceKind;
	int facing;
	String lineText;
	String tempText;
	Canvas canvas;
	int drawX;
	int drawY2;
	int dropOffset;
	int bonusX;
	int bonusY;
	int drawMode;
	int blocked2;
	int deltaY;
	int angle;
	int drawX2;
	int drawY3;
	int pieceIndex;
	int cellX;
	int panelY;
	int baseY2;
	int pageOffset;
	Bitmap overlayBitmap;
	Bitmap spriteBitmap;
	int areaX;
	int areaY;
	int areaSize;
	Timer timer = new Timer ();
	int debugStep = 0;
	int logCount = 0;
	int viewWidth = 0;
	int viewHeight = 0;
	int centerX = 0;
	int centerY = 0;
	int barHeight = 40;
	int boardBottom = 0;
	int dragOffsetX = 0;
	int dragOffsetY = 0;
	int focusIndex = -2;
	int currentMenuId = -1;
	int moveSpeed = 35;
	int frameDelay = 1000 / tickPeriod;
	int frameCounter = 0;
	int animDeadline = 0;
	int screenState = 0;
	int moveLock = 0;
	int battleMode = 0;
	int busyTicks = 0;
	int lastAction = 0;
	int entityCount = 0;
	int lineSpacing2 = 0;
	int bufferSize = 512;
	int outputCount = 0;
	int lastCellSlot = cellSize4 - 1;
	int activeCell = -1;
	int currentCell = -1;
	int dragCell = -1;
	int pushedCell = -1;
	int targetSlot = 24;
	int lastSoundIndex = 0;
	int pendingMove = 0;
	int capturedCount = 0;
	int dataBufferSize = 5120;
	int historySize = 32;
	int chatChannel = 0;
	int clickedId = -1;
	int lastSendTime = 0;
	int roomId = 0;
	int roomSeat = 0;
	int heroSlots = 4;
	int[] columnX = new int[7];
	int[] rowY = new int[7];
	int[] chatHead = new int[slotCount];
	int[] bonusTop = new int [7 * 7];
	int[] bonusLeft = new int [7 * 7];
	int[][] cellSlots;
	int[][] cardValue;
	int[][] mapCells;
	int[][] battleSlots;
	long sessionStart;
	long lastActivity;
	String inputText;
	String cacheKeys;
	String loginError;
	String statusText;
	String toastText;
	String chatLine;
	String currentCmd;
	String expectedCmd;
	String cmdArg;
	String currentMusic;
	String pendingMusic;
	String[] messageBuffer;
	String[] chatNames;
	String[][] actionQueue;
	String[][] chatHistory;
	String[][] slotTexts;
	String[][][] cellData;
	boolean replyReady;
	boolean chatMuted;
	boolean confirmFlag;
	boolean cancelFlag;
	boolean musicEnabled;
	boolean musicPlaying;
	boolean autoMove;
	boolean battleOver;
	boolean loggedIn;
	byte[] dataBuffer;
	Hashtable bitmapCache;
	private MediaPlayer mediaPlayer;
	Ace activity;
	HeartbeatTask controller;
	AssetManager assets;
	int deltaX;
	InputStream stream;
	Bitmap baseBitmap;
	int finishSound;
	int boardOffsetX;
	int boardOffsetY;

	/**
	 * Answers true only when the current cell has a non-empty last slot. The first branch reads
	 * charAt(1) of slot 0 and charAt(0) of slots 7 and 8, so those entries must be non-empty
	 * whenever the last slot is set.
	 */
	private boolean canAttack() {
		boolean r = false;
		if (cellData [gridRow][gridCol][lastCellSlot] != null &&
				cellData [gridRow][gridCol][lastCellSlot].length () != 0) {
			if (cellData [gridRow][gridCol][0].charAt (1) > 'k' &&
					(cellData [gridRow][gridCol][7].charAt (0) == 'a' ||
					cellData [gridRow][gridCol][8].charAt (0) == 'a')) {
				switch (pieceKind) {
				case 0:
					r = true;
					break;
				case 3:
					r = true;
					break;
				case 7:
					r = true;
					break;
				default:
					break;
				}
			} else {
				// With no bonus (bonusX 0), a set facing wins over blocked2. Bonus kinds 1 to 4
				// all allow the same piece kinds, 1 and 3.
				switch (bonusX) {
				case 0:
					if (facing != -1) {
						switch (pieceKind) {
						case 0:
							r = true;
							break;
						case 5:
							r = true;
							break;
						case 7:
							r = true;
							break;
						default:
							break;
						}
						break;
					}
					if (blocked2 == 1) {
						switch (pieceKind) {
						case 1:
							r = true;
							break;
						case 3:
							r = true;
							break;
						default:
							break;
						}
						break;
					}
					switch (pieceKind) {
					case 0:
						r = true;
						break;
					case 5:
						r = true;
						break;
					case 7:
						r = true;
						break;
					case 9:
						r = true;
						break;
					default:
						break;
					}
					break;
				case 1:
					switch (pieceKind) {
					case 1:
						r = true;
						break;
					case 3:
						r = true;
						break;
					default:
						break;
					}
					break;
				case 2:
					switch (pieceKind) {
					case 1:
						r = true;
						break;
					case 3:
						r = true;
						break;
					default:
						break;
					}
					break;
				case 3:
					switch (pieceKind) {
					case 1:
						r = true;
						break;
					case 3:
						r = true;
						break;
					default:
						break;
					}
					break;
				case 4:
					switch (pieceKind) {
					case 1:
						r = true;
						break;
					case 3:
						r = true;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
		}
		return r;
	}
	/**
	 * Builds an image key from the last slot: a possibly replaced first character, two copied
	 * characters, then a one-character suffix. An empty or null slot gives "".
	 */
	private String getTileCode() {
		String r;
		if (cellData [gridRow][gridCol][lastCellSlot] == null) {
			r = "";
		} else if (cellData [gridRow][gridCol][lastCellSlot].length () == 0) {
			r = "";
		} else {
			r = cellData [gridRow][gridCol][lastCellSlot];
			switch (pieceKind) {
			case  1:
				r = "_" + r.substring (1, 3);
				break;
			case 10:
				r = "_" + r.substring (1, 3) + "q";
				break;
			case 3:
				r = "8" + r.substring (1, 3);
				break;
			case 5:
				r = "9" + r.substring (1, 3);
				break;
			case 9:
				// Kind 9 returns at once, so it never gets the mode or bonus suffix added below.
				return r.substring (0, 3) + "q";
			default:
				break;
			}
			if (drawMode == 2) {
				if (bonusX == 1) {
					r += "r";
				} else {
					r += "p";
				}
			} else {
				switch (bonusX) {
				case 0:
					if (facing == -1) {
						if (blocked2 == 1) {
							r += "a";
						} else {
							r += "0";
						}
					} else {
						// A facing of 0 adds '2' and a facing of 3 adds '5'. A facing of -1 falls
						// back to 'a' or '0'.
						r += (char) (facing + 50);
					}
					break;
				case 1:
					// The bonus row is picked by bonusY / 3. Here bonusY 0 gives 'c', 3 gives 'b'
					// and 6 gives 'a'. The other cases use the same pattern from bases 109, 103
					// and 106.
					r += (char) (2 - bonusY / 3 + 97);
					break;
				case 2:
					r += (char) (2 - bonusY / 3 + 109);
					break;
				case 3:
					r += (char) (2 - bonusY / 3 + 103);
					break;
				case 4:
					r += (char) (2 - bonusY / 3 + 106);
					break;
				default:
					break;
				}
			}
		}
		
		return r;
	}
	private void drawSprites() {
		debugStep = 2;
		// pageOffset and lastAction are not reset here. Each call resumes where the last one
		// stopped and draws only while the sprite's y stays above panelY, so callers draw in
		// bands.
		while (pageOffset < capturedCount) {
			drawY2 = baseY2 + mapCells [pageOffset][3];
			if (drawY2 >= panelY) {
				break;
			}
			drawX = cellX + mapCells [pageOffset][2];
			debugStep = 21;
			gridRow = mapCells [pageOffset][0];
			gridCol = mapCells [pageOffset][1];
			pieceKind = mapCells [pageOffset][7];
			facing = mapCells [pageOffset][10];
			dropOffset = mapCells [pageOffset][9];
			blocked2 = 0;
			// The bonus and blocked state applies only to the active cell of board row 4. Every
			// other cell draws with no bonus.
			if (gridRow == 4 && gridCol == activeCell) {
				bonusX = bonusTop [gridCol];
				bonusY = bonusLeft [gridCol];
				if (battleMode == 1) {
					blocked2 = 1;
				}
			} else {
				bonusX = 0;
				bonusY = 0;
			}
			tempText = cellData [gridRow][gridCol][0];
			if (tempText == null) {
				appendLog ("#PMON1");
			} else if (tempText.length () <= 0) {
				appendLog ("#PMON2");
			} else {
				drawCell ();
			}
			pageOffset ++;
		}
		debugStep = 27;
		// The loop also stops at the first battle slot whose field 1 is negative.
		while (lastAction < entityCount && battleSlots [lastAction][1] >= 0) {
			angle = baseY2 + battleSlots [lastAction][3];
			if (angle >= panelY) {
				break;
			}
			debugStep = 270;
			drawX2 = battleSlots [lastAction][0];
			if (drawX2 < 0) {
				appendLog ("#Bbta" + drawX2 + "/" + lastAction + "@1");
			} else {
				debugStep = drawX2 + 27100;
				tempText = cellData [4][drawX2][3];
				if (tempText == null) {
					if (cellData [4][drawX2][0] == null) {
						appendLog ("#PMOB1_" + drawX2);
					} else {
						appendLog ("#PMOB2_" + drawX2);
					}
				} else {
					// a negative frame cycles through three frames
					if (battleSlots [lastAction][6] < 0) {
						// Adds frameCounter % 3 (0, 1 or 2) to the stored frame character, giving
						// three frames in turn. A non-negative frame n maps to the letter 'a' + n.
						drawY3 = tempText.charAt (2) + frameCounter % 3;
					} else {
						drawY3 = battleSlots [lastAction][6] + 97;
					}
					tempText = tempText.substring (0, 2) + ((char) drawY3);
					if (loadImage (tempText)) {
						// The sprite is centred on its x and rests its bottom edge on the row's y.
						canvas.drawBitmap (spriteBitmap,
								cellX + battleSlots [lastAction][2] - spriteBitmap.getWidth () / 2,
								angle - spriteBitmap.getHeight (), null);
					}
				}
			}
			lastAction ++;
		}
	}
	/**
	 * Rewrites tempText in place. For kind 1 with a second character of 'k' or 'l' it sets
	 * tempText to null and returns early, so callers must check for null.
	 */
	private void advanceTile() {
		switch (pieceKind) {
		case 1:
			if (tempText.charAt (1) > 'j' && tempText.charAt (1) < 'm') {
				tempText = null;
				return;
			}
			tempText = tempText.substring (0, 2) + ((char) (tempText.charAt (2) + 3));
			break;
		case 3:
			tempText = tempText.substring (0, 2) + ((char) (tempText.charAt (2) + 1));
			break;
		case 5:
			tempText = tempText.substring (0, 2) + ((char) (tempText.charAt (2) + 2));
			break;
		case 9:
			tempText += "q";
			break;
		case 10:
			tempText = tempText.substring (0, 2) + ((char) (tempText.charAt (2) + 3)) + "q";
			break;
		default:
			break;
		}
		if (drawMode == 2) {
			if (bonusX == 1) {
				tempText += "r";
			} else {
				tempText += "p";
			}
		} else {
			// Kinds 8 and above get no bonus or facing suffix outside mode 2.
			if (pieceKind < 8) {
				switch (bonusX) {
				case 0:
					if (facing == -1) {
						if (blocked2 == 1) {
							tempText += "a";
						} else {
							tempText += "0";
						}
					} else {
						tempText += (char) (facing + 50);
					}
					break;
				case 1:
					tempText += (char) (2 - bonusY / 3 + 97);
					break;
				case 2:
					tempText += (char) (2 - bonusY / 3 + 109);
					break;
				case 3:
					tempText += (char) (2 - bonusY / 3 + 103);
					break;
				case 4:
					tempText += (char) (2 - bonusY / 3 + 106);
					break;
				default:
					break;
				}
			}
		}
	}
	private void applyMoveCommand() { System.out.println( "TEST: AAA" );
		try {
		pieceIndex = cellSlots [4][activeCell];
		// Move code 9 puts the piece straight onto its target cell: the drawn position equals the
		// target and the speed is doubled. Other codes run the stepping below.
		if (lastSoundIndex == 9) {
			mapCells [pieceIndex][4] = columnX [currentCell % 7];
			mapCells [pieceIndex][5] = rowY [currentCell / 7];
			mapCells [pieceIndex][2] = mapCells [pieceIndex][4];
			mapCells [pieceIndex][3] = mapCells [pieceIndex][5];
			mapCells [pieceIndex][6] = frameDelay / 2;
			mapCells [pieceIndex][7] = 9;
			mapCells [pieceIndex][9] = moveSpeed * 2;
			mapCells [pieceIndex][10] = 0;
			lastSoundIndex = 0;
		} else {
			if (dragCell >= 0) {
				if (cellData [4][dragCell][0] != null &&
						cellData [4][dragCell][0].charAt (0) == 'a') {
					// Only a cell whose slot 0 starts with 'a' records the move direction in
					// cardValue.
					cardValue [4][dragCell] = lastSoundIndex;
				}
				// step one cell on the 7x7 board, staying inside its edges
				switch (lastSoundIndex) {
				case 1:
					// Codes 1, 3, 5 and 7 move down, right, left and up. Cells 42 to 48 are the
					// bottom row, so moving down from them is refused, and likewise for the other
					// edges.
					if (dragCell < 42) {
						dragCell += 7;
					}
					break;
				case 3:
					if (dragCell % 7 < 6) {
						dragCell ++;
					}
					break;
				case 5:
					if (dragCell % 7 > 0) {
						dragCell --;
					}
					break;
				case 7:
					if (dragCell > 6) {
						dragCell -= 7;
					}
					break;
				default:
					break;
				}
				currentCell = dragCell;
			}
			mapCells [pieceIndex][4] = columnX [currentCell % 7];
			mapCells [pieceIndex][5] = rowY [currentCell / 7];
			// When the target cell is occupied and is not the start cell, the target point is
			// nudged half an offset, so the piece stops short of the occupant.
			if (currentCell != activeCell &&
					cellData [4][currentCell][0] != null) {
				switch (lastSoundIndex) {
				case 1:
					mapCells [pieceIndex][5] += boardOffsetY / 2;
					mapCells [pieceIndex][4] += boardOffsetX / 2;
					break;
				case 3:
					mapCells [pieceIndex][4] += boardOffsetX / 2;
					break;
				case 5:
					mapCells [pieceIndex][4] -= boardOffsetX / 2;
					break;
				case 7:
					mapCells [pieceIndex][5] -= boardOffsetY / 2;
					mapCells [pieceIndex][4] -= boardOffsetX / 2;
					break;
				default:
					break;
				}
			}
			if (lastSoundIndex == 3) {
				// The drawn position (fields 2 and 3) starts two board offsets away from the
				// target (fields 4 and 5) along the move axis. Field 6 holds the remaining frames.
				mapCells [pieceIndex][2] = mapCells [pieceIndex][4] + boardOffsetX * 2;
			} else if (lastSoundIndex == 5) {
				mapCells [pieceIndex][2] = mapCells [pieceIndex][4] - boardOffsetX * 2;
			} else {
				mapCells [pieceIndex][2] = mapCells [pieceIndex][4];
			}
			if (lastSoundIndex == 1) {
				mapCells [pieceIndex][3] = mapCells [pieceIndex][5] + boardOffsetY * 2;
			} else if (lastSoundIndex == 7) {
				mapCells [pieceIndex][3] = mapCells [pieceIndex][5] - boardOffsetY * 2;
			} else {
				mapCells [pieceIndex][3] = mapCells [pieceIndex][5];
			}
			mapCells [pieceIndex][6] = frameDelay / 2;
			mapCells [pieceIndex][7] = lastSoundIndex;
			mapCells [pieceIndex][10] = 0;
			lastSoundIndex = 0;
		}
		} catch (Exception ex) {
			// Any failure inside the move, for example a cell index of -1, is only logged. The
			// substring(10) call assumes the exception text is at least 10 characters long.
			appendLog ("#SSA-" + ex.toString ().substring (10));
		}
	}
	private void rotateTowardTarget() {
		if (currentCmd.equals (expectedCmd)) {
			deltaX = roomId - baseY;
			deltaY = roomSeat - cellSize;
			// focusIndex is the Manhattan distance / 5, capped at 4. With deltas 12 and -9 that is
			// 21 / 5 = 4. A distance of 0 gives -1 and no rotation.
			focusIndex = Math.abs (deltaX) + Math.abs (deltaY);
			if (focusIndex == 0) {
				focusIndex = -1;
			} else {
				focusIndex /= 5;
				if (focusIndex > 4) {
					focusIndex = 4;
				}
				angle = 0;
				if (deltaX == 0) {
					if (deltaY > 0) {
						angle = 90;
					} else if (deltaY < 0) {
						angle = 270;
					}
				} else if (deltaX > 0) {
					if (deltaY < 0) {
						// atan yields -90 to 90 degrees, so the quadrant is fixed by hand. With dx
						// 3 and dy -3 it is -45 + 360 = 315. With dx -3 and dy 3 it is -45 + 180 =
						// 135.
						angle = (int) (Math.atan ((double) deltaY / (double) deltaX) * 180 / Math.PI) + 360;
					} else {
						angle = (int) (Math.atan ((double) deltaY / (double) deltaX) * 180 / Math.PI);
					}
				} else {
					angle = (int) (Math.atan ((double) deltaY / (double) deltaX) * 180 / Math.PI) + 180;
				}
				Matrix matrix = new Matrix ();
				matrix.postRotate (angle);
				overlayBitmap = Bitmap.createBitmap (
						baseBitmap, 0, 0, baseBitmap.getWidth (), baseBitmap.getHeight (), matrix, true);
				// distance scaled by 100
				angle = (int) Math.sqrt ((deltaX * deltaX + deltaY * deltaY) * 10000);
				stepX = deltaX * focusIndex * 200 / angle;
				stepY = deltaY * focusIndex * 200 / angle;
			}
		} else {
			focusIndex = -2;
		}
	}
	private void resetSelection() {
		cachedText = null;
		expectedCmd = "";
		cmdArg = "";
		currentTitle = null;
		roomId = 0;
		roomSeat = 0;
		focusIndex = -2;
		currentMenuId = -1;
		playSound (finishSound);
	}
	private void parseLine () {
		scanIndex = 0;
		// skip to the first upper-case letter
		while (scanIndex < lineLength && (dataBuffer [scanIndex] < 65 || dataBuffer [scanIndex] > 90)) {
			scanIndex ++;
		}
		if (scanIndex < lineLength) {
			lineText = new String (dataBuffer, scanIndex, lineLength - scanIndex);
			if (screenState == 2) {
				// Once logged in, lines go into a ring of bufferSize entries. outputCount keeps
				// counting, and the modulo wraps the slot, so entry 512 overwrites entry 0.
				messageBuffer [outputCount % bufferSize] = lineText;
				outputCount ++;
			} else {
				// login succeeded
				if (lineText.startsWith ("LS")) {
					// Everything below resets the session state before screenState becomes 2, so
					// the first line after login is already buffered as a message.
					statusText = "\u767b\u5f55\u6210\u529f\uff01";
					chatHead [1] = 0;
					deltaX = 0;
					while (deltaX < historySize) {
						chatHistory [1][deltaX] = "";
						deltaX ++;
					}
					deltaX = 0;
					while (deltaX < 10) {
						battleSlots [deltaX][0] = -1;
						slotTexts [7][deltaX] = null;
						slotTexts [8][deltaX] = null;
						slotTexts [9][deltaX] = null;
						deltaX ++;
					}
					slotTexts [7][10] = null;
					slotTexts [8][10] = null;
					slotTexts [9][10] = null;
					moveLock = 0;
					entityCount = 0;
					lastSendTime = 0;
					busyTicks = 0;
					battleMode = 0;
					chatChannel = 5;
					chatNames [0] = "";
					chatNames [1] = "";
					animDeadline = 0;
					inputText = "";
					lastSoundIndex = 0;
					targetSlot = 24;
					pushedCell = -1;
					dragCell = -1;
					cancelFlag = false;
					confirmFlag = false;
					chatMuted = false;
					battleOver = false;
					resetSelection ();
					chatLine = "";
					logCount = 0;
					sessionStart = System.currentTimeMillis () / 1000L;
					lastActivity = System.currentTimeMillis () / 1000L;
					loggedIn = true;
					screenState = 2;
					activity.onLoginSuccess ();
					return;
				}
				// login failed
				if (lineText.startsWith ("LF")) {
					statusText = lineText.substring (2);
					if (statusText.indexOf ("\u5bc6\u7801\u9519") != -1) {
						loginError = statusText;
						activity.showPasswordError ();
					} else {
						activity.showLoginFailed ();
					}
					// Any line starting with LF ends the connection, whatever its text.
					disconnect ();
				}
			}
		}
	}
	private static boolean isPlainFileName (String name) {
		return name.indexOf ('/') == -1 && name.indexOf ('\\') == -1 &&
				name.indexOf ('\0') == -1 && !name.equals (".") && !name.equals ("..");
	}
	private void disconnect () {
		if (connection != null) {
			// Both flags are cleared before the reference is dropped, so the socket thread can see
			// it should stop.
			connection.running = false;
			connection.active = false;
			connection = null;
		}
		// Music is paused only when leaving the logged-in screen, and currentMusic is cleared so
		// it will be reloaded later.
		if (screenState == 2 && musicEnabled) {
			if (mediaPlayer.isPlaying ()) {
				mediaPlayer.pause ();
			}
			if (currentMusic != null) {
				musicPlaying = false;
				currentMusic = null;
			}
		}
		loggedIn = false;
		clickedId = -1;
		if (replyReady) {
			activity.hideInput ();
			replyReady = false;
		}
		screenState = 0;
	}
	private boolean moveUp () {
		boolean r = false;
		// The top row (cells 0 to 6) moves onto the neighbouring board. Adding 42 gives the same
		// column on its bottom row.
		if (currentCell < 7) {
			if (heroSlots == 4 && busyTicks <= 0 && moveLock != 1) {
				if (pushedCell >= 0) {
					toastText = "\u4e0d\u8981\u8fdc\u79bb\u4f60\u63a8\u7684\u4e1c\u897f\uff0c\u6309\u901f\u79fb\u63a8\u7740\u8d70";
					animDeadline = frameCounter + frameDelay * 2;
				} else {
					targetSlot = currentCell + 42;
					if (cellData [1][targetSlot][0] == null) {
						send ("2\n");
					} else {
						if (!autoMove) {
							// When autoMove is off, the send goes out, the slot is adjusted and
							// the method returns false without moving.
							send ("2 1" + targetSlot + "\n");
							if (currentCell == 0) {
								targetSlot ++;
								return r;
							}
							targetSlot --;
							return r;
						}
						send ("2\n");
						if (currentCell == 0) {
							targetSlot ++;
						} else {
							targetSlot --;
						}
					}
					// The move runs now only when both queue entries are empty. Otherwise it is
					// left pending in pendingMove.
					if (actionQueue [4][0] == null && actionQueue [1][3] == null) {
						heroSlots = 1;
						r = tryMove (targetSlot, 1);
					} else {
						pendingMove = 1;
					}
				}
			}
		} else {
			r = tryMove (currentCell - 7, 1);
		}
		return r;
	}

	public final void recalcScroll() {
		computeLayout ();
		boardBottom = viewHeight - lineSpacing2 * 3;
	}

	/**
	 * Splits incoming bytes into lines and parses each complete line.
	 * @param length
	 * @param data
	 */
	public final void onData(int length, byte[] data) {
		for (dataIndex = 0; dataIndex < length; dataIndex ++) {
			// CR and LF both end a line. A CRLF pair or blank lines produce no empty parse,
			// because lineLength is 0 by then.
			if (data [dataIndex] == 13 || data [dataIndex] == 10) {
				if (lineLength > 0) {
					parseLine ();
					lineLength = 0;
				}
				continue;
			}
			// A line longer than dataBufferSize is parsed in chunks of that size. lineLength
			// persists, so a line split across calls is joined.
			if (lineLength == dataBufferSize) {
				parseLine ();
				lineLength = 0;
			}
			dataBuffer [lineLength] = data [dataIndex];
			lineLength ++;
		}
	}

	/**
	 * @param text
	 */
	public final void appendMessage(String text) {
		// Empty text with no buffered command sends "n". Empty text with a buffered command only
		// clears busyTicks and drops that buffer.
		if (text.length () == 0) {
			if (commandBuffer == null) {
				command = "n\n";
			} else {
				busyTicks = 0;
			}
		} else {
			if (commandBuffer != null) {
				command = commandBuffer;
			} else {
				command = "";
			}
			command += "\n<U>" + text + "\n";
			busyTicks = 1;
		}
		commandBuffer = null;
		replyReady = false;
	}

	/**
	 * @param arg
	 * @param cmd
	 */
	public final void reportError(String arg, String cmd) {
		if (arg.length () == 4) {
			appendLog ("#I" + arg + cmd);
		} else {
			if (arg.charAt (0) == 'm') {
				appendLog ("#Xm0-" + arg);
			} else {
				appendLog ("#R0-" + arg);
			}
		}
	}

	/**
	 * @param file
	 * @param data
	 * @param size
	 */
	public final void onImage(String file, byte[] data, int size) {
		Bitmap bitmap;
		// Four-character names are decoded as images. Names starting 'i' to 'q' are also listed in
		// cacheKeys. Names starting '0' are cached but not written to disk.
		if (file.length () == 4) {
			try {
				bitmap = BitmapFactory.decodeByteArray (data, 0, size);
				if (bitmap == null) {
					appendLog ("#IDCF-" + file);
				} else {
					if (file.charAt (0) >= 'i' && file.charAt (0) <= 'q') {
						cacheKeys += file + ",";
					}
					bitmapCache.put (file, bitmap);
					// Only names without path separators, NUL or dot directories are written.
					if (file.charAt (0) != '0' && isPlainFileName (file)) {
						activity.writeFile (file, data);
					}
				}
			} catch (Exception ignored) {}
		} else {
			// A music file that matches the pending track starts it as soon as it arrives, unless
			// something is already playing.
			if (file.indexOf (".mp3") != -1 && isPlainFileName (file)) {
				activity.writeFile (file, data);
				if (file.equals (pendingMusic)) {
					if (!musicPlaying) {
						loadMusicFile ();
					}
				}
			}
		}
	}
}
