package ace.game;
import android.media.MediaPlayer;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.util.Timer;

/**
 * View holding the board, menus and chat state for one session; every command to the server goes
 * through queueCommand, and its handlers assume touch input and timer ticks come in on one thread.
 */
public final class GameView extends View {
	int layoutLeft;
	int layoutTop;
	int layoutRight;
	int layoutBottom;
	int offsetX;
	int offsetY;
	int anchorY;
	int bodyTextSize;
	int lineIndex;
	int boardOffsetX;
	String commandBuffer;
	String playerName;
	int cursorCol;
	int cursorRow;
	String selectedText;
	File dataFile;
	int textHeight;
	Timer timer = new Timer();
	Runtime runtime = Runtime.getRuntime();
	int lastActionCode = 0;
	int viewWidth = 0;
	int viewHeight = 0;
	int boardBottom = 0;
	int dragOffsetX = 0;
	int dragOffsetY = 0;
	int previousState = -2;
	int targetIndex = -1;
	int lineSpacing = 20;
	int frameDelay = 1000 / tickPeriod;
	int tickBase = 0;
	int animDeadline = 0;
	int screenState = 0;
	int uiMode = 0;
	int fightMode = 0;
	int busyTicks = 0;
	int buttonSize = 60;
	int currentCell = -1;
	int hintCol = -1;
	int defaultFontSize = 24;
	int blockedFlag = 0;
	int currentDir = 0;
	int freezeTicks = 0;
	int fightTicks = 0;
	int animStep = 0;
	int anchorX = 0;
	int boardType = 0;
	int actionStep = 0;
	int actionType = -1;
	int pendingSlot = -1;
	int historySize = 32;
	int slotCount = 7;
	int chatChannel = 0;
	int clickedId = -1;
	int hp = 0;
	int paramTwo = 0;
	int paramThree = 0;
	int maxStamina = 1;
	int armStrength = 0;
	int legStrength = 0;
	int gaugeSweepA = 0;
	int gaugeSweepB = 0;
	int field = 1;
	int exp = 0;
	int idleTime = 0;
	int nextMealTime = 0;
	int heroSlots = 4;
	int highlightLine = -1;
	int downY = -1;
	int[] chatHead = new int[slotCount];
	int[] counterValues = new int[11];
	long idleStartMs;
	String chatLine;
	String inputText;
	String titleText;
	String clockText;
	String hostAddress;
	String toastText;
	String musicName;
	String pendingMusic;
	String[] chatLines;
	String[] commandCodes;
	String[] menuLabels;
	String[] confirmLabels;
	String[] menuGroups;
	String[] menuErrors;
	String[][] cellSlots;
	String[][] chatHistory;
	String[][] buttonTexts;
	String[][][] cellData;
	boolean compactLayout;
	boolean replyReady;
	boolean soundEnabled;
	boolean musicOn;
	boolean flagP;
	boolean musicPlaying;
	boolean dragging;
	boolean askedFlag;
	boolean[] cellFlags;
	private MediaPlayer mediaPlayer;
	Ace activity;
	Controller controller;
	InputStream inputStream;
	int openSound;
	int lineTotal;
	int boardOffsetX2;

	// Cells form a 7x7 grid; a step past its edge is sent to the server.
	private boolean moveDown() {
		// Cells 42..48 form the bottom row, so going further down leaves the board; the column
		// there (0..6) is reused as the entry cell in the top row of the next board.
		if (currentCell > 41) {
			// Leaving the board is allowed only when heroSlots is 4, nothing is busy and no menu
			// is open (screenState 1); otherwise the step is ignored and false is returned.
			if (heroSlots == 4 && busyTicks <= 0 && screenState != 1) {
				if (hintCol >= 0) {
					toastText = "不要远离你推的东西，按速移推着走";
					animDeadline = tickBase + frameDelay * 2;
				} else {
					// defaultFontSize serves here as a cell index, not a font size; bottom cell 45
					// becomes column 3.
					defaultFontSize = currentCell - 42;
					if (cellData[7][defaultFontSize][0] == null) {
						queueCommand("8\n");
					} else {
						// With askedFlag set, an object on the entry cell is stepped around: the
						// corner cell 48 shifts one cell left, the others one cell right.
						if (askedFlag) {
							queueCommand("8\n");
							if (currentCell == 48)
								defaultFontSize--;
							else
								defaultFontSize++;
						} else {
							// Without askedFlag the column goes along with the command and the
							// walk stops here, so no local move is made.
							queueCommand("8 1" + defaultFontSize + "\n");
							if (currentCell == 48)
								defaultFontSize--;
							else
								defaultFontSize++;
							return false;
						}
					}
					// The local walk starts only when both checked slots are empty; otherwise
					// blockedFlag records the direction (7) that was refused.
					if (cellSlots[4][3] == null && cellSlots[7][0] == null) {
						heroSlots = 7;
						return walkTo(defaultFontSize, 7);
					} else
						blockedFlag = 7;
				}
			}
			return false;
		}
		// Inside the board a downward step is +7, for example cell 10 to 17.
		return walkTo(currentCell + 7, 7);
	}

	private boolean moveLeft() {
		// A column of 0 is the left edge; currentCell + 6 is the same row's rightmost cell on the
		// next board, for example 14 to 20.
		if (currentCell % 7 == 0) {
			if (heroSlots == 4 && busyTicks <= 0 && screenState != 1) {
				if (hintCol >= 0) {
					toastText = "不要远离你推的东西，按速移推着走";
					animDeadline = tickBase + frameDelay * 2;
				} else {
					defaultFontSize = currentCell + 6;
					if (cellData[3][defaultFontSize][0] == null) {
						queueCommand("4\n");
					} else {
						if (askedFlag) {
							queueCommand("4\n");
							// Cell 0 has no row above, so the detour shifts down by 7 instead of
							// up.
							if (currentCell == 0)
								defaultFontSize += 7;
							else
								defaultFontSize -= 7;
						} else {
							queueCommand("4 1" + defaultFontSize + "\n");
							if (currentCell == 0)
								defaultFontSize += 7;
							else
								defaultFontSize -= 7;
							return false;
						}
					}
					if (cellSlots[4][1] == null && cellSlots[3][2] == null) {
						heroSlots = 3;
						return walkTo(defaultFontSize, 3);
					} else
						blockedFlag = 3;
				}
			}
			return false;

		}
		return walkTo(currentCell - 1, 3);
	}

	/**
	 * Mirrors moveLeft: column 6 leaves to the right and enters at currentCell - 6, for example 13
	 * to 7.
	 */
	private boolean moveRight() {
		if (currentCell % 7 == 6) {
			if (heroSlots == 4 && busyTicks <= 0 && screenState != 1) {
				if (hintCol >= 0) {
					toastText = "不要远离你推的东西，按速移推着走";
					animDeadline = tickBase + frameDelay * 2;
				} else {
					defaultFontSize = currentCell - 6;
					if (cellData[5][defaultFontSize][0] == null) {
						queueCommand("6\n");
					} else {
						if (askedFlag) {
							queueCommand("6\n");
							// Cell 48 has no row below, so the detour shifts up by 7 instead of
							// down.
							if (currentCell == 48)
								defaultFontSize -= 7;
							else
								defaultFontSize += 7;
						} else {
							queueCommand("6 1" + defaultFontSize + "\n");
							if (currentCell == 48)
								defaultFontSize -= 7;
							else
								defaultFontSize += 7;
							return false;
						}
					}
					if (cellSlots[4][2] == null && cellSlots[5][1] == null) {
						heroSlots = 5;
						return walkTo(defaultFontSize, 5);
					} else
						blockedFlag = 5;
				}
			}
			return false;
		}
		return walkTo(currentCell + 1, 5);
	}

	private void updateStatusText() {
		actionType = 11;
		setupScene();
		// The digestion countdown casts currentTimeMillis to int, so nextMealTime must be kept on
		// that same truncated clock for the difference to be meaningful; the result is whole
		// minutes.
		clockText = "等级 " + idleTime + ", 经验 " + exp + "; 气血 " + hp + ", 体力 " + paramThree + "/" + maxStamina + "; 手臂 " + armStrength + ", 腿部 " + legStrength + "; 精神 " + paramTwo + ", 水分 " + gaugeSweepA + "; 真气 "
				+ gaugeSweepB + ", 丹田 " + field + "; 下次消化" + ((nextMealTime - (int) System.currentTimeMillis()) / 1000 / 60) + "分钟后";
	}

	/**
	 * Fills the menu for actionType; that value must index menuGroups, menuErrors and buttonTexts,
	 * and buttonTexts rows need at least 11 entries.
	 */
	private void setupScene() {
		switch (actionType) {
		case 10:
			if (viewWidth > viewHeight)
				anchorY = viewHeight - buttonSize / 2;
			else
				anchorY = boardBottom - buttonSize / 2;
			anchorX = viewWidth - buttonSize / 2;
			break;
		case 11:
			anchorX = buttonSize / 2;
			anchorY = buttonSize / 2;
			break;
		}
		// animStep is set only when the menu is not already open, so moving between menus does not
		// replay the opening animation.
		if (screenState != 1)
			animStep = 5;
		titleText = menuGroups[actionType];
		clockText = menuErrors[actionType];
		hostAddress = null;
		boardType = 0;
		// chatLines must hold at least 10 entries, and menuLabels, confirmLabels and counterValues
		// at least 11.
		for (int i = 0; i < 10; i++)
			chatLines[i] = null;
		for (int i = 0; i < 11; i++) {
			menuLabels[i] = buttonTexts[actionType][i];
			confirmLabels[i] = null;
			counterValues[i] = 0;
		}
		skipEmptyItems();
		compactLayout = false;
		screenState = 1;
		playSound(openSound);
	}

	private void skipEmptyItems() {
		// menuLabels[actionStep] is read before the bound is tested, so when all 11 labels are
		// null the loop reads index 11.
		while (menuLabels[actionStep] == null && actionStep < 11)
			actionStep++;
	}

	private void onMenuSelect() {
		// Codes 1200 and up mark menu picks; onTextSelect uses 1300 and up.
		lastActionCode = clickedId + 1200;
		// Item 11 closes the menu; with no active action (actionType -1) it also sends "n" unless
		// the view is busy.
		if (clickedId == 11) {
			if (actionType == -1) {
				if (busyTicks > 0)
					return;
				queueCommand("n\n");
			}
			screenState = 0;
			return;
		}
		if (menuLabels[clickedId] == null)
			return;
		actionStep = clickedId;
		switch (actionType) {
		case 1:
			switch (clickedId) {
			case 6:
				disconnect();
				inputText = "";
				activity.postMessageOne();
				break;
			case 9:
				queueCommand("z\n");
				break;
			}
			break;
		case 2:
			// Entries in commandCodes are sent without an added newline, so each must end with its
			// own.
			queueCommand("3 " + commandCodes[clickedId]);
			break;
		case 3:
			queueCommand("0 " + commandCodes[clickedId]);
			break;
		case 4:
			queueCommand("d " + pendingSlot + " " + commandCodes[clickedId]);
			break;
		case 5:
			queueCommand("7 " + commandCodes[clickedId]);
			break;
		case 6:
			switch (clickedId) {
			case 0:
			case 1:
			case 2:
			case 3:
				actionType = clickedId;
				setupScene();
				break;
			case 6:
				actionType = 5;
				setupScene();
				break;
			case 8:
				screenState = 3;
				offsetX = 0;
				offsetY = 0;
				break;
			}
			break;
		case 7:
			queueCommand("f 1" + clickedId + "\n");
			break;
		case 8:
			queueCommand("g " + commandCodes[clickedId]);
			break;
		case 9:
			queueCommand("f 2" + clickedId + "\n");
			break;
		case 10:
			switch (clickedId) {
			case 1:
				actionType = 1;
				setupScene();
				break;
			case 2:
				// Cycles vibration through 1, 2, 3, 0, 1; any other value starts at 1. The label
				// is written back to buttonTexts so it survives the menu being rebuilt.
				switch (fightMode) {
				case 1:
					fightMode = 2;
					activity.extraThree = 2;
					menuLabels[2] = "私聊震动";
					buttonTexts[10][2] = menuLabels[2];
					break;
				case 2:
					fightMode = 3;
					activity.extraThree = 3;
					menuLabels[2] = "不震动";
					buttonTexts[10][2] = menuLabels[2];
					break;
				case 3:
					fightMode = 0;
					activity.extraThree = 0;
					menuLabels[2] = "全部震动";
					buttonTexts[10][2] = menuLabels[2];
					break;
				default:
					fightMode = 1;
					activity.extraThree = 1;
					menuLabels[2] = "战斗震动";
					buttonTexts[10][2] = menuLabels[2];
					break;
				}
				activity.saveSettings();
				break;
			case 3:
				if (soundEnabled) {
					soundEnabled = false;
					activity.optionFirst = false;
					toastText = "关闭音效";
					menuLabels[3] = "音效 X";
					buttonTexts[10][3] = menuLabels[3];
				} else {
					soundEnabled = true;
					activity.optionFirst = true;
					toastText = "打开音效";
					menuLabels[3] = "音效";
					buttonTexts[10][3] = menuLabels[3];
				}
				activity.saveSettings();
				animDeadline = tickBase + frameDelay * 2;
				break;
			case 4:
				if (musicOn) {
					musicOn = false;
					activity.optionSecond = false;
					clockText = toastText = "音乐已关闭";
					menuLabels[4] = "音乐 X";
					buttonTexts[10][4] = menuLabels[4];
					if (mediaPlayer.isPlaying())
						mediaPlayer.pause();
				} else {
					musicOn = true;
					activity.optionSecond = true;
					clockText = toastText = "音乐已打开";
					menuLabels[4] = "音乐";
					buttonTexts[10][4] = menuLabels[4];
					// A paused track is resumed; otherwise the stored track name is queued when
					// nothing is pending and playback starts.
					if (musicPlaying)
						mediaPlayer.start();
					else {
						if (pendingMusic == null) {
							pendingMusic = musicName;
							flagP = true;
						}
						playMusic();
					}
				}
				activity.saveSettings();
				animDeadline = tickBase + frameDelay * 2;
				break;
			case 6:
				if (askedFlag) {
					askedFlag = false;
					activity.optionFourth = false;
					clockText = "人物走动时碰到物品进入交互操作";
					menuLabels[6] = "避碰 X";
					buttonTexts[10][6] = menuLabels[6];
				} else {
					askedFlag = true;
					activity.optionFourth = true;
					clockText = "人物走动时碰到物品绕过，不进入交互操作";
					menuLabels[6] = "避碰";
					buttonTexts[10][6] = menuLabels[6];
				}
				activity.saveSettings();
				break;
			case 7:
				// Font size grows one step per tap until bodyTextSize reaches boardOffsetX2, then
				// wraps to the default.
				if (bodyTextSize < boardOffsetX2) {
					activity.extraOne++;
					menuLabels[7] = "字体+" + activity.extraOne;
				} else {
					activity.extraOne = 0;
					menuLabels[7] = "字体";
				}
				updateTextMetrics();
				buttonTexts[10][7] = menuLabels[7];
				activity.saveSettings();
				break;
			case 8:
				switch (activity.orientation) {
				case 1:
					activity.setOrientationMode(2);
					menuLabels[8] = "屏向 横";
					buttonTexts[10][8] = menuLabels[8];
					break;
				case 2:
					activity.setOrientationMode(0);
					menuLabels[8] = "屏向 无";
					buttonTexts[10][8] = menuLabels[8];
					break;
				default:
					activity.setOrientationMode(1);
					menuLabels[8] = "屏向 纵";
					buttonTexts[10][8] = menuLabels[8];
					break;
				}
				break;
			case 9:
				switch (uiMode) {
				case 1:
					uiMode = 0;
					activity.extraTwo = 0;
					menuLabels[9] = "界面完整";
					clockText = "显示所有的常用按钮";
					buttonTexts[10][9] = menuLabels[9];
					break;
				default:
					uiMode = 1;
					activity.extraTwo = 1;
					menuLabels[9] = "界面精简";
					clockText = "隐藏大部分按钮，请通过手势操作来使用它们。按顶部主按钮后向不同方向划动对应不同的按钮功能";
					buttonTexts[10][9] = menuLabels[9];
					break;
				}
				activity.saveSettings();
				break;
			}
			break;
		case 11:
			switch (clickedId) {
			case 0:
				queueCommand("0 1\n");
				break;
			case 1:
				queueCommand("0 2\n");
				break;
			case 2:
				queueCommand("0 3\n");
				break;
			case 3:
				queueCommand("0 5\n");
				break;
			case 4:
				queueCommand("0 6\n");
				break;
			case 5:
				queueCommand("0 8\n");
				break;
			case 6:
				queueCommand("0 4\n");
				break;
			case 7:
				// Opens the settings menu with item 4 preselected.
				actionType = 10;
				actionStep = 4;
				setupScene();
				break;
			case 8:
				queueCommand("0 9\n");
				break;
			case 9:
				queueCommand("0 y\n");
				break;
			}
			break;
		case 12:
			switch (clickedId) {
			case 2:
				queueCommand("h 1 " + playerName + "\n");
				break;
			case 5:
				// A private message is not sent at once: the prefix waits in commandBuffer until
				// the reply text is ready.
				commandBuffer = "h 0 " + playerName + "\n";
				chatLine = "私聊 => " + playerName;
				replyReady = true;
				activity.postMessageTwo();
				break;
			case 8:
				queueCommand("h 2 " + playerName + "\n");
				break;
			}
			break;
		default:
			queueCommand(commandCodes[clickedId]);
			break;
		}
	}

	private void onTextSelect() {
		lastActionCode = clickedId + 1300;
		switch (clickedId) {
		case 0:
			selectedText = chatHistory[chatChannel][lineIndex];
			// A link is copied up to the next space; when there is no link, a name in the last
			// "(...)" pair opens the player menu.
			cursorCol = selectedText.indexOf("http://");
			if (cursorCol == -1)
				cursorCol = selectedText.indexOf("www.");
			if (cursorCol == -1) {
				// No link: a player name in parentheses opens the player menu
				cursorCol = selectedText.lastIndexOf("(");
				if (cursorCol != -1) {
					cursorRow = selectedText.lastIndexOf(")");
					if (cursorRow != -1 && cursorRow > cursorCol) {
						playerName = selectedText.substring(cursorCol + 1, cursorRow);
						activity.clipboard.setText(playerName);
						actionType = 12;
						setupScene();
						titleText = "玩家 " + playerName;
					}
				}
			} else {
				cursorRow = selectedText.indexOf(' ', cursorCol);
				if (cursorRow == -1)
					selectedText = selectedText.substring(cursorCol);
				else
					selectedText = selectedText.substring(cursorCol, cursorRow);
				activity.clipboard.setText(selectedText);
				animDeadline = tickBase + frameDelay * 2;
				toastText = "已复制 " + selectedText;
			}

			break;
		case 1:
		case 14:
			cursorCol = lineIndex;
			// Moves back through the ring of historySize lines, skipping empty ones; it stops
			// after a full circle, so a channel with no text ends where it began. Every history
			// entry must be non-null.
			do {
				if (lineIndex == 0)
					lineIndex = historySize - 1;
				else
					lineIndex--;
			} while (chatHistory[chatChannel][lineIndex].length() == 0 && lineIndex != cursorCol);
			break;
		case 2:
			cursorCol = lineIndex;
			// Moves back three lines, again skipping empty ones; an index at or below 0 wraps to
			// the last line.
			lineIndex -= 2;
			do {
				if (lineIndex <= 0)
					lineIndex = historySize - 1;
				else
					lineIndex--;
			} while (chatHistory[chatChannel][lineIndex].length() == 0 && lineIndex != cursorCol);
			break;
		case 3:
		case 16:
			chatChannel--;
			if (chatChannel < 0)
				chatChannel = slotCount - 1;
			// Switching channel clears its unread flag and jumps to its newest line.
			cellFlags[chatChannel] = false;
			lineIndex = chatHead[chatChannel];
			break;
		case 4:
		case 9:
		case 12:
			sendReply(lineIndex);
			break;
		case 5:
		case 17:
			chatChannel++;
			if (chatChannel == slotCount)
				chatChannel = 0;
			cellFlags[chatChannel] = false;
		// Cases 5 and 17 fall through so the new channel also jumps to its head.
		case 8:
			lineIndex = chatHead[chatChannel];
			break;
		case 7:
		case 15:
			cursorCol = lineIndex;
			do {
				if (lineIndex == historySize - 1)
					lineIndex = 0;
				else
					lineIndex++;
			} while (chatHistory[chatChannel][lineIndex].length() == 0 && lineIndex != cursorCol);
			break;

		default:
			screenState = 0;
			break;
		}
	}

	/**
	 * Clears touch, drag and hold state so a gesture in progress does not carry over; -1 means
	 * nothing is selected.
	 */
	private void resetState() {
		highlightLine = -1;
		downY = -1;
		clickedId = -1;
		currentDir = 0;
		fightTicks = 0;
		idleStartMs = 0;
		dragging = false;
		boardOffsetX = -1;
		dragOffsetX = 0;
		dragOffsetY = 0;
		freezeTicks = 0;
	}

}
