package ace.game;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.view.View;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;

public final class GameView extends View {
    int ackCount;
    int baseY;
    SocketThread connection;
    int chatReadPos;
    String cachedText;
    String currentTitle;
    String battleHint;
    Integer lastMatchId;
    char cellCode;
    String tempText;
    int deltaX;
    int angle;
    int drawX2;
    int drawY2;
    int drawY3;
    int colorIndex;
    int releaseCode;
    int frameTick;
    Timer timer = new Timer();
    int errorStep = 0;
    int viewHeight = 0;
    int centerX = 0;
    int centerY = 0;
    int barHeight = 40;
    int scrWidth = 0;
    int focusIndex = -2;
    int currentMenuId = -1;
    int moveSpeed = 35;
    int frameDelay = 1000 / tickPeriod;
    int currentTime = 0;
    int messageUntil = 0;
    int chatState = 0;
    int screenState = 0;
    int battleMode = 0;
    int fightMode = 0;
    int busyTicks = 0;
    int entityCount = 0;
    int cellLimit = 7;
    int cellFieldCount = 16;
    int lastCellSlot = cellFieldCount - 1;
    int activeCell = -1;
    int activeCell2 = -1;
    int capturedCount = -1;
    int currentCell = -1;
    int hintCol = -1;
    int homeCell = 24;
    int lastSoundIndex = 0;
    int blockedFlag = 0;
    int battleCell = -1;
    int nextPhase = 0;
    int markedCell = -1;
    int blinkTick = 0;
    int spriteCount = 0;
    int animStep = 0;
    int actionStep = 0;
    int menuCursor = 0;
    int actionType = -1;
    int pendingSlot = -1;
    int moveRate = 3;
    int chatHistorySize = 32;
    int chatChannelCount = 7;
    int chatChannel = 0;
    int chatTimer = 0;
    int selectedItem = -1;
    int cellCount = 2;
    int lastSendTime = 0;
    int paramZero = 0;
    int hp = 0;
    int paramTwo = 0;
    int paramThree = 0;
    int maxStamina = 1;
    int armStrength = 0;
    int legStrength = 0;
    int gaugeSweepA = 0;
    int gaugeSweepB = 0;
    int maxMana = 1;
    int exp = 0;
    int scoreRemainder = 0;
    int field = 0;
    int nextMealTime = 0;
    int roomId = 0;
    int roomSeat = 0;
    int heroSlots = 4;
    int pendingChat = -1;
    int[] columnX = new int[7];
    int[] rowY = new int[7];
    int[] chatHistoryIds = new int[chatHistorySize];
    int[] chatHead = new int[chatChannelCount];
    int[] counterValues = new int[11];
    int[] pieceScores = new int[15];
    int[] chatSeats = new int[2];
    int[] cellBlocked = new int[9];
    int[] cellStatus = new int[9];
    int[] buffTimes = new int[5];
    int[] bubbleTicks = new int[49];
    int[] cellStateB = new int[49];
    int[] bonusLeft = new int[49];
    int[] bonusTop = new int[49];
    int[] cellTimes = new int[49];
    int[][] cardState;
    int[][] blocked;
    int[][] cardValue;
    int[][] mapCells;
    int[][] battleSlots;
    long deadlineA;
    long deadlineB;
    String inquiryText;
    String errorText;
    String titleText;
    String menuText;
    String linkUrl;
    String bubbleText;
    String toastText;
    String mapName;
    String bagText;
    String expectedCmd;
    String cmdArg;
    String musicName;
    String bgmFile;
    String pendingMusic;
    String[] menuIcons;
    String[] menuLabels;
    String[] confirmLabels;
    String[] pieceIcons;
    String[] pieceNames;
    String[] menuTitles;
    String[] menuMessages;
    String[] chatNames;
    String[] buffTexts;
    String[] cellTexts;
    String[][] cellPics;
    String[][] cellSlots;
    String[][] altNamesA;
    String[][] altNamesB;
    String[][] cellExtra;
    String[][] chatHistory;
    String[][] buttonTexts;
    String[][][] cellData;
    boolean compactLayout;
    boolean flagB;
    boolean battleFlagA;
    boolean battleFlagB;
    boolean autoPlay;
    boolean replyReady;
    boolean flagH;
    boolean cellLocked;
    boolean chatMuted;
    boolean confirmFlag;
    boolean cancelFlag;
    boolean blinkEnabled;
    boolean flagO;
    boolean musicOn;
    boolean flagP;
    boolean musicPlaying;
    boolean battleOver;
    boolean active;
    boolean[] chatFlags;
    Hashtable cacheTable;
    Hashtable cellNameIndex;
    int currentSlotKind;
    boolean actionDone;
    Random uiRand;
    int counterA;
    int battleChoice;
    private MediaPlayer mediaPlayer;
    Ace activity;
    HeartbeatTask controller;
    AssetManager assets;
    int loopIndex;
    InputStream stream;
    int dodgeSound;
    int parrySound;
    int hitSound;
    int cutSound;
    int knockSound;
    int getItemSound;
    int levelUpSound;
    int messageSound;
    int openSound;
    int cellWidth;
    int cellHeight;
    int boardOffsetX;
    int boardOffsetY;

    // 解析并执行一条服务器指令
    private void handleCommand(String line) {
        // The loop body runs once per line. Only the "RP" branch rewrites the line and continues;
        // every other branch returns, directly or through the return at the bottom.
        while (true) {
            // colorIndex holds the full line length for the whole call. Every branch uses it to
            // check how many characters it may read.
            colorIndex = line.length();
            // An empty line is ignored. Every later branch can assume at least one character is
            // present.
            if (colorIndex <= 0) {
                return;
            }

            // **心跳返回
            if (line.startsWith("CB")) {
                // A heartbeat reply clears the busy counter. Nothing else changes.
                busyTicks = 0;
                return;
            }

            // **地图切换
            if (line.startsWith("AA")) {
                try {
                    // The character at position 2 is the slot kind and the one at 3 is the blocked
                    // value. A non-digit in either drops the whole line.
                    loopIndex = Integer.parseInt(line.substring(2, 3));
                    deltaX = Integer.parseInt(line.substring(3, 4));
                } catch (Exception e) {
                    return;
                }
                // cellBlocked, cellStatus and cellPics have nine slot kinds, 0 to 8. Larger kinds
                // are ignored.
                if (loopIndex <= 8) {
                    currentSlotKind = loopIndex;
                    cellBlocked[currentSlotKind] = deltaX;
                    // Slot kind 4 is the current map. Switching it resets the player's view before
                    // any picture codes are read.
                    if (currentSlotKind == 4) {
                        chatState = 0;
                        active = true;
                        if (activeCell >= 0) {
                            // Keep the sprite index the player had on the old map. The "AZ" branch
                            // uses it to place the player relative to that sprite.
                            activeCell2 = cardState[4][activeCell];
                        }
                        // A line longer than four characters carries picture codes and means a
                        // full map load, so per-map selection and caches are cleared. A bare
                        // "AAkn" only resets the sound index.
                        if (colorIndex > 4) {
                            resetCell(4);
                            hintCol = -1;
                            cacheTable.clear();
                            markedCell = -1;
                            blinkTick = 0;
                            currentMenuId = -1;
                        } else {
                            lastSoundIndex = 0;
                        }
                        // Reset every slot except 4: indices 0 to 3 and 5 to 8.
                        loopIndex = 0;
                        while (loopIndex < 4) {
                            resetCell(loopIndex);
                            resetCell(loopIndex + 5);
                            loopIndex++;
                        }
                        cellNameIndex.clear();
                    }
                    if (colorIndex > 4) {
                        // Picture codes are 3 characters each, starting at position 4. deltaX is
                        // the end of the current code, so the first one is substring(4, 7). For
                        // example, a 13-character line yields three codes: 4-6, 7-9 and 10-12. At
                        // most cellLimit (7) codes are read.
                        loopIndex = 0;
                        deltaX = 7;
                        while (loopIndex < cellLimit && deltaX <= colorIndex) {
                            cellPics[currentSlotKind][loopIndex] = line.substring(deltaX - 3, deltaX);
                            loopIndex++;
                            deltaX += 3;
                        }
                        // The second character of the first picture code decides the slot's
                        // status. Below 'a' gives 1, 'x' or above gives -1, and anything in
                        // between leaves the previous status unchanged.
                        cellCode = cellPics[currentSlotKind][0].charAt(1);
                        if (cellCode < 'a') {
                            cellStatus[currentSlotKind] = 1;
                        } else if (cellCode >= 'x') {
                            cellStatus[currentSlotKind] = -1;
                        }
                    }
                }
                return;
            }

            // **地图坐标
            if (line.startsWith("AX")) {
                try {
                    // Everything after "AX" is the x coordinate. It is stored only and shown once
                    // the matching "AY" arrives.
                    loopIndex = Integer.parseInt(line.substring(2));
                } catch (Exception e) {
                    return;
                }
                ackCount = loopIndex;
                return;
            }
            if (line.startsWith("AY")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2));
                } catch (Exception e) {
                    return;
                }
                baseY = loopIndex;
                // The bubble text shows "x,y" from the last "AX" together with this "AY". This
                // relies on "AX" being received first.
                bubbleText = ackCount + "," + baseY;
                // expectedCmd is set to "" by "PQ2" and starts out unassigned, so this relies on
                // "PQ2" having arrived before any "AY".
                if (expectedCmd.length() > 0) {
                    rotateTowardTarget();
                }
                return;
            }
            if (line.startsWith("AU")) {
                // A "1" is appended to the map name, and the move rate returns to its default of 3
                // on every map name change.
                mapName = line.substring(2) + "1";
                moveRate = 3;
                return;
            }
            if (line.startsWith("AV")) {
                bagText = line.substring(2);
                return;
            }

            // **玩家操作
            if (line.startsWith("AF")) {
                // "AF" alone (length 2) snaps the player to the map edge. Longer forms carry an
                // operation digit and an optional cell.
                if (colorIndex != 2) {
                    try {
                        loopIndex = Integer.parseInt(line.substring(2, 3));
                        // Operation 4 only sets or clears the hint column. Other digits become the
                        // sound index and trigger a move.
                        if (loopIndex == 4) {
                            if (colorIndex > 3) {
                                // Cell numbers on the wire are two digits offset by 10, so "10" is
                                // cell 0 and "58" is cell 48 of the 7x7 board.
                                hintCol = Integer.parseInt(line.substring(3)) - 10;
                            } else {
                                hintCol = -1;
                            }
                        } else {
                            lastSoundIndex = loopIndex;
                            if (colorIndex > 3) {
                                // currentCell is set only for the duration of applyMoveCommand and
                                // is restored to -1 immediately afterwards.
                                currentCell = Integer.parseInt(line.substring(3)) - 10;
                            }
                            applyMoveCommand();
                            currentCell = -1;
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // heroSlots 1, 3, 5 and 7 snap capturedCount onto a board edge, and the sprite
                    // is placed at that cell. With capturedCount 23: case 1 gives 2 (row 0), case
                    // 3 gives 21 (column 0), case 5 gives 27 (column 6), and case 7 gives 44 (row
                    // 6).
                    switch (heroSlots) {
                        case 1: // 左
                            capturedCount %= 7;
                            mapCells[cardState[4][activeCell]][2] = columnX[capturedCount];
                            mapCells[cardState[4][activeCell]][3] = rowY[0];
                            break;
                        case 3: // 上
                            capturedCount = capturedCount / 7 * 7;
                            mapCells[cardState[4][activeCell]][2] = columnX[0];
                            mapCells[cardState[4][activeCell]][3] = rowY[capturedCount / 7];
                            break;
                        // Case 4 keeps capturedCount and places the sprite on that cell itself.
                        case 4:
                            mapCells[cardState[4][activeCell]][2] = columnX[capturedCount % 7];
                            mapCells[cardState[4][activeCell]][3] = rowY[capturedCount / 7];
                            break;
                        case 5: // 右
                            capturedCount = capturedCount / 7 * 7 + 6;
                            mapCells[cardState[4][activeCell]][2] = columnX[6];
                            mapCells[cardState[4][activeCell]][3] = rowY[capturedCount / 7];
                            break;
                        case 7: // 下
                            capturedCount = capturedCount % 7 + 42;
                            mapCells[cardState[4][activeCell]][2] = columnX[capturedCount % 7];
                            mapCells[cardState[4][activeCell]][3] = rowY[6];
                            break;
                        default:
                            break;
                    }
                    // The target is set equal to the position and the timer to 0, so the sprite
                    // stops where it was placed. heroSlots then returns to its neutral value of 4.
                    mapCells[cardState[4][activeCell]][4] = mapCells[cardState[4][activeCell]][2];
                    mapCells[cardState[4][activeCell]][5] = mapCells[cardState[4][activeCell]][3];
                    mapCells[cardState[4][activeCell]][6] = 0;
                    heroSlots = 4;
                }
                return;
            }

            if (line.startsWith("MR")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2));
                } catch (Exception e) {
                    return;
                }
                // Only move rates 1 to 6 are accepted. Other values keep the previous rate.
                if (loopIndex > 0 && loopIndex < 7) {
                    moveRate = loopIndex;
                }
            } else if (line.startsWith("AR")) {
                try {
                    lastSoundIndex = Integer.parseInt(line.substring(2));
                    // A positive value raises flagH. Zero or a negative value ends the pending
                    // edge move and snaps the player as in "AF".
                    if (lastSoundIndex > 0) {
                        flagH = true;
                    } else {
                        flagH = false;
                        if (heroSlots != 4) {
                            switch (heroSlots) {
                                case 1: // 左
                                    capturedCount %= 7;
                                    mapCells[cardState[4][activeCell]][2] = columnX[capturedCount];
                                    mapCells[cardState[4][activeCell]][3] = rowY[0];
                                    break;
                                case 3: // 上
                                    capturedCount = capturedCount / 7 * 7;
                                    mapCells[cardState[4][activeCell]][2] = columnX[0];
                                    mapCells[cardState[4][activeCell]][3] = rowY[capturedCount / 7];
                                    break;
                                case 5: // 右
                                    capturedCount = capturedCount / 7 * 7 + 6;
                                    mapCells[cardState[4][activeCell]][2] = columnX[6];
                                    mapCells[cardState[4][activeCell]][3] = rowY[capturedCount / 7];
                                    break;
                                case 7: // 下
                                    capturedCount = capturedCount % 7 + 42;
                                    mapCells[cardState[4][activeCell]][2] = columnX[capturedCount % 7];
                                    mapCells[cardState[4][activeCell]][3] = rowY[6];
                                    break;
                                default:
                                    break;
                            }
                            mapCells[cardState[4][activeCell]][4] = mapCells[cardState[4][activeCell]][2];
                            mapCells[cardState[4][activeCell]][5] = mapCells[cardState[4][activeCell]][3];
                            mapCells[cardState[4][activeCell]][6] = 0;
                            // Unlike "AF", this path also records the snapped cell as homeCell.
                            // The next "AZ" uses homeCell as a fallback placement.
                            homeCell = capturedCount;
                            heroSlots = 4;
                        }
                    }
                } catch (Exception e) {
                }
            }

            // **当前地图上的玩家位置
            else if (line.startsWith("AZ")) {
                try {
                    // The cell starts at position 3. Position 2 holds the arrival flag read at
                    // line 421. An unreadable cell becomes -1 and falls to the error path below.
                    activeCell = Integer.parseInt(line.substring(3)) - 10;
                } catch (Exception e) {
                    activeCell = -1;
                }
                // The player's cell must be on the board (0 to 48) and already described by an
                // "AO" line. Otherwise the connection is dropped.
                if (activeCell >= 0 && activeCell <= 48 && cellData[4][activeCell][0] != null) {
                    cellCode = cellData[4][activeCell][0].charAt(1); // 地面类型
                    // Ground codes 'a' to 'k' leave the cell unlocked. Every other second
                    // character locks it.
                    if (cellCode >= 'a' && cellCode <= 'k') {
                        cellLocked = false;
                    } else {
                        cellLocked = true;
                    }
                    cellCode = line.charAt(2);
                    // With flag '0', deltaX is the edge direction: a pending heroSlots value
                    // first, then blockedFlag. Any other flag uses 4, which matches no case in the
                    // switch below and so adds no offset.
                    if (cellCode == '0') {
                        if (heroSlots == 4) {
                            deltaX = blockedFlag;
                        } else {
                            deltaX = heroSlots;
                            heroSlots = 4;
                        }
                        blockedFlag = 0;
                        // If homeCell is free, the player appears there. Otherwise the player
                        // appears on its own reported cell.
                        if (cellData[4][homeCell][0] == null) {
                            capturedCount = homeCell;
                        } else {
                            capturedCount = activeCell;
                        }
                    } else {
                        deltaX = 4;
                    }

                    // Drop every live sprite reference on the current map. Negative markers such
                    // as -2 and battle entries of -10 or less are kept.
                    loopIndex = 0;
                    while (loopIndex < 49) {
                        if (cardState[4][loopIndex] >= 0) {
                            cardState[4][loopIndex] = -1;
                        }
                        loopIndex++;
                    }

                    // Sprite 0 is always the player. Its fields are [0] slot kind, [1] cell,
                    // [2][3] position, [4][5] target, [6] timer, [7] direction, [8] to [10]
                    // animation state.
                    mapCells[0][0] = 4;
                    mapCells[0][1] = activeCell;
                    cardState[4][activeCell] = 0;

                    // A nonzero sound index on a flag-'0' arrival replays the pending move instead
                    // of placing the player here.
                    if (cellCode == '0' && lastSoundIndex > 0) {
                        applyMoveCommand();
                    } else if (activeCell2 >= 0) {
                        mapCells[0][2] = mapCells[activeCell2][2];
                        mapCells[0][3] = mapCells[activeCell2][3];
                        mapCells[0][4] = mapCells[activeCell2][4];
                        mapCells[0][5] = mapCells[activeCell2][5];

                        // The player starts one cell away from the old sprite, on the side given
                        // by the edge direction. Direction 1 moves down by one cell height and 7
                        // moves up; 3 moves right and 5 moves left.
                        switch (deltaX) {
                            case 1:
                                mapCells[0][3] += cellHeight;
                                mapCells[0][5] += cellHeight;
                                break;
                            case 3:
                                mapCells[0][2] += cellWidth;
                                mapCells[0][4] += cellWidth;
                                break;
                            case 5:
                                mapCells[0][2] -= cellWidth;
                                mapCells[0][4] -= cellWidth;
                                break;
                            case 7:
                                mapCells[0][3] -= cellHeight;
                                mapCells[0][5] -= cellHeight;
                                break;
                            default:
                                break;
                        }

                        mapCells[0][6] = mapCells[activeCell2][6];
                        mapCells[0][7] = mapCells[activeCell2][7];
                        mapCells[0][8] = mapCells[activeCell2][8];
                        mapCells[0][9] = mapCells[activeCell2][9];
                        mapCells[0][10] = mapCells[activeCell2][10];

                        activeCell2 = -1;
                    } else {
                        // With no previous sprite, the player is placed on capturedCount's grid
                        // position and stands still facing direction 7.
                        mapCells[0][2] = columnX[capturedCount % 7];
                        mapCells[0][3] = rowY[capturedCount / 7];

                        // If another unit already occupies the chosen cell, shift by half the
                        // board offset so the two do not overlap. Rows 4 to 6 shift up and rows 0
                        // to 3 shift down.
                        if (cellData[4][capturedCount][0] != null && capturedCount != activeCell) {
                            // 目标格已有单位时错开
                            if (capturedCount / 7 > 3) {
                                mapCells[0][3] -= boardOffsetY / 2;
                            } else {
                                mapCells[0][3] += boardOffsetY / 2;
                            }
                        }
                        mapCells[0][4] = mapCells[0][2];
                        mapCells[0][5] = mapCells[0][3];
                        mapCells[0][6] = 0;
                        mapCells[0][7] = 7;
                        mapCells[0][8] = 0;
                        mapCells[0][9] = 0;
                        mapCells[0][10] = -1;
                    }
                    // Only the player sprite survives the reset, so the next free sprite index is
                    // 1.
                    spriteCount = 1;
                    currentSlotKind = 4;
                    active = false;
                    return;
                }
                // Reaching this point means the player's cell was unreadable, off the board or
                // empty.
                disconnect();
                errorText = "系统故障";
            }

            // **地图动画
            else if (line.startsWith("AW")) {
                // The shortest usable "AW" line has 8 characters: slot digit, flag, and one
                // 3-character code at 5 to 7.
                if (colorIndex >= 8) {
                    try {
                        loopIndex = Integer.parseInt(line.substring(2, 3));
                    } catch (Exception e) {
                        return;
                    }
                    // Slots 0 to 7 are accepted.
                    if (loopIndex <= 7) {
                        if (line.charAt(3) == '1') {
                            actionDone = true;
                        } else {
                            actionDone = false;
                        }

                        // Slots 0 to 3 with a nonzero flag at position 4 carry an extra
                        // 3-character code first. The slot code then moves to 8 to 10 (angle 11),
                        // and the line must be at least 11 characters long.
                        if (loopIndex <= 3 && line.charAt(4) != '0') {
                            if (colorIndex < 11) {
                                return;
                            }
                            angle = 11;
                            tempText = "";
                            tempText += line.charAt(5);
                            if (line.charAt(4) == '2') {
                                // loopIndex + 48 is the ASCII digit of the slot. Flag '2' adds 4,
                                // so slot 1 becomes '5' instead of '1'.
                                tempText += (char) (loopIndex + 48 + 4);
                            } else {
                                tempText += (char) (loopIndex + 48);
                            }
                            tempText += line.charAt(7);
                            cellExtra[currentSlotKind][loopIndex] = tempText;
                        } else {
                            angle = 8;
                            tempText = null;
                        }
                        // angle is the end index of the slot code: 8 normally, 11 when an extra
                        // code is present.
                        cellSlots[currentSlotKind][loopIndex] = line.substring(angle - 3, angle);

                        cellCode = cellSlots[currentSlotKind][loopIndex].charAt(0);
                        // Codes starting with 'l' are rewritten per slot according to actionDone.
                        // Slots 0 and 3, in their "l0" form, may also read up to two alternate
                        // names that follow the slot code.
                        if (cellCode == 'l') {
                            switch (loopIndex) {
                                case 0:
                                    if (actionDone) {
                                        cellSlots[currentSlotKind][loopIndex] = "l80";
                                        break;
                                    }
                                    cellSlots[currentSlotKind][0] = "l0" + cellSlots[currentSlotKind][0].charAt(2);
                                    angle += 3;
                                    if (angle <= colorIndex) {
                                        altNamesA[currentSlotKind][0] = line.substring(angle - 3, angle);
                                        angle += 3;
                                        if (angle <= colorIndex) {
                                            altNamesB[currentSlotKind][0] = line.substring(angle - 3, angle);
                                        }
                                    }
                                    break;
                                case 3:
                                    if (actionDone) {
                                        cellSlots[currentSlotKind][3] = "l0" + cellSlots[currentSlotKind][3].charAt(2);
                                        angle += 3;
                                        if (angle <= colorIndex) {
                                            altNamesA[currentSlotKind][1] = line.substring(angle - 3, angle);
                                            angle += 3;
                                            if (angle <= colorIndex) {
                                                altNamesB[currentSlotKind][1] = line.substring(angle - 3, angle);
                                            }
                                        }
                                        break;
                                    }
                                    cellSlots[currentSlotKind][loopIndex] = "l80";
                                    break;
                                case 4:
                                    if (actionDone) {
                                        cellSlots[currentSlotKind][loopIndex] = "l90";
                                        break;
                                    }
                                    cellSlots[currentSlotKind][loopIndex] = "l4" + cellSlots[currentSlotKind][loopIndex].charAt(2);
                                    break;
                                case 7:
                                    if (actionDone) {
                                        cellSlots[currentSlotKind][loopIndex] = "l4" + cellSlots[currentSlotKind][loopIndex].charAt(2);
                                        break;
                                    }
                                    cellSlots[currentSlotKind][loopIndex] = "l90";
                                    break;
                                default:
                                    // Slots other than 0, 3, 4 and 7 become "l" plus the slot
                                    // digit plus "0". For example, slot 2 becomes "l20".
                                    cellSlots[currentSlotKind][loopIndex] = "l" + loopIndex + "0";
                                    break;
                            }
                        } else if (cellCode == 'p') {
                            // For 'p' and 'q' codes, the middle character is replaced with the
                            // slot digit and the last character is kept.
                            cellSlots[currentSlotKind][loopIndex] = "p" + (char) (loopIndex + 48) + cellSlots[currentSlotKind][loopIndex].charAt(2);
                        } else if (cellCode == 'q') {
                            cellSlots[currentSlotKind][loopIndex] = "q" + (char) (loopIndex + 48) + cellSlots[currentSlotKind][loopIndex].charAt(2);
                        }
                    }
                }
            }

            // **地图删除坐标
            else if (line.startsWith("AG")) {
                // The line holds cell numbers as two-digit pairs from position 2. loopIndex is the
                // end of the current pair, so "AG1058" removes cells 0 and 48.
                loopIndex = 4;
                while (loopIndex <= colorIndex) {
                    try {
                        deltaX = Integer.parseInt(line.substring(loopIndex - 2, loopIndex)) - 10;
                    } catch (Exception e) {
                        return;
                    }
                    // The first unreadable or off-board pair stops processing. Pairs before it
                    // have already been applied.
                    if (deltaX < 0 || deltaX > 48) {
                        return;
                    }
                    // The cell is marked with an empty string, not null, so it still counts as
                    // occupied where null is tested. 49 marks the cell as removed.
                    cellData[4][deltaX][0] = "";
                    cardState[4][deltaX] = 49;
                    loopIndex += 2;
                }
            }

            // **地图单位的外观改变
            else if (line.startsWith("AO")) {
                try {
                    // The unit's cell is at positions 2 and 3. The appearance starts at position
                    // 4.
                    loopIndex = Integer.parseInt(line.substring(2, 4)) - 10;
                } catch (Exception e) {
                    return;
                }
                if (loopIndex >= 0 && loopIndex <= 48) {
                    // A line of 7 or more characters sets the appearance. A shorter line removes
                    // the unit; see line 733.
                    if (colorIndex >= 7) {
                        cellData[currentSlotKind][loopIndex][0] = line.substring(4, 7);
                        deltaX = 7;
                        angle = 7;
                        cellData[currentSlotKind][loopIndex][lastCellSlot] = "";
                        // Further 3-character codes fill slots 7 to 14. lastCellSlot (15) is
                        // reserved for a code starting with 'x', which does not use up a slot.
                        while (deltaX < lastCellSlot && angle + 3 <= colorIndex) {
                            cellCode = line.charAt(angle);
                            if (cellCode == 'x' && deltaX != 0) {
                                cellData[currentSlotKind][loopIndex][lastCellSlot] = line.substring(angle, angle + 3);
                                angle += 3;
                                continue;
                            }
                            // A code that does not start with a lowercase letter ends the list.
                            // What remains is the state character and the name.
                            if (cellCode < 'a' || cellCode > 'z') {
                                break;
                            }
                            cellData[currentSlotKind][loopIndex][deltaX] = line.substring(angle, angle + 3);
                            deltaX++;
                            angle += 3;
                        }

                        // 余下的位置清空
                        while (deltaX < lastCellSlot) {
                            cellData[currentSlotKind][loopIndex][deltaX] = null;
                            deltaX++;
                        }

                        // When a unit appears on the cell the player was snapped to, the player's
                        // sprite is shifted 7 pixels off that row's position, up in rows 4 to 6
                        // and down in rows 0 to 3.
                        if (!active && currentSlotKind == 4 && loopIndex == capturedCount && loopIndex != activeCell) {
                            if (capturedCount / 7 > 3) {
                                mapCells[cardState[4][activeCell]][3] = rowY[capturedCount / 7] - 7;
                            } else {
                                mapCells[cardState[4][activeCell]][3] = rowY[capturedCount / 7] + 7;
                            }
                        }
                        if (colorIndex > angle) {
                            // The character at angle is a state flag and everything after it is
                            // the unit's name, which is stored in field 1.
                            cellData[currentSlotKind][loopIndex][1] = line.substring(angle + 1);
                            // Only units whose code starts with 'a', other than the player itself,
                            // take the state flag.
                            if (line.charAt(4) == 'a' && (currentSlotKind != 4 || loopIndex != activeCell)) {
                                cellCode = line.charAt(angle);
                                if (cellCode == '1') {
                                    // 消失
                                    if (cardState[currentSlotKind][loopIndex] > -2) {
                                        if (cardState[currentSlotKind][loopIndex] >= 0) {
                                            releaseCode = 11;
                                            sendPieceCommand(cardState[currentSlotKind][loopIndex]);
                                        }
                                        cardState[currentSlotKind][loopIndex] = -2;
                                    }
                                } else {
                                    if (battleMode > 0 && cardState[currentSlotKind][loopIndex] <= -10) {
                                        // A battle entry is stored as -10 - n, so -cardState % 10
                                        // recovers n. For example, -13 gives 3. The last battle
                                        // slot is moved into the freed index to keep slots 0 to
                                        // entityCount-1 packed.
                                        deltaX = -cardState[currentSlotKind][loopIndex] % 10;
                                        entityCount--;
                                        if (deltaX != entityCount) {
                                            // If the moved entry belongs to the player, only
                                            // battleCell is renumbered. Other units get their cell
                                            // marker rewritten to the new index.
                                            if (battleSlots[entityCount][0] == activeCell) {
                                                battleCell = deltaX;
                                            } else {
                                                cardState[currentSlotKind][battleSlots[entityCount][0]] = -10 - deltaX;
                                            }
                                            swapPieceTableAlt(deltaX, entityCount);
                                        }
                                        battleSlots[entityCount][0] = -1;
                                    }

                                    if (cellCode == '2') {
                                        blocked[currentSlotKind][loopIndex] = 1;
                                    } else {
                                        blocked[currentSlotKind][loopIndex] = 0;
                                    }
                                    cardState[currentSlotKind][loopIndex] = -1;
                                }

                                // With status 1 the facing value is 0. Otherwise it is chosen at
                                // random from 3, 5 and 7. nextInt() % 3 can also be -1 or -2, and
                                // those fall to default and keep the previous value.
                                if (cellStatus[currentSlotKind] == 1) {
                                    cardValue[currentSlotKind][loopIndex] = 0;
                                } else {
                                    switch (uiRand.nextInt() % 3) {
                                        case 0:
                                            cardValue[currentSlotKind][loopIndex] = 3;
                                            break;
                                        case 1:
                                            cardValue[currentSlotKind][loopIndex] = 5;
                                            break;
                                        case 2:
                                            cardValue[currentSlotKind][loopIndex] = 7;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            // 跟随菜单光标
                            if (currentSlotKind == 4 && focusIndex == -1 && cmdArg.equals(cellData[currentSlotKind][loopIndex][1])) {
                                currentMenuId = loopIndex;
                                return;
                            }
                        }
                        return;
                    }
                    // Reaching here means the line was too short to carry an appearance, so the
                    // unit is removed. The player's own cell is never cleared this way.
                    if (active) {
                        System.out.println("AO ERROR: " + line);
                    }
                    if (loopIndex != activeCell) {
                        deltaX = 0;
                        while (deltaX < cellFieldCount) {
                            cellData[4][loopIndex][deltaX] = null;
                            deltaX++;
                        }
                        cellTexts[loopIndex] = null;
                        cellTimes[loopIndex] = 0;
                        bonusLeft[loopIndex] = 0;
                        bonusTop[loopIndex] = 0;
                        drawY3 = cardState[4][loopIndex];
                        if (drawY3 != -1) {
                            cardState[4][loopIndex] = -1;
                            // A battle marker only logs. A live sprite is released before logging.
                            if (drawY3 <= -10) {
                                appendLog("#BFL");
                            } else {
                                sendPieceCommand(drawY3);
                                appendLog("#BCL");
                            }
                        }
                        if (loopIndex == hintCol) {
                            hintCol = -1;
                        }
                        if (currentMenuId == loopIndex) {
                            currentMenuId = -1;
                        }
                        return;
                    }
                }
            }

            // **角色说话
            else if (line.startsWith("AD")) {
                try {
                    // The unit's cell is at positions 2 and 3 and the 3-character text code at 4
                    // to 6. The optional number from 7 gives seconds, defaulting to 2.
                    loopIndex = Integer.parseInt(line.substring(2, 4)) - 10;
                    if (colorIndex > 7) {
                        deltaX = Integer.parseInt(line.substring(7));
                    } else {
                        deltaX = 2;
                    }
                    cellTexts[loopIndex] = line.substring(4, 7);
                    cellTimes[loopIndex] = deltaX * frameDelay;
                    // The third character of the code sets the step: 'a' gives 3, 'b' gives 6, and
                    // so on.
                    angle = (cellTexts[loopIndex].charAt(2) - 97 + 1) * 3;
                    // 向上取整到 angle 的倍数
                    if (cellTimes[loopIndex] % angle > 0) {
                        cellTimes[loopIndex] = (cellTimes[loopIndex] / angle + 1) * angle;
                    }
                } catch (Exception e) {
                }
            }

            // **地图单位的标识
            else if (line.startsWith("AI")) {
                try {
                    // The unit's cell is at positions 2 and 3, and the rest of the line is its
                    // identifier, stored in field 5.
                    loopIndex = Integer.parseInt(line.substring(2, 4)) - 10;
                    if (loopIndex >= 0 && loopIndex <= 48 && cellData[currentSlotKind][loopIndex][0] != null) {
                        cellData[currentSlotKind][loopIndex][5] = line.substring(4);
                        if (currentSlotKind == 4) {
                            // Map units are indexed by identifier as 400 + cell, using the same
                            // slot*100 + cell form as cellNameIndex.
                            cacheTable.put(cellData[currentSlotKind][loopIndex][5], new Integer(loopIndex + 400));
                            if (!active) {
                                // If the identifier was last seen in another slot, that stale copy
                                // is cleared and its sprite released. This stops one unit from
                                // appearing twice.
                                lastMatchId = (Integer) cellNameIndex.get(cellData[currentSlotKind][loopIndex][5]);
                                if (lastMatchId != null) {
                                    cellNameIndex.remove(cellData[currentSlotKind][loopIndex][5]);
                                    deltaX = lastMatchId;
                                    // The index value is slot*100 + cell, so 912 gives slot 9 and
                                    // cell 12.
                                    angle = deltaX % 100;
                                    deltaX /= 100;
                                    if (cellData[deltaX][angle][0] != null) {
                                        drawX2 = 0;
                                        while (drawX2 < cellFieldCount) {
                                            cellData[deltaX][angle][drawX2] = null;
                                            drawX2++;
                                        }
                                        drawY3 = cardState[deltaX][angle];
                                        if (drawY3 >= 0) {
                                            cardState[deltaX][angle] = -1;
                                            sendPieceCommand(drawY3);
                                        }
                                        return;
                                    }
                                    appendLog("#id_bug_1");
                                }
                            }
                        } else {
                            // Units outside the current map are indexed by identifier so they can
                            // be found when they reappear.
                            cellNameIndex.put(cellData[currentSlotKind][loopIndex][5], new Integer(currentSlotKind * 100 + loopIndex));
                        }
                    }
                } catch (Exception e) {
                }
            }

            // **地图移动
            else if (line.startsWith("AM")) {
                // Moves are ignored while a map load is in progress (active is set by "AA" and
                // cleared by "AZ").
                if (!active) {
                    try {
                        // Position 2 is the mode ('2' move on the map, '1' move in, other values
                        // move out). Positions 3 and 4 hold the cell, 5 the direction digit, 6 a
                        // centering flag, and 7 onward the target.
                        loopIndex = Integer.parseInt(line.substring(3, 5)) - 10;
                        if (loopIndex >= 0 && loopIndex <= 48 && cellData[4][loopIndex][0] != null) {
                            deltaX = Integer.parseInt(line.substring(5, 6));
                            if (deltaX >= 0 && deltaX <= 4) {
                                angle = Integer.parseInt(line.substring(7)) - 10;
                                // Direction digits 0 to 4 map to 1, 3, 5, 7 and 9. For example, 2
                                // becomes 5. Direction 9 means the unit moves through the slot-9
                                // buffer.
                                deltaX = deltaX * 2 + 1;
                                releaseCode = 0;
                                drawY3 = -1;
                                cellCode = line.charAt(2);
                                if (cellCode == '2') {
                                    if (angle < 0 || angle > 48) {
                                        appendLog("#GAM:E1-" + line);
                                        return;
                                    }
                                    // When the player moves, all of its state is moved to the new
                                    // cell and it keeps its own sprite. There is no animation.
                                    if (loopIndex == activeCell) {
                                        activeCell = angle;
                                        if (battleMode > 0 && battleCell != -1) {
                                            appendLog("#BAM1");
                                            battleSlots[battleCell][0] = activeCell;
                                        }
                                        drawX2 = 0;
                                        while (drawX2 < cellFieldCount) {
                                            cellData[4][activeCell][drawX2] = cellData[4][loopIndex][drawX2];
                                            cellData[4][loopIndex][drawX2] = null;
                                            drawX2++;
                                        }
                                        cellTexts[activeCell] = cellTexts[loopIndex];
                                        cellTimes[activeCell] = cellTimes[loopIndex];
                                        cellTexts[loopIndex] = null;
                                        cellTimes[loopIndex] = 0;
                                        blocked[4][activeCell] = blocked[4][loopIndex];
                                        blocked[4][loopIndex] = 0;
                                        cardState[4][activeCell] = cardState[4][loopIndex];
                                        cardState[4][loopIndex] = -1;
                                        mapCells[cardState[4][activeCell]][1] = activeCell;
                                        bubbleTicks[activeCell] = bubbleTicks[loopIndex];
                                        cellStateB[activeCell] = cellStateB[loopIndex];
                                        bonusLeft[activeCell] = bonusLeft[loopIndex];
                                        bonusTop[activeCell] = bonusTop[loopIndex];
                                        bubbleTicks[loopIndex] = 0;
                                        cellStateB[loopIndex] = 0;
                                        bonusLeft[loopIndex] = 0;
                                        bonusTop[loopIndex] = 0;
                                        return;
                                    }
                                    // A move onto an occupied cell is ignored.
                                    if (cellData[4][angle][0] == null) {
                                        if (loopIndex == hintCol) {
                                            hintCol = angle;
                                        }
                                        // An existing sprite is reused. Otherwise the next free
                                        // sprite index is taken and starts at the old cell's grid
                                        // position.
                                        if (cardState[4][loopIndex] >= 0) {
                                            drawY2 = cardState[4][loopIndex];
                                            cardState[4][loopIndex] = -1;
                                        } else {
                                            // A battle unit carries its marker along, and its
                                            // battle slot is updated to the new cell.
                                            if (cardState[4][loopIndex] <= -10) {
                                                appendLog("#BAM2");
                                                battleSlots[-cardState[4][loopIndex] % 10][0] = angle;
                                                cardState[4][angle] = cardState[4][loopIndex];
                                                cardState[4][loopIndex] = -1;
                                            }
                                            drawY2 = spriteCount;
                                            mapCells[drawY2][2] = columnX[loopIndex % 7];
                                            mapCells[drawY2][3] = rowY[loopIndex / 7];
                                        }

                                        mapCells[drawY2][0] = 4;
                                        mapCells[drawY2][1] = angle;
                                        mapCells[drawY2][4] = columnX[angle % 7];  // 目标
                                        mapCells[drawY2][5] = rowY[angle / 7];
                                        mapCells[drawY2][6] = frameDelay;
                                        mapCells[drawY2][10] = 0;

                                        // The facing follows the larger axis of the move in cells:
                                        // 5 right, 3 left, 7 down and 1 up. On a tie, the vertical
                                        // axis decides.
                                        deltaX = angle % 7 - loopIndex % 7;  // 移动方向
                                        drawX2 = angle / 7 - loopIndex / 7;
                                        if (Math.abs(deltaX) > Math.abs(drawX2)) {
                                            if (deltaX > 0) {
                                                mapCells[drawY2][7] = 5;
                                            } else {
                                                mapCells[drawY2][7] = 3;
                                            }
                                        } else if (drawX2 > 0) {
                                            mapCells[drawY2][7] = 7;
                                        } else {
                                            mapCells[drawY2][7] = 1;
                                        }
                                        mapCells[drawY2][8] = 0;

                                        drawX2 = 0;
                                        while (drawX2 < cellFieldCount) {
                                            cellData[4][angle][drawX2] = cellData[4][loopIndex][drawX2];
                                            cellData[4][loopIndex][drawX2] = null;
                                            drawX2++;
                                        }
                                        cellTexts[angle] = cellTexts[loopIndex];
                                        cellTimes[angle] = cellTimes[loopIndex];
                                        cellTexts[loopIndex] = null;
                                        cellTimes[loopIndex] = 0;
                                        cardState[4][angle] = drawY2;
                                        blocked[4][angle] = blocked[4][loopIndex];
                                        blocked[4][loopIndex] = 0;
                                        bubbleTicks[angle] = bubbleTicks[loopIndex];
                                        cellStateB[angle] = cellStateB[loopIndex];
                                        bonusLeft[angle] = bonusLeft[loopIndex];
                                        bonusTop[angle] = bonusTop[loopIndex];
                                        bubbleTicks[loopIndex] = 0;
                                        cellStateB[loopIndex] = 0;
                                        bonusLeft[loopIndex] = 0;
                                        bonusTop[loopIndex] = 0;

                                        if (actionType == 4 && pendingSlot == loopIndex) {
                                            pendingSlot = angle;
                                        }
                                        // Only a newly taken sprite falls through to increment
                                        // spriteCount. A reused sprite returns here.
                                        if (drawY2 != spriteCount) {
                                            return;
                                        }
                                    }
                                } else if (cellCode != '1') {
                                    // 移出本格
                                    if (loopIndex == activeCell) {
                                        return;
                                    }
                                    if (loopIndex == hintCol) {
                                        hintCol = -1;
                                    }
                                    if (cardState[4][loopIndex] >= 0) {
                                        drawY3 = cardState[4][loopIndex];
                                        // The unit's sprite is replaced by the new sprite taken
                                        // below, and the old one is released at the end of the
                                        // branch.
                                        mapCells[spriteCount][2] = mapCells[drawY3][2];
                                        mapCells[spriteCount][3] = mapCells[drawY3][3];
                                        releaseCode = loopIndex + 200;
                                        cardState[4][loopIndex] = -1;
                                    } else {
                                        mapCells[spriteCount][2] = columnX[loopIndex % 7];
                                        mapCells[spriteCount][3] = rowY[loopIndex / 7];
                                    }

                                    // Direction 9 with a target on the board animates toward that
                                    // cell, but only if the target's code starts with 'a' and has
                                    // a second character from 'a' to 'k'. Any other target leaves
                                    // the animation fields unset.
                                    if (deltaX == 9) {
                                        if (angle >= 0 && angle < 49) {
                                            if (cellData[4][angle][0].charAt(0) == 'a' && cellData[4][angle][0].charAt(1) < 'l'
                                                    && cellData[4][angle][0].charAt(1) >= 'a') {
                                                mapCells[spriteCount][4] = columnX[angle % 7];
                                                mapCells[spriteCount][5] = rowY[angle / 7];
                                                mapCells[spriteCount][6] = frameDelay;
                                                mapCells[spriteCount][10] = 0;
                                                angle = mapCells[spriteCount][4] - mapCells[spriteCount][2];
                                                drawX2 = mapCells[spriteCount][5] - mapCells[spriteCount][3];
                                                if (Math.abs(angle) > Math.abs(drawX2)) {
                                                    if (angle > 0) {
                                                        mapCells[spriteCount][7] = 5;
                                                    } else {
                                                        mapCells[spriteCount][7] = 3;
                                                    }
                                                } else if (drawX2 > 0) {
                                                    mapCells[spriteCount][7] = 7;
                                                } else {
                                                    mapCells[spriteCount][7] = 1;
                                                }
                                                // Status 1 adds 10 to the direction value.
                                                if (cellStatus[currentSlotKind] == 1) {
                                                    mapCells[spriteCount][7] += 10;
                                                }
                                            }
                                        } else {
                                            // Direction 9 with no on-board target plays a short
                                            // animation in place at half the frame delay.
                                            mapCells[spriteCount][4] = mapCells[spriteCount][2];
                                            mapCells[spriteCount][5] = mapCells[spriteCount][3];
                                            mapCells[spriteCount][6] = frameDelay / 2;
                                            mapCells[spriteCount][7] = 9;
                                            mapCells[spriteCount][9] = 0;
                                            mapCells[spriteCount][10] = 0;
                                        }
                                        mapCells[spriteCount][8] = 0;
                                    } else {
                                        // The sprite heads for the board edge on the direction's
                                        // side. Flag '1' at position 6 aims for the middle of that
                                        // edge rather than the unit's own row or column.
                                        switch (deltaX) {
                                            case 1:
                                                if (line.charAt(6) == '1') {
                                                    mapCells[spriteCount][4] = cellWidth / 2;
                                                } else {
                                                    mapCells[spriteCount][4] = columnX[loopIndex % 7];
                                                }
                                                mapCells[spriteCount][5] = 0;
                                                break;
                                            case 3:
                                                mapCells[spriteCount][4] = 0;
                                                if (line.charAt(6) == '1') {
                                                    mapCells[spriteCount][5] = cellHeight / 2;
                                                    break;
                                                }
                                                mapCells[spriteCount][5] = rowY[loopIndex / 7];
                                                break;
                                            case 5:
                                                mapCells[spriteCount][4] = cellWidth - 10;
                                                if (line.charAt(6) == '1') {
                                                    mapCells[spriteCount][5] = cellHeight / 2;
                                                    break;
                                                }
                                                mapCells[spriteCount][5] = rowY[loopIndex / 7];
                                                break;
                                            case 7:
                                                if (line.charAt(6) == '1') {
                                                    mapCells[spriteCount][4] = cellWidth / 2;
                                                } else {
                                                    mapCells[spriteCount][4] = columnX[loopIndex % 7];
                                                }
                                                mapCells[spriteCount][5] = cellHeight;
                                                break;
                                            default:
                                                break;
                                        }
                                        mapCells[spriteCount][6] = frameDelay;
                                        mapCells[spriteCount][10] = 0;
                                        mapCells[spriteCount][7] = deltaX;
                                        if (angle >= 0 && angle < 49) {
                                            mapCells[spriteCount][8] = 0;
                                        } else {
                                            // A target off the board sends the unit to the slot-9
                                            // buffer. Field 8 records 10 for direction 1 and 9
                                            // otherwise.
                                            if (deltaX == 1) {
                                                mapCells[spriteCount][8] = 10;
                                            } else {
                                                mapCells[spriteCount][8] = 9;
                                            }
                                            deltaX = 9;
                                        }
                                    }

                                    if (deltaX == 9) {
                                        // 找一个空位作缓存
                                        angle = 0;
                                        // The first free entry in buffer slot 9 is used. If all 49
                                        // are taken, the unit is dropped from the map.
                                        while (angle < 49 && cellData[9][angle][0] != null) {
                                            angle++;
                                        }
                                        if (angle > 48) {
                                            cellData[4][loopIndex][0] = null;
                                            appendLog("#GAM:out-of-buffer");
                                            return;
                                        }
                                    } else if (cellData[4][loopIndex][5] != null) {
                                        // 更新名称索引
                                        cellNameIndex.put(cellData[4][loopIndex][5], new Integer(deltaX * 100 + angle));
                                        cacheTable.remove(cellData[4][loopIndex][5]);
                                    }

                                    mapCells[spriteCount][0] = deltaX;
                                    mapCells[spriteCount][1] = angle;

                                    // If the destination already holds a live sprite, that sprite
                                    // is released after this branch finishes.
                                    if (cellData[deltaX][angle][0] != null && cardState[deltaX][angle] >= 0) {
                                        releaseCode = 3;
                                        drawY3 = cardState[deltaX][angle];
                                    }
                                    cardState[deltaX][angle] = spriteCount;

                                    drawX2 = 0;
                                    while (drawX2 < cellFieldCount) {
                                        cellData[deltaX][angle][drawX2] = cellData[4][loopIndex][drawX2];
                                        cellData[4][loopIndex][drawX2] = null;
                                        drawX2++;
                                    }
                                    cellTexts[loopIndex] = null;
                                    cellTimes[loopIndex] = 0;
                                    blocked[deltaX][angle] = blocked[4][loopIndex];
                                    blocked[4][loopIndex] = 0;
                                    bonusLeft[loopIndex] = 0;
                                    bonusTop[loopIndex] = 0;
                                    // A pending action on the departed unit closes the menu.
                                    if (screenState == 1 && actionType == 4 && pendingSlot == loopIndex) {
                                        screenState = 0;
                                    }
                                } else {
                                    // 移入本格
                                    mapCells[spriteCount][0] = 4;
                                    mapCells[spriteCount][1] = loopIndex;
                                    cardState[4][loopIndex] = spriteCount;
                                    mapCells[spriteCount][4] = columnX[loopIndex % 7];
                                    mapCells[spriteCount][5] = rowY[loopIndex / 7];
                                    mapCells[spriteCount][10] = 0;
                                    if (deltaX == 9) {
                                        if (angle >= 0 && angle <= 48) {
                                            mapCells[spriteCount][2] = columnX[angle % 7];
                                            mapCells[spriteCount][3] = rowY[angle / 7];
                                            mapCells[spriteCount][6] = frameDelay;
                                            angle = mapCells[spriteCount][4] - mapCells[spriteCount][2];
                                            drawX2 = mapCells[spriteCount][5] - mapCells[spriteCount][3];
                                            // When the move goes downward, the start is nudged one
                                            // pixel lower.
                                            if (drawX2 > 0) {
                                                mapCells[spriteCount][3]++;
                                            }
                                            if (Math.abs(angle) > Math.abs(drawX2)) {
                                                if (angle > 0) {
                                                    mapCells[spriteCount][7] = 5;
                                                } else {
                                                    mapCells[spriteCount][7] = 3;
                                                }
                                            } else if (drawX2 > 0) {
                                                mapCells[spriteCount][7] = 7;
                                            } else {
                                                mapCells[spriteCount][7] = 1;
                                            }
                                        } else {
                                            mapCells[spriteCount][2] = mapCells[spriteCount][4];
                                            mapCells[spriteCount][3] = mapCells[spriteCount][5];
                                            mapCells[spriteCount][6] = frameDelay / 2;
                                            mapCells[spriteCount][7] = 9;
                                            // Appearing in place: field 9 is set to twice the move
                                            // speed.
                                            mapCells[spriteCount][9] = moveSpeed * 2;
                                        }
                                        mapCells[spriteCount][8] = 0;
                                    } else {
                                        switch (deltaX) {
                                            case 1:
                                                if (line.charAt(6) == '1') {
                                                    mapCells[spriteCount][2] = cellWidth / 2;
                                                } else {
                                                    mapCells[spriteCount][2] = columnX[loopIndex % 7];
                                                }
                                                mapCells[spriteCount][3] = 0;
                                                break;
                                            case 3:
                                                mapCells[spriteCount][2] = 0;
                                                if (line.charAt(6) == '1') {
                                                    mapCells[spriteCount][3] = cellHeight / 2;
                                                    break;
                                                }
                                                mapCells[spriteCount][3] = rowY[loopIndex / 7];
                                                break;
                                            case 5:
                                                mapCells[spriteCount][2] = cellWidth - 10;
                                                if (line.charAt(6) == '1') {
                                                    mapCells[spriteCount][3] = cellHeight / 2;
                                                    break;
                                                }
                                                mapCells[spriteCount][3] = rowY[loopIndex / 7];
                                                break;
                                            case 7:
                                                if (line.charAt(6) == '1') {
                                                    mapCells[spriteCount][2] = cellWidth / 2;
                                                } else {
                                                    mapCells[spriteCount][2] = columnX[loopIndex % 7];
                                                }
                                                mapCells[spriteCount][3] = cellHeight;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (angle >= 0 && angle <= 48) {
                                            mapCells[spriteCount][6] = frameDelay;
                                            // 8 - deltaX reverses the edge direction, swapping 1
                                            // with 7 and 3 with 5, so the unit enters facing away
                                            // from the edge it came from.
                                            mapCells[spriteCount][7] = 8 - deltaX;
                                            mapCells[spriteCount][8] = 0;
                                            // The unit's copy in the source slot is cleared, and
                                            // its live sprite is released below.
                                            if (cellData[deltaX][angle][0] != null) {
                                                cellData[deltaX][angle][0] = null;
                                                if (cardState[deltaX][angle] >= 0) {
                                                    releaseCode = 1;
                                                    drawY3 = cardState[deltaX][angle];
                                                    cardState[deltaX][angle] = -1;
                                                }
                                            }
                                        } else {
                                            mapCells[spriteCount][6] = frameDelay / 2;
                                            if (deltaX == 7) {
                                                mapCells[spriteCount][7] = 10;
                                            } else {
                                                mapCells[spriteCount][7] = 9;
                                            }
                                            mapCells[spriteCount][8] = 8 - deltaX;
                                            mapCells[spriteCount][9] = moveSpeed * 2;
                                        }
                                    }
                                }
                                // Every path that reaches here has used the sprite at spriteCount.
                                spriteCount++;
                                // The replaced sprite is released only after the new one is fully
                                // set up.
                                if (drawY3 >= 0) {
                                    sendPieceCommand(drawY3);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // **动画事件
            else if (line.startsWith("XS")) {
                if (line.charAt(2) == '1') {
                    playSound(levelUpSound);
                }
            }

            // **音乐
            else if (line.startsWith("XB")) {
                if (colorIndex >= 3) {
                    musicName = line.substring(2) + ".mp3";
                    // A dynamic track set by "XM" takes priority, so "XB" changes nothing while
                    // bgmFile is set. If the same track is requested again, playback resumes
                    // rather than restarting.
                    if (musicOn && bgmFile == null) {
                        if (musicPlaying && pendingMusic.equals(musicName)) {
                            if (!mediaPlayer.isPlaying()) {
                                mediaPlayer.start();
                            }
                        } else {
                            pendingMusic = musicName;
                            flagP = true;
                            playMusic();
                        }
                    }
                }
            }

            // **动态音乐
            else if (line.startsWith("XM")) {
                if (colorIndex >= 3 && musicOn) {
                    tempText = line.substring(2) + ".mp3";
                    // A track is only restarted when the file name actually changes.
                    if (!tempText.equals(bgmFile)) {
                        bgmFile = tempText;
                        pendingMusic = bgmFile;
                        flagP = false;
                        playMusic();
                    }
                }
            }

            // **振动
            else if (line.startsWith("XV")) {
                loopIndex = Integer.parseInt(line.substring(2));
                // fightMode 3 suppresses vibration.
                if (fightMode != 3) {
                    vibrate(loopIndex);
                }
            }

            // **菜单
            else if (line.startsWith("MN")) {
                if (colorIndex > 2) {
                    try {
                        // A digit at position 2 sets that menu label. Any other character raises
                        // an exception, and the exception handler treats the line as a menu
                        // header.
                        loopIndex = Integer.parseInt(line.substring(2, 3));
                        menuLabels[loopIndex] = line.substring(3); // 设置菜单栏
                    } catch (Exception e) {
                        // A header other than 'Z' starts a new menu. It clears icons 0 to 9 and
                        // labels, confirms and counters 0 to 10. A 'Y' prefix selects the compact
                        // layout.
                        if (line.charAt(2) != 'Z') {
                            flagB = true;
                            actionStep = 0;
                            menuText = null;
                            linkUrl = null;
                            loopIndex = 0;
                            while (loopIndex < 10) {
                                menuIcons[loopIndex] = null;
                                loopIndex++;
                            }
                            loopIndex = 0;
                            while (loopIndex < 11) {
                                menuLabels[loopIndex] = null;
                                confirmLabels[loopIndex] = null;
                                counterValues[loopIndex] = 0;
                                loopIndex++;
                            }
                            if (line.charAt(2) == 'Y' && colorIndex > 3) {
                                compactLayout = true;
                                titleText = line.substring(3);
                            } else {
                                compactLayout = false;
                                titleText = line.substring(2);
                            }
                        } else {
                            // 'Z' completes the menu. Text after it becomes the back button label,
                            // "MNZ" with one more character uses the default, and the menu opens
                            // with its cursor on an existing item.
                            if (colorIndex > 4) {
                                menuLabels[10] = line.substring(3);
                            } else if (colorIndex == 4) {
                                menuLabels[10] = "返回";
                            }
                            if (menuLabels[menuCursor] == null) {
                                menuCursor = 4;
                                skipEmptyItems();
                            }
                            actionType = -1;
                            lastSendTime = currentTime;
                            if (screenState != 1) {
                                animStep = 5;
                                screenState = 1;
                            }
                            playSound(openSound);
                            busyTicks = 0;
                            flagB = false;
                        }
                    }
                } else {
                    screenState = 0;
                }
                selectedItem = -1;
            }

            // **菜单项
            else if (line.startsWith("MJ")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2, 3));
                    tempText = line.substring(3, 6);
                    cellCode = tempText.charAt(0);
                    // Icon codes are normalised to four characters. 'b' to 'g' become the first
                    // two characters plus "as", 'h' gains "s", 'x' ends in "00", and any other
                    // code gains "0".
                    if (cellCode >= 'b' && cellCode < 'h') {
                        tempText = tempText.substring(0, 2) + "as";
                    } else if (cellCode == 'h') {
                        tempText += "s";
                    } else if (cellCode == 'x') {
                        tempText = tempText.substring(0, 2) + "00";
                    } else {
                        tempText += "0";
                    }
                    confirmLabels[loopIndex] = tempText;
                    // The number after the icon, from position 6, is stored as the item's counter.
                    counterValues[loopIndex] = Integer.parseInt(line.substring(6));
                } catch (Exception e) {
                }
            }

            // **菜单指令
            else if (line.startsWith("MI")) {
                try {
                    // Modes 1, 2, 8 and 9 carry icons. An unknown digit shows the unsupported-mode
                    // text. A non-digit at position 2 makes the whole line a message.
                    actionStep = Integer.parseInt(line.substring(2, 3));
                    switch (actionStep) {
                        case 1:
                            menuIcons[0] = line.substring(3, 6);
                            break;
                        case 2:
                            loopIndex = 0;
                            deltaX = 6;
                            while (loopIndex < 10 && deltaX <= colorIndex) {
                                // A '*' code leaves that icon position unchanged.
                                if (line.charAt(deltaX - 3) != '*') {
                                    menuIcons[loopIndex] = line.substring(deltaX - 3, deltaX);
                                }
                                loopIndex++;
                                deltaX += 3;
                            }
                            break;
                        case 8:
                        case 9:
                            menuLabels[0] = "";
                            menuLabels[1] = "";
                            menuLabels[2] = "";
                            menuLabels[3] = "";
                            menuLabels[4] = "";
                            menuCursor = 0;
                            loopIndex = 6;
                            while (loopIndex <= colorIndex) {
                                tempText = line.substring(loopIndex - 3, loopIndex);
                                // In modes 8 and 9 each code fills a fixed icon position based on
                                // its first character. 'y' goes to position 4 when its second
                                // character is a letter and to position 2 otherwise.
                                switch (tempText.charAt(0)) {
                                    case 'h':
                                        menuIcons[3] = tempText + "s";
                                        break;
                                    case 'x':
                                        menuIcons[0] = tempText.substring(0, 2) + "00";
                                        break;
                                    case 'y':
                                        if (tempText.charAt(1) >= 'a') {
                                            menuIcons[4] = tempText;
                                            break;
                                        }
                                        menuIcons[2] = tempText;
                                        break;
                                    default:
                                        menuIcons[1] = tempText.substring(0, 2) + "as";
                                        break;
                                }
                                loopIndex += 3;
                            }
                            break;
                        default:
                            menuText = "尚未支持的模式";
                            break;
                    }
                } catch (Exception e) {
                    menuText = line.substring(2);
                    // 提取其中的网址
                    loopIndex = menuText.indexOf("http://");
                    if (loopIndex == -1) {
                        loopIndex = menuText.indexOf("www.");
                    }
                    if (loopIndex != -1) {
                        deltaX = menuText.indexOf(' ', loopIndex);
                        if (deltaX == -1) {
                            linkUrl = menuText.substring(loopIndex);
                        } else {
                            linkUrl = menuText.substring(loopIndex, deltaX);
                        }
                    }
                }
                lastSendTime = currentTime;
            }

            // **菜单保存
            else if (line.startsWith("ML")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2));
                    // Save slots 0 and 1 are stored at button rows 3 and 4. Row 3's title is also
                    // copied into button row 6, position 3.
                    if (loopIndex >= 0 && loopIndex <= 1) {
                        loopIndex += 3;
                        deltaX = 0;
                        while (deltaX < 11) {
                            buttonTexts[loopIndex][deltaX] = menuLabels[deltaX];
                            deltaX++;
                        }
                        menuTitles[loopIndex] = titleText;
                        menuMessages[loopIndex] = menuText;
                        if (loopIndex == 3) {
                            buttonTexts[6][3] = titleText;
                        }
                        flagB = false;
                        return;
                    }
                } catch (Exception e) {
                }
            }

            else if (line.startsWith("ME")) {
                loopIndex = 6;
                while (loopIndex <= colorIndex) {
                    tempText = line.substring(loopIndex - 3, loopIndex);
                    switch (tempText.charAt(0)) {
                        case 'h':
                            menuIcons[3] = tempText + "s";
                            break;
                        case 'x':
                            menuIcons[0] = tempText.substring(0, 2) + "00";
                            break;
                        case 'y':
                            if (tempText.charAt(1) >= 'a') {
                                menuIcons[4] = tempText;
                                break;
                            }
                            menuIcons[2] = tempText;
                            break;
                        default:
                            menuIcons[1] = tempText.substring(0, 2) + "as";
                            break;
                    }
                    loopIndex += 3;
                }
                // The icons are decoded as in "MI" modes 8 and 9, and the screen then switches to
                // state 7.
                screenState = 7;
                return;
            }

            // **状态栏
            else if (line.startsWith("MD")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2, 4));
                    deltaX = Integer.parseInt(line.substring(4));
                    switch (loopIndex) {
                        case 0: // 行动点数
                            // A value below 2 leaves the action points unchanged.
                            if (deltaX >= 2) {
                                cellCount = deltaX;
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }
            else if (line.startsWith("MP")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2, 4));
                    // A '*' at position 4 gives a name. Otherwise an icon (normalised as in "MJ")
                    // and a score follow.
                    if (line.charAt(4) == '*') {
                        pieceNames[loopIndex] = line.substring(5);
                    } else {
                        tempText = line.substring(4, 7);
                        cellCode = tempText.charAt(0);
                        if (cellCode >= 'b' && cellCode < 'h') {
                            tempText = tempText.substring(0, 2) + "as";
                        } else if (cellCode == 'h') {
                            tempText += "s";
                        } else if (cellCode == 'x') {
                            tempText = tempText.substring(0, 2) + "00";
                        } else {
                            tempText += "0";
                        }
                        pieceIcons[loopIndex] = tempText;
                        pieceScores[loopIndex] = Integer.parseInt(line.substring(7));
                    }
                } catch (Exception e) {
                }
            }

            // **战斗
            else if (line.startsWith("BZ")) {
                // "BZ" alone ends the battle. Marked units are hidden with -2, the player's slot
                // is freed, and an open battle menu closes.
                if (colorIndex == 2) {
                    battleMode = 0;
                    battleOver = false;
                    battleFlagB = false;
                    battleFlagA = false;
                    if (screenState == 1 && (actionType == 7 || actionType == 9)) {
                        screenState = 0;
                    }
                    battleCell = -1;
                    loopIndex = 0;
                    while (loopIndex < entityCount) {
                        if (battleSlots[loopIndex][0] < 0) {
                            appendLog("#Bbta" + battleSlots[loopIndex][0] + "/" + loopIndex + "@3");
                        } else {
                            if (battleSlots[loopIndex][0] != activeCell) {
                                cardState[4][battleSlots[loopIndex][0]] = -2;
                            }
                            battleSlots[loopIndex][0] = -1;
                        }
                        loopIndex++;
                    }
                } else {
                    try {
                        battleMode = Integer.parseInt(line.substring(2));
                        // Modes above 2 are treated as 1. Mode 1 also sets battleOver.
                        if (battleMode > 2) {
                            battleMode = 1;
                        }
                        if (battleMode == 1) {
                            battleOver = true;
                        }
                        if (fightMode == 0 || fightMode == 1) {
                            vibrate(0);
                        }
                    } catch (Exception e) {
                    }
                }
                // Both ending and starting a battle empty the battle slot list.
                entityCount = 0;
            }
            else if (line.startsWith("BX")) {
                if (battleMode == 1) {
                    if (colorIndex == 3) {
                        battleFlagA = true;
                    } else {
                        battleFlagA = false;
                    }
                }
            }
            else if (line.startsWith("BY")) {
                if (battleMode == 1) {
                    if (colorIndex == 3) {
                        battleFlagB = false;
                    } else {
                        battleFlagB = true;
                    }
                }
            }

            // **加入战斗的单位
            else if (line.startsWith("BI")) {
                if (battleMode == 0) {
                    appendLog("#BI:E0");
                } else {
                    try {
                        loopIndex = Integer.parseInt(line.substring(2, 4)) - 10;
                        if (loopIndex >= 0 && loopIndex <= 48 && cellData[4][loopIndex][0] != null
                                && cellData[4][loopIndex][0].charAt(0) == 'a') {
                            errorStep = 0;
                            // The number from position 7 is the unit's HP, stored in battle field
                            // 7.
                            angle = Integer.parseInt(line.substring(7));
                            if (line.charAt(6) == 'z') {
                                cellData[4][loopIndex][2] = null;
                            } else {
                                cellData[4][loopIndex][2] = line.substring(4, 7);
                            }
                            errorStep = 1;
                            if (loopIndex == activeCell) {
                                if (battleCell != -1) {
                                    return;
                                }
                            } else {
                                // A unit already in battle only has its HP refreshed.
                                if (cardState[4][loopIndex] <= -10) {
                                    battleSlots[-cardState[4][loopIndex] % 10][7] = angle;
                                    return;
                                }
                                if (cardState[4][loopIndex] != -2) {
                                    appendLog("#BI:E2-" + cardState[4][loopIndex]);
                                }
                            }
                            errorStep = 2;
                            battleSlots[entityCount][0] = loopIndex;
                            battleSlots[entityCount][1] = -1;
                            battleSlots[entityCount][3] = viewHeight;
                            cellData[4][loopIndex][3] = null;
                            cellData[4][loopIndex][4] = null;
                            errorStep = 3;
                            if (loopIndex == activeCell) {
                                battleCell = entityCount;
                            } else {
                                // Other units record their battle slot n as -10 - n. The player's
                                // slot is kept in battleCell instead.
                                cardState[4][loopIndex] = -10 - entityCount;
                                battleSlots[entityCount][7] = angle;
                            }
                            errorStep = 4;
                            entityCount++;
                        } else {
                            appendLog("#BI:E1");
                        }
                    } catch (Exception e) {
                        appendLog("#BI:E3" + errorStep + "," + line + "," + entityCount + "," + e.toString().substring(10));
                    }
                }
            }

            else if (line.startsWith("BA")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2, 4)) - 10;
                    if (cellData[4][loopIndex][0] != null) {
                        errorStep = 0;
                        if (loopIndex == activeCell) {
                            drawY3 = battleCell;
                        } else {
                            if (cardState[4][loopIndex] > -10) {
                                appendLog("#BA1");
                                return;
                            }
                            // The battle slot is recovered from the -10 - n marker.
                            drawY3 = -cardState[4][loopIndex] % 10;
                        }
                        if (battleSlots[drawY3][0] == -1) {
                            appendLog("#BA2");
                        } else {
                            errorStep = 1;
                            cellData[4][loopIndex][3] = line.substring(4, 7);
                            cellData[4][loopIndex][4] = line.substring(7);
                            bonusLeft[loopIndex] = 1;
                            bonusTop[loopIndex] = 8;
                            errorStep = 2;
                            // The 'a'-relative letter at position 6 becomes battle field 1.
                            battleSlots[drawY3][1] = line.charAt(6) - 97;
                            battleSlots[drawY3][6] = 0;
                            errorStep = 3;
                            if (loopIndex == activeCell) {
                                battleSlots[drawY3][2] = mapCells[cardState[4][activeCell]][2];
                                battleSlots[drawY3][3] = mapCells[cardState[4][activeCell]][3];
                            } else {
                                battleSlots[drawY3][2] = columnX[loopIndex % 7];
                                battleSlots[drawY3][3] = rowY[loopIndex / 7];
                            }
                            errorStep = 4;
                            battleSlots[drawY3][4] = battleSlots[drawY3][2];
                            battleSlots[drawY3][5] = battleSlots[drawY3][3];
                        }
                    }
                } catch (Exception e) {
                    appendLog("#BA:E4-" + errorStep + "," + line + "," + e.toString().substring(10));
                }
            }

            else if (line.startsWith("BB")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2, 4)) - 10;
                    if (cellData[4][loopIndex][0] != null) {
                        deltaX = Integer.parseInt(line.substring(4, 6)) - 10;
                        if (cellData[4][deltaX][0] != null) {
                            errorStep = 0;
                            tempText = line.substring(6, 8);
                            if (loopIndex == activeCell) {
                                drawY3 = battleCell;
                            } else {
                                if (cardState[4][loopIndex] > -10) {
                                    appendLog("#BB1");
                                    return;
                                }
                                drawY3 = -cardState[4][loopIndex] % 10;
                            }
                            if (battleSlots[drawY3][0] == -1) {
                                appendLog("#BB2");
                            } else {
                                errorStep = 1;
                                if (loopIndex == activeCell) {
                                    battleSlots[drawY3][2] = mapCells[cardState[4][activeCell]][2];
                                    battleSlots[drawY3][3] = mapCells[cardState[4][activeCell]][3];
                                } else {
                                    battleSlots[drawY3][2] = columnX[loopIndex % 7];
                                    battleSlots[drawY3][3] = rowY[loopIndex / 7];
                                }
                                errorStep = 2;
                                if (deltaX == activeCell) {
                                    battleSlots[drawY3][4] = mapCells[cardState[4][activeCell]][2];
                                    battleSlots[drawY3][5] = mapCells[cardState[4][activeCell]][3];
                                } else {
                                    battleSlots[drawY3][4] = columnX[deltaX % 7];
                                    battleSlots[drawY3][5] = rowY[deltaX / 7];
                                }
                                errorStep = 3;
                                // The attack direction runs from the attacker's position to the
                                // target's.
                                angle = battleSlots[drawY3][4] - battleSlots[drawY3][2];
                                drawX2 = battleSlots[drawY3][5] - battleSlots[drawY3][3];
                                // 八方向
                                if (angle > 0) {
                                    if (Math.abs(angle) > Math.abs(drawX2) * 2) {
                                        drawY2 = 2;
                                    } else if (Math.abs(angle) * 2 < Math.abs(drawX2)) {
                                        if (drawX2 > 0) {
                                            drawY2 = 4;
                                        } else {
                                            drawY2 = 0;
                                        }
                                    } else if (drawX2 > 0) {
                                        drawY2 = 3;
                                    } else {
                                        drawY2 = 1;
                                    }
                                } else if (Math.abs(angle) > Math.abs(drawX2) * 2) {
                                    drawY2 = 6;
                                } else if (Math.abs(angle) * 2 < Math.abs(drawX2)) {
                                    if (drawX2 > 0) {
                                        drawY2 = 4;
                                    } else {
                                        drawY2 = 0;
                                    }
                                } else if (drawX2 > 0) {
                                    drawY2 = 5;
                                } else {
                                    drawY2 = 7;
                                }

                                // The facing values for both units are set from the sector, so the
                                // two face each other.
                                switch (drawY2) {
                                    case 0:
                                        cardValue[4][loopIndex] = 1;
                                        cardValue[4][deltaX] = 7;
                                        break;
                                    case 1:
                                        cardValue[4][loopIndex] = 5;
                                        cardValue[4][deltaX] = 3;
                                        break;
                                    case 2:
                                        cardValue[4][loopIndex] = 5;
                                        cardValue[4][deltaX] = 3;
                                        break;
                                    case 3:
                                        cardValue[4][loopIndex] = 5;
                                        cardValue[4][deltaX] = 3;
                                        break;
                                    case 4:
                                        cardValue[4][loopIndex] = 7;
                                        cardValue[4][deltaX] = 1;
                                        break;
                                    case 5:
                                        cardValue[4][loopIndex] = 3;
                                        cardValue[4][deltaX] = 5;
                                        break;
                                    case 6:
                                        cardValue[4][loopIndex] = 3;
                                        cardValue[4][deltaX] = 5;
                                        break;
                                    case 7:
                                        cardValue[4][loopIndex] = 3;
                                        cardValue[4][deltaX] = 5;
                                        break;
                                    default:
                                        break;
                                }
                                if (loopIndex == activeCell || deltaX == activeCell) {
                                    mapCells[cardState[4][activeCell]][7] = cardValue[4][activeCell];
                                }
                                // 取较短的一边
                                if (Math.abs(angle) > Math.abs(drawX2)) {
                                    angle = Math.abs(drawX2);
                                } else {
                                    angle = Math.abs(angle);
                                }
                                errorStep = 4;
                                // The sector is appended as a letter 'a' + 3 times the sector, so
                                // sector 2 is 'g'.
                                tempText += (char) (drawY2 * 3 + 97);
                                cellData[4][loopIndex][3] = tempText;
                                cellData[4][loopIndex][4] = null;
                                bonusLeft[loopIndex] = 0;
                                bonusTop[loopIndex] = 0;
                                angle /= 10;
                                if (angle > 12) {
                                    angle = 12;
                                } else if (angle < 3) {
                                    angle = 3;
                                }
                                errorStep = 5;
                                battleSlots[drawY3][1] = angle;
                                battleSlots[drawY3][6] = -1;
                            }
                        }
                    }
                } catch (Exception e) {
                    appendLog("#BB:E5-" + errorStep + "," + line + "," + e.toString().substring(10));
                }
            }

            // **攻击结果
            else if (line.startsWith("BC")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2, 4)) - 10;
                    if (cellData[4][loopIndex][0] != null) {
                        deltaX = Integer.parseInt(line.substring(4, 6)) - 10;
                        if (cellData[4][deltaX][0] != null) {
                            errorStep = 0;
                            cellData[4][loopIndex][3] = line.substring(6, 9);
                            bonusLeft[deltaX] = 2;
                            bonusTop[deltaX] = 8;

                            // Codes starting with 'v' pick the hit effect and sound from the
                            // second character, 'a' to 'd'. Any other code plays the plain hit
                            // sound.
                            if (cellData[4][loopIndex][3].charAt(0) == 'v') {
                                switch (cellData[4][loopIndex][3].charAt(1)) {
                                    case 'a':
                                        bonusLeft[deltaX] = 4;
                                        bonusTop[deltaX] = 8;
                                        playSound(parrySound);
                                        break;
                                    case 'b':
                                        bonusLeft[deltaX] = 4;
                                        bonusTop[deltaX] = 8;
                                        playSound(cutSound);
                                        break;
                                    case 'c':
                                        bonusLeft[deltaX] = 4;
                                        bonusTop[deltaX] = 8;
                                        playSound(knockSound);
                                        break;
                                    case 'd':
                                        bonusLeft[deltaX] = 3;
                                        bonusTop[deltaX] = 8;
                                        playSound(dodgeSound);
                                        break;
                                    default:
                                        playSound(hitSound);
                                        break;
                                }
                            } else {
                                playSound(hitSound);
                            }

                            if (loopIndex == activeCell) {
                                drawY3 = battleCell;
                            } else {
                                if (cardState[4][loopIndex] > -10) {
                                    appendLog("#BC1");
                                    return;
                                }
                                drawY3 = -cardState[4][loopIndex] % 10;
                            }
                            if (battleSlots[drawY3][0] == -1) {
                                appendLog("#BC2");
                            } else {
                                errorStep = 1;
                                battleSlots[drawY3][1] = line.charAt(8) - 97;
                                battleSlots[drawY3][6] = 0;
                                errorStep = 2;
                                if (deltaX == activeCell) {
                                    battleSlots[drawY3][2] = mapCells[cardState[4][activeCell]][2];
                                    battleSlots[drawY3][3] = mapCells[cardState[4][activeCell]][3];
                                } else {
                                    battleSlots[drawY3][2] = columnX[deltaX % 7];
                                    battleSlots[drawY3][3] = rowY[deltaX / 7];
                                }
                                errorStep = 3;
                                battleSlots[drawY3][4] = battleSlots[drawY3][2];
                                battleSlots[drawY3][5] = battleSlots[drawY3][3];
                                errorStep = 4;
                                // An optional HP value follows from position 9. For another battle
                                // unit, the change from its last known HP is shown in field 4
                                // before the new value is stored.
                                if (colorIndex > 9) {
                                    angle = Integer.parseInt(line.substring(9));
                                    errorStep = 5;
                                    if (deltaX != activeCell && cardState[4][deltaX] <= -10) {
                                        drawX2 = -cardState[4][deltaX] % 10;
                                        cellData[4][deltaX][4] = "" + (angle - battleSlots[drawX2][7]);
                                        battleSlots[drawX2][7] = angle; // 同步HP值
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    appendLog("#BC:E6-" + errorStep + "," + line + "," + e.toString().substring(10));
                }
            }

            else if (line.startsWith("BD")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2, 3));
                    // Battle buttons 0 to 4 are accepted. A bare "BDn" clears the button. If the
                    // battle menu is open, its label updates at once.
                    if (loopIndex >= 0 && loopIndex < 5) {
                        if (colorIndex > 3) {
                            buttonTexts[7][loopIndex] = line.substring(3);
                        } else {
                            buttonTexts[7][loopIndex] = null;
                        }
                        if (actionType == 7) {
                            menuLabels[loopIndex] = buttonTexts[7][loopIndex];
                        }
                    }
                } catch (Exception e) {
                }
            }

            else if (line.startsWith("BE")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2, 3));
                    if (loopIndex >= 0 && loopIndex < 5) {
                        battleChoice = loopIndex;
                    }
                } catch (Exception e) {
                }
            }

            else if (line.startsWith("BF")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2, 3));
                    if (loopIndex >= 0 && loopIndex < 6) {
                        if (colorIndex > 3) {
                            buttonTexts[8][loopIndex] = line.substring(3);
                        } else {
                            buttonTexts[8][loopIndex] = null;
                        }
                    }
                } catch (Exception e) {
                }
            }

            else if (line.startsWith("BG")) {
                if (colorIndex == 2) {
                    loopIndex = 0;
                    while (loopIndex < 9) {
                        buttonTexts[9][loopIndex] = null;
                        loopIndex++;
                    }
                } else {
                    try {
                        // The index is tried as two digits first, then as one. If both fail,
                        // loopIndex keeps its earlier value.
                        loopIndex = Integer.parseInt(line.substring(2, 4));
                    } catch (Exception e) {
                        try {
                            loopIndex = Integer.parseInt(line.substring(2, 3));
                        } catch (Exception e1) {
                        }
                    }
                    if (loopIndex >= 0 && loopIndex <= 9) {
                        if (colorIndex > 3) {
                            // The text always starts at position 3, even when the index parsed
                            // from two digits.
                            buttonTexts[9][loopIndex] = line.substring(3);
                        } else {
                            buttonTexts[9][loopIndex] = null;
                        }
                        if (actionType == 9) {
                            menuLabels[loopIndex] = buttonTexts[9][loopIndex];
                        }
                    }
                }
            }
            else if (line.startsWith("BH")) {
                if (colorIndex > 2) {
                    battleHint = line.substring(2);
                } else {
                    battleHint = null;
                }
            }

            else if (line.startsWith("BJ")) {
                try {
                    counterA = Integer.parseInt(line.substring(2, 3));
                } catch (Exception e) {
                }
            }

            // 有内容即自动
            else if (line.startsWith("BK")) {
                if (colorIndex > 2) {
                    autoPlay = true;
                } else {
                    autoPlay = false;
                }
            }

            else if (line.startsWith("BS")) {
                try {
                    // The value is seconds from now and is stored as an absolute time in epoch
                    // seconds. An unreadable value means now.
                    deadlineA = Integer.parseInt(line.substring(2));
                } catch (Exception e) {
                    deadlineA = 0L;
                }
                deadlineA += System.currentTimeMillis() / 1000L;
            }

            else if (line.startsWith("BW")) {
                try {
                    deadlineB = Integer.parseInt(line.substring(2));
                } catch (Exception e) {
                    deadlineB = 0L;
                }
                deadlineB += System.currentTimeMillis() / 1000L;
            }

            else if (line.startsWith("GZ")) {
                toastText = "不支持的模式，须下载新客户端。请按取消键";
                // frameDelay ticks per second, so this shows the message for two seconds of ticks.
                messageUntil = currentTime + frameDelay * 2;
            }

            else if (line.startsWith("AP")) {
                if (colorIndex > 3) {
                    toastText = line.substring(2);
                    messageUntil = currentTime + frameDelay * 2;
                }
            }

            // **聊天
            else if (line.startsWith("CT")) {
                if (colorIndex > 4) {
                    try {
                        // Positions 2 and 3 are the channel. Unknown channels go to channel 0,
                        // which also records the original number.
                        loopIndex = Integer.parseInt(line.substring(2, 4)); // 频道
                        if (loopIndex >= 0 && loopIndex < chatChannelCount) {
                            deltaX = loopIndex;
                        } else {
                            deltaX = 0;
                        }

                        // The head advances before the write, so it always points at the newest
                        // entry. It wraps from chatHistorySize - 1 to 0; with 32 entries, 31 wraps
                        // to 0.
                        chatHead[deltaX]++;
                        if (chatHead[deltaX] == chatHistorySize) {
                            chatHead[deltaX] = 0;
                        }

                        if (deltaX == 0) {
                            chatHistoryIds[chatHead[deltaX]] = loopIndex;
                        }

                        chatHistory[deltaX][chatHead[deltaX]] = line.substring(4);

                        angle = chatHead[deltaX] - 1;
                        if (angle < 0) {
                            angle = chatHistorySize - 1;
                        }
                        // A reader sitting on the previous newest entry follows the new one. A
                        // reader scrolled further back stays in place.
                        if (chatChannel == deltaX && chatReadPos == angle) {
                            chatReadPos = chatHead[deltaX];
                        }

                        if (screenState == 2 && deltaX != chatChannel) {
                            chatFlags[deltaX] = true;
                        }

                        // Channel 1 shows the text as the player's speech bubble.
                        if (deltaX == 1) {
                            currentTitle = null;
                            cellData[4][activeCell][6] = line.substring(4);
                            bubbleTicks[activeCell] = 0;
                            cellStateB[activeCell] = 0;
                            // Lines containing "发|" do not vibrate.
                            if (line.indexOf("发|") == -1 && (fightMode == 0 || fightMode == 2)) {
                                vibrate(1);
                            }
                            playSound(messageSound);
                        } else {
                            chatNames[0] = chatNames[1];
                            chatSeats[0] = chatSeats[1];
                            // A '/' at position 4 means four more characters come before the name.
                            if (line.charAt(4) == '/') {
                                chatNames[1] = line.substring(8);
                            } else {
                                chatNames[1] = line.substring(4);
                            }
                            chatSeats[1] = loopIndex;
                            chatTimer = currentTime;

                            // A pending speaker set by "CG" shows the text after the first "：" in
                            // its own bubble, if it is a unit whose code starts with 'a'. The
                            // pending speaker is cleared either way.
                            if (pendingChat != -1) {
                                if (cellData[4][pendingChat][0].length() > 0 && cellData[4][pendingChat][0].charAt(0) == 'a'
                                        && (deltaX = line.indexOf("：")) >= 0) {
                                    cellData[4][pendingChat][6] = line.substring(deltaX + 1);
                                    bubbleTicks[pendingChat] = 0;
                                    cellStateB[pendingChat] = 0;
                                }
                                pendingChat = -1;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            else if (line.startsWith("CG")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2));
                    // The speaker's cell is offset by 10 like other cell numbers. Values off the
                    // board clear it.
                    pendingChat = loopIndex - 10;
                    if (pendingChat < 0 || pendingChat > 48) {
                        pendingChat = -1;
                    }
                } catch (Exception e) {
                    pendingChat = -1;
                }
            }

            else if (line.startsWith("CE")) {
                if (colorIndex > 2) {
                    chatMuted = true;
                } else {
                    chatMuted = false;
                }
            }

            else if (line.startsWith("CF")) {
                confirmFlag = true;
            }
            else if (line.startsWith("CM")) {
                cancelFlag = true;
            }

            else if (line.startsWith("FT")) {
                toastText = line.substring(2);
                messageUntil = currentTime + frameDelay * 2;
            }

            // **属性
            else if (line.startsWith("PA")) {
                try {
                    // Position 2 picks the attribute and the number follows from position 3.
                    loopIndex = Integer.parseInt(line.substring(3));
                    switch (line.charAt(2)) {
                        case '0':
                            paramZero = loopIndex;
                            break;
                        case '1':
                            hp = loopIndex;
                            break;
                        case '2':
                            paramTwo = loopIndex;
                            break;
                        case '3':
                            paramThree = loopIndex;
                            break;
                        case '4':
                            maxStamina = loopIndex;
                            // Zero is replaced by 1, so maxStamina is never zero.
                            if (maxStamina == 0) {
                                maxStamina = 1;
                            }
                            break;
                        case '5':
                            armStrength = loopIndex;
                            break;
                        case '6':
                            legStrength = loopIndex;
                            break;
                        case '7':
                            exp = loopIndex;
                            if (exp < 1000000) {
                                // 等级 = sqrt(exp / 100)，并算出本级进度百分比
                                field = (int) Math.sqrt(exp / 100);
                                deltaX = field * field * 100;
                                angle = (field + 1) * (field + 1) * 100 - deltaX;
                                scoreRemainder = (exp - deltaX) * 100 / angle;
                                break;
                            }
                            // From 1,000,000 exp onward, the level and progress are fixed at 100.
                            field = 100;
                            scoreRemainder = 100;
                            break;
                        case '8':
                            gaugeSweepA = loopIndex;
                            // gaugeSweepA is capped at 100.
                            if (gaugeSweepA > 100) {
                                gaugeSweepA = 100;
                            }
                            break;
                        case '9':
                            gaugeSweepB = loopIndex;
                            break;
                        case 'A':
                            maxMana = loopIndex;
                            // Zero is replaced by 1, so maxMana is never zero.
                            if (maxMana == 0) {
                                maxMana = 1;
                            }
                            break;
                        case 'B':
                            // The current time in milliseconds is truncated to int before the
                            // delay is added.
                            nextMealTime = (int) System.currentTimeMillis() + loopIndex * 1000;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }
            }

            else if (line.startsWith("PE")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2, 3));
                } catch (Exception e) {
                    return;
                }
                if (loopIndex < 0 || loopIndex >= buffTimes.length) {
                    return;
                }
                // "PEn" alone clears buff n.
                if (colorIndex == 3) {
                    buffTimes[loopIndex] = 0;
                    buffTexts[loopIndex] = null;
                } else {
                    // The duration may be three, two or one digits. Wider forms are tried first,
                    // and the remaining text is the label.
                    try {
                        buffTimes[loopIndex] = Integer.parseInt(line.substring(3, 6));
                        buffTexts[loopIndex] = line.substring(6);
                    } catch (Exception e) {
                        try {
                            buffTimes[loopIndex] = Integer.parseInt(line.substring(3, 5));
                            buffTexts[loopIndex] = line.substring(5);
                        } catch (Exception e1) {
                            try {
                                buffTimes[loopIndex] = Integer.parseInt(line.substring(3, 4));
                                buffTexts[loopIndex] = line.substring(4);
                            } catch (Exception e2) {
                                appendLog("#GPE-" + line);
                            }
                        }
                    }
                }
                // blinkEnabled is set when any active buff has 10 or fewer left.
                loopIndex = 0;
                blinkEnabled = false;
                while (loopIndex < 5) {
                    if (buffTexts[loopIndex] != null && buffTimes[loopIndex] <= 10) {
                        blinkEnabled = true;
                        return;
                    }
                    loopIndex++;
                }
                return;
            }

            else if (line.startsWith("PQ")) {
                switch (line.charAt(2)) {
                    case '0':
                        resetSelection();
                        if (colorIndex > 3) {
                            cachedText = line.substring(3);
                            currentTitle = cachedText;
                            playSound(getItemSound);
                        }
                        break;
                    case '1':
                        currentTitle = line.substring(3);
                        toastText = currentTitle;
                        messageUntil = currentTime + frameDelay * 3;
                        break;
                    case '2':
                        if (colorIndex == 3) {
                            expectedCmd = "";
                        } else {
                            // The form is command_room_seat. Without both underscores the branch
                            // stops before touching focusIndex.
                            loopIndex = line.indexOf("_");
                            if (loopIndex == -1) {
                                break;
                            }
                            expectedCmd = line.substring(3, loopIndex);
                            String rest = line.substring(loopIndex + 1);
                            loopIndex = rest.indexOf("_");
                            if (loopIndex == -1) {
                                break;
                            }
                            try {
                                roomId = Integer.parseInt(rest.substring(0, loopIndex));
                                roomSeat = Integer.parseInt(rest.substring(loopIndex + 1));
                                rotateTowardTarget();
                            } catch (Exception e) {
                            }
                        }
                        // Focus -1 makes the cursor follow units by name, as in "AO" and "PQ3".
                        focusIndex = -1;
                        break;
                    case '3':
                        cmdArg = line.substring(3);
                        if (focusIndex == -1) {
                            loopIndex = 0;
                            // The first unit whose name equals the argument gets the cursor. Cells
                            // marked with "" by "AG" are skipped.
                            while (loopIndex < 49) {
                                if (cellData[4][loopIndex][0] != null && cellData[4][loopIndex][0].length() > 0 && cmdArg.equals(cellData[4][loopIndex][1])) {
                                    currentMenuId = loopIndex;
                                    break;
                                }
                                loopIndex++;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            else if (line.startsWith("IN")) {
                inquiryText = line.substring(2);
                replyReady = true;
                activity.postMessageTwo();
            }

            else if (line.startsWith("IG")) {
                if (colorIndex > 2) {
                    flagO = true;
                } else {
                    flagO = false;
                }
                // The current screen is saved so that it can be restored after screen 4.
                nextPhase = screenState;
                screenState = 4;
            }
            else if (line.startsWith("NC")) {
                activity.loadFailed = false;
            }
            else if (line.startsWith("RP")) {
                toastText = "请牢记你的账号和密码";
                messageUntil = currentTime + frameDelay * 2;
                // 改写为一条聊天指令再处理一次
                line = "CT00您的账号 " + activity.accountId + "(" + activity.accountName
                        + ")，请牢记，以便跨平台登录";
                continue;
            }
            else if (line.startsWith("LO")) {
                // The server text after "LO" becomes the error shown to the user.
                disconnect();
                errorText = line.substring(2);
                activity.postMessageOne();
            }
            return;
        }
    }
}
