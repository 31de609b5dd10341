package ace.game;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.View;
import java.io.InputStream;
import java.util.TimeZone;
import java.util.Timer;

/**
 * Game surface: tick() advances state and drains the incoming command queue once per timer step,
 * and onDraw() paints the connection screens for phase 0 and phase 1 over the background.
 */
public final class GameView extends View {
	int barHeight;
	int cellWidth;
	int cellHeight;
	SocketThread connection;
	String command;
	String outgoingBuffer;
	int gridRow;
	int gridCol;
	String dotsText;
	String selectedText;
	String downloadKey;
	int dotCount;
	int deltaX;
	int angle;
	int animFrame;
	int errorStep;
	int pageOffset;
	Bitmap background;
	int scrollOffset;
	int scrollHeight;
	Timer timer = new Timer();
	TimeZone timeZone = TimeZone.getDefault();
	Runtime runtime = Runtime.getRuntime();
	int drawPhase = 0;
	int dealState = 0;
	int debugStep = 0;
	int pendingTextCount = 0;
	int screenWidth = 0;
	int screenHeight = 0;
	int centerX = 0;
	int centerY = 0;
	int rowHeight = 40;
	int entityHeight = 0;
	int entityWidth = 0;
	int moveSpeed = 35;
	/**
	 * frameDelay is the number of ticks per second, so intervals below are written as multiples of
	 * it. For example, if tickMillis were 50, frameDelay would be 20, and frameDelay * 20 would be
	 * 400 ticks, about 20 seconds.
	 */
	int frameDelay = 1000 / tickMillis;
	int frameCount = 0;
	int tickCount = 0;
	int phase = 0;
	int gamePage = 0;
	int soundMode = 0;
	int awaitTicks = 0;
	int entityCount = 0;
	int baselineOffset = 0;
	int lineSpacing = 0;
	int bufferSize = 512;
	int outputCount = 0;
	int queueStart = 0;
	int selfIndex = -1;
	int activeCell = -1;
	int defaultFontSize = 24;
	int battleCell = -1;
	int moveDirection = 0;
	int freezeTicks = 0;
	int highlightRow = -1;
	int highlightTicks = 0;
	int stepCount = 0;
	int animStep = 0;
	int pauseTicks = 0;
	int actionType = -1;
	int historySize = 32;
	int channelCount = 7;
	int lastSendTime = 0;
	int heroSlots = 4;
	int[] chatHead = new int[channelCount];
	int[] cellStatus = new int[9];
	int[] bonusLeft = new int[49];
	int[] bonusTop = new int[49];
	int[] cellTimes = new int[49];
	int[] colors = new int[20];
	int[][] cardState;
	int[][] blocked;
	int[][] pieceTypes;
	int[][] coordCache;
	int[][] battleSlots;
	long idleStartMs;
	String statusText;
	String chatText;
	String inputText;
	String tempText;
	String baseUrl;
	String deviceInfo;
	String[] messageBuffer;
	String[][] chatHistory;
	String[][][] cellData;
	boolean layoutFrozen;
	boolean replyReady;
	boolean busy;
	boolean dragging;
	boolean drawingSuspended;
	boolean skipDownloads;
	boolean active;
	boolean[] cellFlags;
	boolean tempFlag;
	private MediaPlayer mediaPlayer;
	Paint paint;
	Ace activity;
	HeartbeatTask controller;
	AssetManager assets;
	int loopIndex;
	InputStream stream;
	int textSize;

	/**
	 * Runs once per timer step. It returns at once unless phase is 2, and the busy flag keeps one
	 * call from overlapping with the one before it.
	 */
	public final void tick() {
		try {
			frameCount++;
			if (phase != 2) {
				if (phase == 1) {
					// The check uses ==, so the timeout fires only on the exact tick and
					// frameCount is never reset here.
					if (frameCount == frameDelay * 20) {
						connection.retry = false;
						inputText = "连接超时，请检查网络";
					}
					// Repaints twice a second while connecting, which drives the dot animation in
					// onDraw.
					if (frameCount * 2 % frameDelay == 0) {
						postInvalidate();
					}
				}
				return;
			}

			// 上一次处理尚未结束
			if (busy) {
				// If the previous tick is still running, this counts skipped ticks. After about
				// ten skips, busy is cleared by force so a stuck tick cannot stall the loop for
				// good.
				if (dealState <= 0) {
					dealState = 1;
					appendLog("#TB");
				} else if (dealState > 9) {
					busy = false;
					dealState = 0;
					appendLog("#TB-E");
				} else {
					dealState++;
				}
				return;
			}

			dealState = 0;
			busy = true;
			drawPhase = 0;
			animFrame = frameCount / 2 / 3;

			if (!skipDownloads && statusText.length() > 0) {
				// statusText holds 4-character keys separated by one character, so each pass takes
				// one key and drops five characters. A remainder shorter than four characters
				// throws, and the outer catch logs it.
				downloadKey = statusText.substring(0, 4);
				new ImageDownloadThread(this, downloadKey);
				statusText = statusText.substring(5);
				chatText = new StringBuilder(String.valueOf(chatText)).append(downloadKey).append(",").toString();
			}

			// A press held longer than 200 ms becomes a drag, with vibration unless soundMode is
			// 3.
			if (idleStartMs > 0L && !dragging && System.currentTimeMillis() - idleStartMs > 200L) {
				dragging = true;
				if (soundMode != 3) {
					vibrate(4);
				}
			}

			drawPhase = 1;
			// The network bookkeeping below runs once per second.
			if (frameCount % frameDelay == 0) {
				if (awaitTicks != 0) {
					// awaitTicks counts seconds spent waiting for a reply. After more than 30 the
					// connection is rebuilt, and busy is cleared here because this path returns
					// early.
					if (awaitTicks > 30) { // 连接超时
						disconnect();
						connect();
						inputText = "重连中……";
						postInvalidate();

						busy = false;
						return;
					}

					if (!replyReady && gamePage != 4) {
						awaitTicks++;
					}
				} else {
					tickCount++;
					if (gamePage == 1 && actionType == -1) {
						// On page 1 with no action, a full minute without sending queues "n" and
						// leaves the page.
						if (frameCount - lastSendTime > frameDelay * 60) {
							queueCommand("n\n");
							gamePage = 0;
						}
					} else {
						outgoingBuffer = "";
						if (pendingTextCount > 0 && tickCount % 3 == 0) {
							outgoingBuffer = new StringBuilder(String.valueOf(outgoingBuffer)).append("y W").append(tempText).append("\n").toString();
							tempText = "";
							pendingTextCount = 0;
						}
						// cellData[4][activeCell] is indexed before the check completes, so
						// activeCell must be a valid index whenever it differs from selfIndex.
						if (activeCell != selfIndex && tickCount % 6 == 0 && cellData[4][activeCell][0] == null) {
							outgoingBuffer = new StringBuilder(String.valueOf(outgoingBuffer)).append("d ").append(activeCell).append("\n").toString();
						}

						// "l" is sent about every 18 seconds, and tickCount restarts from 0
						// afterwards.
						if (tickCount > 17) {
							outgoingBuffer = new StringBuilder(String.valueOf(outgoingBuffer)).append("l\n").toString();
							tickCount = 0;
						}

						if (outgoingBuffer.length() > 0) {
							queueCommand(outgoingBuffer);
							// Starts awaitTicks at 3 rather than 1, so after a send the rebuild
							// happens about 28 seconds later instead of 30.
							awaitTicks = 3;
						}
					}
				}
			}

			drawPhase = 2;
			if (!active) {
				try {
					debugStep = 1000;
					for (loopIndex = stepCount; loopIndex > 0;) {
						loopIndex--;
						// Column 6 of coordCache is a countdown: -2 means waiting for input, a
						// positive value means frames left in a move, and 0 means the move just
						// ended. Columns 2 and 3 hold the current X and Y, and columns 4 and 5
						// hold the target X and Y.
						if (coordCache[loopIndex][0] == 4 && coordCache[loopIndex][1] == selfIndex) {
							debugStep = 1001;
							if (coordCache[loopIndex][6] == -2) {
								if (idleStartMs <= 0L && freezeTicks <= 0) {
									coordCache[loopIndex][6] = -1;
								} else if (System.currentTimeMillis() - idleStartMs >= 200L) {
									tempFlag = false;
									switch (moveDirection) {
									case 1:
										tempFlag = tryStep();
										break;
									case 3:
										tempFlag = moveLeft();
										break;
									case 5:
										tempFlag = moveRight();
										break;
									case 7:
										tempFlag = moveDown();
										break;
									default:
										break;
									}
									if (!tempFlag) {
										// A step that fails retries after a fifth of a second.
										coordCache[loopIndex][6] = frameDelay / 5;// 重新等待
									}
								}
							// 向目标位置移动
							} else if (coordCache[loopIndex][6] > 0) {
								debugStep = 1002;
								if (coordCache[loopIndex][7] > 8) {
									if (coordCache[loopIndex][0] == 4) {
										coordCache[loopIndex][9] -= moveSpeed * 4 / frameDelay;
									} else {
										coordCache[loopIndex][9] += moveSpeed * 4 / frameDelay;
									}
								} else {
									// Integer division covers the remaining distance in equal
									// shares, and this step is always taken while column 6 is
									// above 0, so it never divides by zero.
									coordCache[loopIndex][2] += (coordCache[loopIndex][4] - coordCache[loopIndex][2]) / coordCache[loopIndex][6];
									coordCache[loopIndex][3] += (coordCache[loopIndex][5] - coordCache[loopIndex][3]) / coordCache[loopIndex][6];
									if (frameCount % 2 == 0) {
										// Column 10 is an animation frame that cycles 0 to 5 every
										// two ticks.
										coordCache[loopIndex][10]++;
										if (coordCache[loopIndex][10] == 6) {
											coordCache[loopIndex][10] = 0;
										}
									}
								}
								coordCache[loopIndex][6]--;
							} else if (coordCache[loopIndex][6] == 0) {
								if (idleStartMs <= 0L && freezeTicks <= 0) {
									coordCache[loopIndex][10] = -1;
									if (cellStatus[4] == 1 && blocked[coordCache[loopIndex][0]][coordCache[loopIndex][1]] != 1 || coordCache[loopIndex][7] > 8) {
										coordCache[loopIndex][7] = 0;
									}
								} else {
									debugStep = moveDirection;
									tempFlag = false;
									switch (moveDirection) {
									case 1:
										tempFlag = tryStep();
										break;
									case 3:
										tempFlag = moveLeft();
										break;
									case 5:
										tempFlag = moveRight();
										break;
									case 7:
										tempFlag = moveDown();
										break;
									default:
										break;
									}
									debugStep = 1003;
									if (tempFlag) {
										// When column 6 is 0, these lines divide by zero. The
										// catch below logs that under the #A code.
										coordCache[loopIndex][2] += (coordCache[loopIndex][4] - coordCache[loopIndex][2]) / coordCache[loopIndex][6];
										coordCache[loopIndex][3] += (coordCache[loopIndex][5] - coordCache[loopIndex][3]) / coordCache[loopIndex][6];
									} else {
										coordCache[loopIndex][6] = frameDelay / 5;// 重新等待
									}
									if (frameCount % 2 == 0) {
										coordCache[loopIndex][10]++;
										if (coordCache[loopIndex][10] == 6) {
											coordCache[loopIndex][10] = 0;
										}
									}
								}
								coordCache[loopIndex][6]--;
							}
						} else { // 非我方的其它移动
							debugStep = 1005;
							if (coordCache[loopIndex][6] > 0) {
								debugStep = 1006;
								if (coordCache[loopIndex][7] > 8) {
									if (coordCache[loopIndex][0] == 4) {
										coordCache[loopIndex][9] -= moveSpeed * 4 / frameDelay;
									} else {
										coordCache[loopIndex][9] += moveSpeed * 4 / frameDelay;
									}
								} else {
									tempFlag = false;
									deltaX = coordCache[loopIndex][4] - coordCache[loopIndex][2];
									// Moves at least 3 pixels per tick, and snaps to the target
									// once within 3 pixels. For example, a distance of 10 with 5
									// ticks left gives a step of 2, which is raised to 3.
									if (Math.abs(deltaX) > 3) {
										angle = deltaX / coordCache[loopIndex][6];
										if (Math.abs(angle) < 3) {
											angle = (deltaX > 0 ? 3 : -3);
										}
										coordCache[loopIndex][2] += angle;
									} else {
										tempFlag = true;
										coordCache[loopIndex][2] = coordCache[loopIndex][4]; // X到达目标位置
									}

									deltaX = coordCache[loopIndex][5] - coordCache[loopIndex][3];
									if (Math.abs(deltaX) > 3) {
										angle = deltaX / coordCache[loopIndex][6];
										if (Math.abs(angle) < 3) {
											angle = (deltaX > 0 ? 3 : -3);
										}
										coordCache[loopIndex][3] += angle;
									} else {
										if (tempFlag) { // X、Y均已到达目标位置
											// Once both axes have arrived, the countdown is set to
											// 1 so that the decrement below ends the move on this
											// tick.
											coordCache[loopIndex][6] = 1;
										}
										coordCache[loopIndex][3] = coordCache[loopIndex][5]; // Y到达目标位置
									}

									if (frameCount % 2 == 0) {
										coordCache[loopIndex][10]++;
										if (coordCache[loopIndex][10] == 6) {
											coordCache[loopIndex][10] = 0;
										}
									}
								}
								coordCache[loopIndex][6]--;
							} else {
								// When column 8 is empty the move is finished: the board slot is
								// freed and the result is reported. Otherwise column 8 is queued
								// as the next move in column 7, and it runs faster, over half a
								// second, when its value is above 7.
								if (coordCache[loopIndex][8] <= 0) {
									debugStep = 10080;
									errorStep = 10;
									deltaX = coordCache[loopIndex][0];
									angle = coordCache[loopIndex][1];
									if (deltaX == 9) {
										cellData[9][angle][0] = null;
									} else {
										cardState[deltaX][angle] = -1;
										if (coordCache[loopIndex][7] <= 8 && cellStatus[deltaX] != 1) {
											pieceTypes[deltaX][angle] = coordCache[loopIndex][7];
										} else {
											pieceTypes[deltaX][angle] = 0;
										}
									}

									sendPieceCommand(loopIndex);
								} else {
									debugStep = 1007;
									if (coordCache[loopIndex][8] > 7) {
										coordCache[loopIndex][6] = frameDelay / 2;
									} else {
										coordCache[loopIndex][6] = frameDelay;
									}

									coordCache[loopIndex][7] = coordCache[loopIndex][8];
									coordCache[loopIndex][8] = 0;
									coordCache[loopIndex][9] = 0;
									coordCache[loopIndex][10] = 0;
								}
							}
						}
					}
					debugStep = 2000;
					for (loopIndex = 0; loopIndex < entityCount; loopIndex++) {
						if (battleSlots[loopIndex][0] < 0) {
							// A negative owner in column 0 is only logged, and that slot is not
							// advanced.
							appendLog(new StringBuilder("#Bbta").append(battleSlots[loopIndex][0]).append("/").append(loopIndex).append("@2").toString());
						} else if (battleSlots[loopIndex][1] >= 0) {
							debugStep = 2001;
							if (battleSlots[loopIndex][1] <= 0) {
								battleSlots[loopIndex][3] = screenHeight;
							} else {
								debugStep = 2002;
								deltaX = battleSlots[loopIndex][4] - battleSlots[loopIndex][2]; // 目标X
								if (deltaX != 0) {
									battleSlots[loopIndex][2] += deltaX / battleSlots[loopIndex][1];
								}
								deltaX = battleSlots[loopIndex][5] - battleSlots[loopIndex][3]; // 目标Y
								if (deltaX != 0) {
									battleSlots[loopIndex][3] += deltaX / battleSlots[loopIndex][1];
								}
								if (battleSlots[loopIndex][6] >= 0) {
									battleSlots[loopIndex][6]++;
								}
							}
							debugStep = 2003;
							battleSlots[loopIndex][1]--;
						}
					}
				} catch (Exception e) {
					// debugStep tells the handler which loop failed. Values below 1000 point to
					// movement helpers, since debugStep is set to moveDirection just before the
					// move call.
					if (debugStep < 1000) {
						appendLog(new StringBuilder("#AS:").append(debugStep).append(",").append(moveDirection).append(",").append(heroSlots).append(",").append(activeCell).append(",").append(defaultFontSize).append(",").append(e.toString().substring(10)).toString());
					} else if (debugStep >= 10080) {
						appendLog(new StringBuilder("#AX").append(debugStep).append(",").append(loopIndex).append(",").append(deltaX).append(",").append(angle).append(",").append(e.toString().substring(10)).toString());
					} else {
						appendLog(new StringBuilder("#A").append(debugStep).append(",").append(e.toString().substring(10)).toString());
					}
				}
			}

			if (highlightTicks > 0) {
				if (highlightTicks > 1) {
					highlightTicks--;
				} else {
					highlightRow = -1;
					highlightTicks = 0;
				}
			}
			if (animStep > 0) {
				animStep--;
			}
			if (pauseTicks > 0) {
				pauseTicks--;
			}
			// 49个格子的计时递减
			for (loopIndex = 49; loopIndex > 0;) {
				loopIndex--;
				if (cellTimes[loopIndex] > 0) {
					cellTimes[loopIndex]--;
				}
				if (bonusTop[loopIndex] > 0) {
					bonusTop[loopIndex]--;
					if (bonusTop[loopIndex] == 0) {
						bonusLeft[loopIndex] = 0;
					}
				}
			}

			drawPhase = 3;
			if (phase == 2) {
				// queueStart and outputCount only grow. Messages sit in a ring of bufferSize
				// slots, so a producer running more than bufferSize messages ahead overwrites ones
				// not yet handled.
				for (; queueStart < outputCount; queueStart++) {
					try {
						handleCommand(messageBuffer[queueStart % bufferSize]);
					} catch (Exception e) {
						appendLog(new StringBuilder("#G").append(messageBuffer[queueStart % bufferSize]).append(",").append(e.toString().substring(10)).toString());
					}
				}
			}

			drawPhase = 4;
			if (!active && !layoutFrozen) {
				// 按Y坐标冒泡排序
				for (loopIndex = stepCount - 1; loopIndex > 0;) {
					tempFlag = true;
					for (deltaX = 1; deltaX <= loopIndex; deltaX++) {
						angle = deltaX - 1;
						if (coordCache[angle][3] > coordCache[deltaX][3]) {
							cardState[coordCache[deltaX][0]][coordCache[deltaX][1]] = angle;
							cardState[coordCache[angle][0]][coordCache[angle][1]] = deltaX;
							swapPieceRows(deltaX, angle);
							tempFlag = false;
						}
					}
					if (tempFlag) {
						break;
					}
					loopIndex--;
				}

				drawPhase = 5;
				try {
					// 按Y坐标冒泡排序
					for (loopIndex = entityCount - 1; loopIndex > 0;) {
						tempFlag = true;
						for (deltaX = 1; deltaX <= loopIndex; deltaX++) {
							angle = deltaX - 1;
							drawPhase = 51;
							if (battleSlots[angle][3] > battleSlots[deltaX][3]) {
								drawPhase = 52;
								if (battleSlots[angle][0] == selfIndex) {
									drawPhase = 53;
									cardState[4][battleSlots[deltaX][0]] = -10 - angle;
									drawPhase = 54;
									battleCell = deltaX;
								} else if (battleSlots[deltaX][0] == selfIndex) {
									drawPhase = 55;
									battleCell = angle;
									cardState[4][battleSlots[angle][0]] = -10 - deltaX;
									drawPhase = 56;
								} else {
									drawPhase = 57;
									cardState[4][battleSlots[deltaX][0]] = -10 - angle;
									drawPhase = 58;
									cardState[4][battleSlots[angle][0]] = -10 - deltaX;
								}
								drawPhase = 59;
								swapPieceTableAlt(deltaX, angle);
								drawPhase = 591;
								tempFlag = false;
							}
						}
						if (tempFlag) {
							break;
						}
						loopIndex--;
					}
				} catch (Exception e) {
					appendLog(new StringBuilder("#BSort-").append(drawPhase).append(",").append(entityCount).append(",").append(loopIndex).append(",").append(deltaX).append("/").append(battleSlots[deltaX][0]).append("/").append(battleSlots[angle][0]).append(",").append(e.toString().substring(10)).toString());
				}

				drawPhase = 6;
				// While waiting for a reply, the full frame is drawn only once per second.
				if (!drawingSuspended && (!replyReady || frameCount % frameDelay <= 0)) {
					try {
						drawFrame();
					} catch (Exception e) {
						if (debugStep == 0) {
							appendLog(new StringBuilder("#P0,").append(selfIndex).append(",").append(e.toString().substring(10)).toString());
						} else if (debugStep == 21) {
							appendLog(new StringBuilder("#P21,").append(active).append(",").append(selfIndex).append(",").append(cardState[4][selfIndex]).append(",").append(pageOffset).append(",").append(coordCache[pageOffset][0]).append("|").append(coordCache[pageOffset][1]).append(",").append(e.toString().substring(10)).toString());
						} else if (debugStep == 51) {
							appendLog(new StringBuilder("#P51,").append(gridRow).append("|").append(gridCol).toString());
						} else {
							appendLog(new StringBuilder("#P").append(debugStep).append(",").append(e.toString().substring(10)).toString());
						}
					}
					busy = false;
					postInvalidate();
					return;
				}
				busy = false;
				return;
			}
			busy = false;
		} catch (Exception e) {
			// The substring(10) calls in the log lines assume every exception text is longer than
			// 10 characters. A shorter text throws inside a catch, and that second exception
			// escapes tick.
			appendLog(new StringBuilder("#T").append(drawPhase).append(",").append(busy).append(",").append(active).append(",").append(e.toString().substring(10)).toString());
		}
	}

	/**
	 * During play, a lost connection reconnects straight away. Otherwise the text is kept for the
	 * phase 0 screen, which asks the user to retry.
	 */
	public final void showMessage(String text) {
		boolean isOnPlay = (phase == 2);
		disconnect();
		if (isOnPlay) {
			connect();
		} else {
			inputText = text;
		}
	}

	public final void resetSlots() {
		for (int i = 0; i < channelCount; i++) {
			cellFlags[i] = false;
			chatHead[i] = 0;
			for (int j = 0; j < historySize; j++) {
				chatHistory[i][j] = "";
			}
		}
	}

	public final void connect() {
		// Stops the old thread before a new one replaces it.
		if (connection != null && connection.running) {
			connection.retry = false;
			connection.running = false;
		}

		phase = 1;
		// The handshake line is built as accountId_token_flag_deviceInfo_width_height, ending with
		// a newline. The flag is 6 after a load failure and 0 otherwise.
		selectedText = new StringBuilder(String.valueOf(baseUrl)).append(activity.accountId).append("_").append(activity.token).toString();
		if (activity.loadFailed) {
			selectedText = new StringBuilder(String.valueOf(selectedText)).append("_6_").toString();
		} else {
			selectedText = new StringBuilder(String.valueOf(selectedText)).append("_0_").toString();
		}

		selectedText = new StringBuilder(String.valueOf(selectedText)).append(deviceInfo).append("_").append(screenWidth).append("_").append(screenHeight).append("\n").toString();
		connection = new SocketThread(this, selectedText);
		inputText = "连接中，请稍候";
	}

	public final void destroy() {
		timer.cancel();
		if (connection != null && connection.running) {
			// Sets command to "z", which appears to be a final command for the socket thread to
			// send as it stops.
			command = "z\n";
			connection.running = false;
		}
		mediaPlayer.release();
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		try {
			canvas.drawBitmap(background, 0.0F, 0.0F, null);
			switch (phase) {
			case 0:
				canvas.drawARGB(100, 0, 0, 0);
				paint.setColor(colors[15]);
				paint.setTextSize(textSize);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(inputText, centerX, centerY - baselineOffset, paint);
				canvas.drawText("重连：点击屏幕左半、或左方向键", centerX, centerY + lineSpacing - baselineOffset, paint);
				canvas.drawText("退出：点击屏幕右半、或右方向键", centerX, centerY + lineSpacing * 2 - baselineOffset, paint);
				break;
			case 1:
				canvas.drawARGB(100, 0, 0, 0);
				paint.setColor(colors[15]);
				paint.setTextSize(textSize);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(inputText, centerX, centerY - baselineOffset, paint);
				// 连接中的省略号动画
				dotsText = "...";
				// Draws 4 to 9 dots in total, with one dot added every half second.
				dotCount = frameCount * 2 / frameDelay % 6 + 1;
				while (dotCount > 0) {
					dotCount--;
					dotsText = new StringBuilder(String.valueOf(dotsText)).append(".").toString();
				}
				canvas.drawText(dotsText, centerX, centerY + lineSpacing - baselineOffset, paint);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			appendLog("#p" + e.toString().substring(10));
		}
	}
}
