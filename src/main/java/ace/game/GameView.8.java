package ace.game;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import java.util.TimeZone;

/**
 * A custom view that draws the whole game screen into an offscreen bitmap. Drawing state is kept
 * in fields and reused between passes, so the order of statements matters.
 */
public final class GameView extends View {
  int mapX;
  int mapY;
  int targetIconDx;
  int targetIconDy;
  int mapOffsetX;
  int mapOffsetY;
  int panelAnimY;
  int textSize;
  Session session;
  int chatHead;
  int selectedLine;
  String trackTarget;
  String lastMessage;
  String centerLabel;
  Path path;
  char entityKind;
  String text;
  String segment;
  String lineText;
  Canvas bufferCanvas;
  int iterRow;
  int iterJ;
  int iterK;
  int drawX;
  int drawY;
  int labelColor;
  int panelTop;
  int blinkTick;
  int originX;
  int originY;
  int cursorX;
  int cursorY;
  int leftX;
  int rowY;
  int drawnSprites;
  RectF rect;
  Canvas screenCanvas;
  Bitmap bufferBitmap;
  Bitmap targetIcon;
  Bitmap iconBitmap;
  int viewMode;
  TimeZone timeZone = TimeZone.getDefault();
  int stageIndex = 0;
  int debugStep = 0;
  int stageCount = 0;
  int stageTotal = 0;
  int screenWidth = 0;
  int screenHeight = 0;
  int centerX = 0;
  int centerY = 0;
  int tabHeight = 40;
  int boardBottom = 0;
  int chatOffset = 0;
  int targetId = -2;
  int margin = 20;
  int ticksPerSecond = 1000 / frameMillis;
  int tick = 0;
  int toastUntil = 0;
  int panelMode = 0;
  int combatState = 0;
  int controlMode = 0;
  int feedbackMode = 0;
  int networkDelay = 0;
  int drawnEffects = 0;
  int iconSize = 80;
  int buttonSize = 60;
  int buttonInset = 0;
  int smallButtonSize = 50;
  int gridSize = 40;
  int dotSize = 6;
  int tabWidth = 40;
  int slotWidth = 30;
  int slotHeight = 40;
  int titleDescent = 0;
  int titleHeight = 0;
  int lineDescent = 0;
  int lineHeight = 0;
  int selfIndex = -1;
  int panelAnim = 0;
  int panelAnimX = 0;
  int panelKind = 0;
  int selectedIndex = 0;
  int slideFrames = 0;
  int slideStep = 0;
  int panelAction = -1;
  int mapScale = 3;
  int historySize = 32;
  int tabCount = 7;
  int maxWrapLines = 6;
  int currentTab = 0;
  int statusTick = 0;
  int timeOffset = 0;
  int pressedId = -1;
  int itemCount = 2;
  int equipCursor = -1;
  int manaPercent = 0;
  int healthPercent = 0;
  int expPercent = 0;
  int progressValue = 0;
  int progressMax = 1;
  int statusValue = 0;
  int targetX = 0;
  int targetY = 0;
  int touchX = -1;
  int touchY = -1;
  int[] lineColors = new int[historySize];
  int[] tabTail = new int[tabCount];
  int[] optionCounts = new int[11];
  int[] statusColors = new int[2];
  int[] cellOverlay = new int[9];
  int[] cellState = new int[9];
  int[] slotTimers = new int[5];
  int[] colors = new int[20];
  int[][] cellSprites;
  int[][] slotPositions;
  int[][] spriteOffsets;
  long countdownEnd;
  long cooldownEnd;
  long pressStartTime;
  String panelTitle;
  String panelText;
  String panelUrl;
  String levelLabel;
  String toastText;
  String mapIcon;
  String mapName;
  String[] equipIcons;
  String[] optionLabels;
  String[] optionIcons;
  String[] statusLines;
  String[] wrapLines;
  String[][] chatHistory;
  String[][] menuLabels;
  String[][][] cellEntities;
  boolean compactLayout;
  boolean showExtraAction;
  boolean hasEvent;
  boolean hasTask;
  boolean hasMessage;
  boolean alertFlash;
  boolean showHighlight;
  boolean menuOpen;
  boolean[] tabUnread;
  int viewCell;
  boolean iconFlag;
  int pendingCount;
  int menuSelection;
  Paint paint;
  Bitmap[] tabIcons;
  Bitmap[] slotBitmaps;
  Bitmap[] modeIcons;
  Bitmap[] buttonIcons;
  Bitmap[] directionIcons;
  Bitmap[] panelBitmaps;
  Bitmap[] statusIcons;
  Ace ace;
  AssetManager assets;
  int iterI;
  Bitmap playerMarker;
  Bitmap mapFrame;
  Bitmap targetMarker;
  Bitmap highlightBitmap;
  int vibrateMillis;
  int cellWidth;
  int cellHeight;
  int titleTextSize;

  // Renders the board, the active panel and the overlays into the back buffer, then copies it to the screen.
  private void drawFrame() {
    // debugStep is updated through the frame so that its last value shows how far drawing got.
    // Some loops increment it once per slot.
    debugStep = 0;
    // The board origin is chosen so the player's sprite in the centre cell (index 4) lands on the
    // screen centre, shifted by that sprite's offsets (entries 2 and 3). selfIndex must already be
    // a valid slot here, because its starting value of -1 would throw.
    originX = centerX - cellWidth - spriteOffsets[cellSprites[4][selfIndex]][2];
    originY = centerY - cellHeight - spriteOffsets[cellSprites[4][selfIndex]][3];
    debugStep = 1;
    bufferCanvas.drawRGB(0, 0, 0);
    drawnSprites = 0;
    drawnEffects = 0;
    paint.setTextSize(textSize);
    paint.setTextAlign(Paint.Align.CENTER);
    cursorY = originY;
    iterI = 0;
    // Rows are painted top to bottom, and each row goes ground and base, then 7 layers, then top.
    // A lower row therefore covers sprites that stick down from the row above. Row 0 needs no
    // overlay check.
    while (iterI < 3) {
      cursorX = originX + iterI % 3 * cellWidth;
      drawCellGround();
      drawCellBase();
      iterI++;
    }
    iterJ = 0;
    // Each of the 7 layer passes covers all three cells of the row before the next layer starts.
    // Layer k of a neighbouring cell can then sit over layer k-1 of this cell.
    while (iterJ < 7) {
      iterI = 0;
      while (iterI < 3) {
        cursorX = originX + iterI % 3 * cellWidth;
        drawCellLayer();
        iterI++;
      }
      iterJ++;
    }
    iterI = 0;
    while (iterI < 3) {
      cursorX = originX + iterI % 3 * cellWidth;
      drawCellTop();
      iterI++;
    }
    iterRow = 1;
    while (iterRow < 3) {
      cursorY = originY + iterRow * cellHeight;
      iterI = iterRow * 3;
      while (iterI < (iterRow + 1) * 3) {
        // Bottom-row cells with a non-zero overlay are left out of this pass. They are drawn by
        // themselves after rows 1 and 2 are finished, so they end up on top of everything above
        // them.
        if (iterRow != 2 || cellOverlay[iterI] == 0) {
          cursorX = originX + iterI % 3 * cellWidth;
          drawCellGround();
        }
        iterI++;
      }
      iterRow++;
    }
    iterRow = 1;
    while (iterRow < 3) {
      cursorY = originY + iterRow * cellHeight;
      iterI = iterRow * 3;
      while (iterI < (iterRow + 1) * 3) {
        if (iterRow != 2 || cellOverlay[iterI] == 0) {
          cursorX = originX + iterI % 3 * cellWidth;
          drawCellBase();
        }
        iterI++;
      }
      iterJ = 0;
      while (iterJ < 7) {
        iterI = iterRow * 3;
        while (iterI < (iterRow + 1) * 3) {
          if (iterRow != 2 || cellOverlay[iterI] == 0) {
            cursorX = originX + iterI % 3 * cellWidth;
            drawCellLayer();
          }
          iterI++;
        }
        iterJ++;
      }
      iterI = iterRow * 3;
      while (iterI < (iterRow + 1) * 3) {
        if (iterRow != 2 || cellOverlay[iterI] == 0) {
          cursorX = originX + iterI % 3 * cellWidth;
          drawCellTop();
        }
        iterI++;
      }
      iterRow++;
    }
    // This is the deferred pass for overlaid bottom-row cells. It keeps the ground, base, 7 layers
    // and top order that every other row uses.
    cursorY = originY + cellHeight * 2;
    iterI = 6;
    while (iterI < 9) {
      if (cellOverlay[iterI] != 0) {
        cursorX = originX + iterI % 3 * cellWidth;
        drawCellGround();
        drawCellBase();
      }
      iterI++;
    }
    iterJ = 0;
    while (iterJ < 7) {
      iterI = 6;
      while (iterI < 9) {
        if (cellOverlay[iterI] != 0) {
          cursorX = originX + iterI % 3 * cellWidth;
          drawCellLayer();
        }
        iterI++;
      }
      iterJ++;
    }
    iterI = 6;
    while (iterI < 9) {
      if (cellOverlay[iterI] != 0) {
        cursorX = originX + iterI % 3 * cellWidth;
        drawCellTop();
      }
      iterI++;
    }
    // A cellState[4] of -1 darkens the whole board with a translucent tint before any panel is
    // drawn. The case 5 panel uses the same value to choose which corner button appears.
    if (cellState[4] == -1) {
      bufferCanvas.drawARGB(170, 0, 0, 96);
    }
    debugStep = 17;
    switch (panelMode) {
      case 1:
        if (panelAnim > 0) {
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(colors[19]);
          iterI = 6 - panelAnim;
          // The panel opens by growing a rounded rect from (panelAnimX, panelAnimY) out to the
          // full screen over 6 steps. With panelAnim 6 the rect has zero size. With panelAnim 3 it
          // covers half the distance to each screen edge. While the animation runs, nothing else
          // of the panel is drawn.
          rect = new RectF(panelAnimX - panelAnimX * iterI / 6, panelAnimY - panelAnimY * iterI / 6,
              panelAnimX + (screenWidth - panelAnimX) * iterI / 6, panelAnimY + (screenHeight - panelAnimY) * iterI / 6);
          bufferCanvas.drawRoundRect(rect, 20.0F, 20.0F, paint);
          break;
        }
        // In portrait the panel uses the full width. In landscape it uses the left half (cursorX
        // is the panel width), and leftX marks where the right half starts for the buttons.
        if (screenHeight > screenWidth) {
          cursorX = screenWidth;
          leftX = 0;
        } else {
          cursorX = screenWidth / 2;
          leftX = cursorX;
        }
        bufferCanvas.drawARGB(150, 255, 255, 255);
        debugStep = 171;
        cursorY = titleHeight;
        bufferCanvas.drawBitmap(panelBitmaps[1], cursorX - panelBitmaps[1].getWidth(), 0.0F, null);
        bufferCanvas.drawBitmap(panelBitmaps[0], 0.0F, 0.0F, null);
        debugStep = 172;
        this.text = panelTitle;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(titleTextSize);
        paint.setColor(colors[11]);
        bufferCanvas.drawText(this.text, cursorX / 2, titleHeight - titleDescent, paint);
        debugStep = 173;
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textSize);
        switch (panelKind) {
          case 1:
            debugStep = 174;
            if (equipIcons[0] != null && loadIcon(equipIcons[0])) {
              bufferCanvas.drawBitmap(iconBitmap, cursorX / 2 - iconBitmap.getWidth() / 2, cursorY, null);
              cursorY += iconBitmap.getHeight();
            }
            break;
          case 2:
            iterK = 0;
            // Case 2 draws two rows of 5 slots: icons 0 to 4 on top and 5 to 9 below. The row
            // starts 2.5 slot widths left of the panel centre so that it is centred. With
            // slotWidth 30 it starts 75 px left of the centre.
            originX = cursorX / 2 - slotWidth * 2 - slotWidth / 2;
            while (iterK < 5) {
              if (equipIcons[iterK] != null && loadIcon(equipIcons[iterK])) {
                bufferCanvas.drawBitmap(iconBitmap, originX, cursorY, null);
              }
              if (equipIcons[iterK + 5] != null && loadIcon(equipIcons[iterK + 5])) {
                bufferCanvas.drawBitmap(iconBitmap, originX, cursorY + slotHeight, null);
              }
              originX += slotWidth;
              debugStep++;
              iterK++;
            }
            cursorY += slotHeight * 2;
            break;
          case 8:
          case 9:
            debugStep = 1730;
            iterK = 0;
            while (iterK < 5) {
              // slotPositions holds offsets measured in button widths from the panel centre and
              // from centerY. The same table lays out the smaller grid in case 7.
              drawX = cursorX / 2 + slotPositions[iterK][0] * buttonSize - buttonSize / 2;
              drawY = centerY + slotPositions[iterK][1] * buttonSize - buttonSize;
              rect = new RectF(drawX, drawY, drawX + buttonSize, drawY + buttonSize);
              paint.setStyle(Paint.Style.FILL);
              if (iterK != selectedIndex && iterK != pressedId) {
                paint.setColor(colors[16]);
              } else {
                paint.setColor(colors[17]);
              }
              bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
              if (equipIcons[iterK] != null && loadIcon(equipIcons[iterK])) {
                // In panel kind 9, a slot whose timer is 20 or less flashes a double ring on 2 of
                // every 3 blink ticks. The ring uses a second colour once the timer reaches 10 or
                // less.
                if (panelKind == 9 && slotTimers[iterK] <= 20 && blinkTick % 3 > 0) {
                  paint.setStyle(Paint.Style.STROKE);
                  if (slotTimers[iterK] <= 10) {
                    paint.setColor(colors[1]);
                  } else {
                    paint.setColor(colors[15]);
                  }
                  bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
                  rect = new RectF(drawX + 2, drawY + 2, drawX + buttonSize - 2, drawY + buttonSize - 2);
                  bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
                }
                bufferCanvas.drawBitmap(iconBitmap, drawX + buttonSize / 2 - iconBitmap.getWidth() / 2,
                    drawY + buttonSize / 2 - iconBitmap.getHeight() / 2, null);
              } else {
                // An empty slot falls back to its fixed placeholder bitmap, offset by buttonInset.
                bufferCanvas.drawBitmap(slotBitmaps[iterK], drawX + buttonInset, drawY + buttonInset, null);
              }
              debugStep++;
              iterK++;
            }
            // In landscape the description text starts below the slot cluster, not under the
            // title.
            if (screenWidth > screenHeight) {
              cursorY = centerY + buttonSize;
            }
            break;
          default:
            break;
        }
        debugStep = 1740;
        if (panelAction == 10) {
          // Minutes since midnight are taken from epoch milliseconds shifted by timeOffset, and
          // not from the device time zone. For example, 605 minutes gives "10:", and because 5 is
          // under 10 a "0" is added, giving "10:05". 800 minutes gives "13:20".
          iterI = (int) ((System.currentTimeMillis() + timeOffset) / 60000L % 1440L);
          this.text = new StringBuilder(String.valueOf(iterI / 60)).append(":").toString();
          iterI %= 60;
          if (iterI < 10) {
            String current = this.text;
            this.text = new StringBuilder(String.valueOf(current)).append("0").toString();
          }
          this.text = new StringBuilder(String.valueOf(panelText)).append("\u3002\u5f53\u524d\u65f6\u95f4 ")
              .append(this.text).append(iterI).toString();
        } else {
          this.text = panelText;
        }
        if (this.text != null && this.text.length() > 0) {
          paint.setColor(colors[0]);
          cursorY = cursorY + lineHeight - lineDescent;
          iterI = 0;
          // At most 8 text rows are drawn in total. Text is split on "; ", but only when something
          // follows the separator; otherwise the rest is taken as one final segment.
          while (iterI < 8) {
            iterJ = this.text.indexOf("; ");
            if (iterJ >= 0 && iterJ + 2 < this.text.length()) {
              segment = this.text.substring(0, iterJ);
              this.text = this.text.substring(iterJ + 2);
            } else {
              segment = this.text;
              this.text = null;
            }
            iterK = segment.indexOf(", ");
            // A segment holding ", " with content after it is drawn as two columns on one row: the
            // left part at the margin and the right part at half the panel width. Any other
            // segment is wrapped to the panel width minus both margins.
            if (iterK < 0 || iterK + 2 >= segment.length()) {
              while (iterI < 8) {
                iterK = paint.breakText(segment, true, cursorX - margin * 2, null);
                lineText = segment.substring(0, iterK);
                bufferCanvas.drawText(lineText, margin, cursorY, paint);
                cursorY += lineHeight;
                iterI++;
                // Wrapping stops once breakText has used the whole remaining segment. The 8-row
                // cap counts wrapped rows as well.
                if (iterK >= segment.length()) {
                  break;
                }
                segment = segment.substring(iterK);
              }
            } else {
              bufferCanvas.drawText(segment.substring(0, iterK), margin, cursorY, paint);
              bufferCanvas.drawText(segment.substring(iterK + 2), cursorX / 2, cursorY, paint);
              cursorY += lineHeight;
              iterI++;
            }
            if (this.text == null) {
              break;
            }
          }
        }
        debugStep = 1750;
        paint.setStyle(Paint.Style.FILL);
        if (compactLayout) {
          rowY = screenHeight - smallButtonSize * 6;
        } else {
          rowY = screenHeight - smallButtonSize * 4;
        }
        if (panelUrl != null) {
          rect = new RectF(leftX, rowY - smallButtonSize, leftX + smallButtonSize, rowY);
          if (pressedId == 170) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          paint.setTextAlign(Paint.Align.LEFT);
          paint.setColor(colors[0]);
          bufferCanvas.drawText("\u8bbf\u95ee\u7f51\u5740 " + panelUrl, leftX + smallButtonSize / 4,
              rowY - smallButtonSize / 2 + lineHeight / 2 - lineDescent, paint);
        }
        // The button area is split into sixths, and the columns are centred at the 1st, 3rd and
        // 5th sixths. For example, 600 px of width gives a step of 100 and centres at 100, 300 and
        // 500.
        cursorX = (screenWidth - leftX) / 6;
        iterI = 0;
        while (iterI < 12) {
          this.text = optionLabels[iterI];
          // The compact layout shows only options 0 to 4, as one left-aligned column with a row
          // each, and options 9 to 11 as the usual three-across row.
          if (this.text != null && this.text.length() > 0 && (!compactLayout || iterI <= 4 || iterI >= 9)) {
            if (compactLayout && iterI < 9) {
              originX = leftX + cursorX;
              paint.setTextAlign(Paint.Align.LEFT);
            } else {
              originX = leftX + (iterI % 3 * 2 + 1) * cursorX;
              paint.setTextAlign(Paint.Align.CENTER);
            }
            rect = new RectF(originX - smallButtonSize / 2, rowY, originX + smallButtonSize / 2, rowY + smallButtonSize);
            if (iterI != selectedIndex && iterI != pressedId) {
              paint.setColor(colors[16]);
            } else {
              paint.setColor(colors[17]);
            }
            bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
            if (optionIcons[iterI] != null && loadIcon(optionIcons[iterI])) {
              paint.setTextAlign(Paint.Align.LEFT);
              bufferCanvas.drawBitmap(iconBitmap, originX - iconBitmap.getWidth(),
                  rowY + smallButtonSize / 2 - iconBitmap.getHeight(), null);
              // The count is outlined by drawing it four times, shifted 1 px each way in
              // colours[0], and then once in colours[11] on top. The same outline trick is used
              // for the other labels in this method.
              if (optionCounts[iterI] > 0) {
                segment = "" + optionCounts[iterI];
                iterK = rowY + lineHeight;
                paint.setColor(colors[0]);
                bufferCanvas.drawText(segment, originX + 1, iterK, paint);
                bufferCanvas.drawText(segment, originX - 1, iterK, paint);
                bufferCanvas.drawText(segment, originX, iterK + 1, paint);
                bufferCanvas.drawText(segment, originX, iterK - 1, paint);
                paint.setColor(colors[11]);
                bufferCanvas.drawText(segment, originX, iterK, paint);
              }
              paint.setTextAlign(Paint.Align.CENTER);
              paint.setColor(colors[0]);
              // With an icon the label sits in the lower half of the button. Without one it is
              // centred vertically.
              bufferCanvas.drawText(this.text, originX, rowY + smallButtonSize / 2 + lineHeight - lineDescent, paint);
            } else {
              paint.setColor(colors[0]);
              bufferCanvas.drawText(this.text, originX, rowY + smallButtonSize / 2 + lineHeight / 2 - lineDescent, paint);
            }
          }
          // The row advances after every option in 0 to 4 in the compact layout. Otherwise it
          // advances after each group of three (indices 2, 5 and 8), whether or not the option was
          // drawn, so the grid positions stay fixed.
          if (compactLayout ? iterI < 5 : iterI == 2 || iterI == 5 || iterI == 8) {
            rowY += smallButtonSize;
          }
          debugStep++;
          iterI++;
        }
        break;
      case 2:
        debugStep = 176;
        if (slideFrames > 0) {
          // While sliding, the chat panel's top edge is slideStep times the remaining frames.
          // Otherwise it rests at chatOffset.
          panelTop = slideStep * slideFrames;
        } else {
          panelTop = chatOffset;
        }
        paint.setStyle(Paint.Style.FILL);
        if (chatOffset > 0) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[19]);
        }
        rect = new RectF(0.0F, panelTop, screenWidth, screenHeight);
        bufferCanvas.drawRoundRect(rect, 6.0F, 6.0F, paint);
        paint.setTextSize(textSize);
        iterI = 0;
        while (iterI < tabCount) {
          if (iterI != currentTab) {
            if (iterI == pressedId) {
              paint.setColor(colors[17]);
            } else if (tabUnread[iterI] && blinkTick % 3 == 0) {
              paint.setColor(colors[18]);
            } else {
              paint.setColor(colors[16]);
            }
            bufferCanvas.drawRect(tabWidth * iterI, panelTop, tabWidth * (iterI + 1) - 1, tabHeight + panelTop, paint);
          }
          bufferCanvas.drawBitmap(tabIcons[iterI], tabWidth * iterI + tabWidth / 2 - tabIcons[iterI].getWidth() / 2,
              panelTop, null);
          iterI++;
        }
        debugStep = 177;
        // A press held for 200 ms or more, with no line picked yet, sets selectedLine to -2. The
        // chat loop below then picks the line under touchY in this same frame.
        if (pressStartTime > 0L && selectedLine == -1 && System.currentTimeMillis() - pressStartTime >= 200L) {
          selectedLine = -2;
        }
        // The chat ring buffer is walked backwards from chatHead, newest entry first. Reaching
        // index tail+2 (wrapped to historySize) jumps the walk to the tail, so tail+1 and tail+2
        // are never shown. For example, with historySize 32 and a tail of 31, the jump point is 1.
        iterI = chatHead;
        iterJ = tabTail[currentTab] + 2;
        if (iterJ >= historySize) {
          iterJ -= historySize;
        }
        cursorY = screenHeight - 2;
        paint.setTextAlign(Paint.Align.LEFT);
        debugStep = 1771;
        do {
          this.text = chatHistory[currentTab][iterI];
          if (this.text.length() > 0) {
            // Lines that start with '/' are drawn as one line of text from index 4, followed by an
            // icon. Other lines get a ">" prefix and are word-wrapped to at most maxWrapLines
            // rows.
            if (this.text.charAt(0) != '/') {
              this.text = ">" + this.text;
              iterK = 0;
              while (iterK < maxWrapLines) {
                drawX = paint.breakText(this.text, true, screenWidth, null);
                wrapLines[iterK] = this.text.substring(0, drawX);
                iterK++;
                if (drawX >= this.text.length()) {
                  break;
                }
                this.text = this.text.substring(drawX);
              }
              // The chat is laid out from the bottom up. cursorY moves up by the whole wrapped
              // block, and the block is then drawn downward from there. Rows above tabHeight are
              // skipped but still advance rowY.
              cursorY -= iterK * lineHeight;
              rowY = cursorY;
              drawX = 0;
              while (drawX < iterK) {
                if (rowY >= tabHeight) {
                  if (iterI == chatHead || iterI == selectedLine) {
                    paint.setColor(colors[11]);
                    bufferCanvas.drawRect(0.0F, rowY, screenWidth, rowY + lineHeight, paint);
                  }
                  if (currentTab == 0) {
                    // Tab 0 colours each line by its own lineColors index. Every other tab uses
                    // one colour, indexed by the tab number.
                    paint.setColor(colors[lineColors[iterI]]);
                  } else {
                    paint.setColor(colors[currentTab]);
                  }
                  bufferCanvas.drawText(wrapLines[drawX], 0.0F, rowY + lineHeight - lineDescent, paint);
                }
                rowY += lineHeight;
                drawX++;
              }
            } else {
              rowY = cursorY - lineHeight;
              if (iterI == chatHead || iterI == selectedLine) {
                paint.setColor(colors[11]);
                bufferCanvas.drawRect(0.0F, rowY, screenWidth, rowY + lineHeight, paint);
              }
              if (currentTab == 0) {
                paint.setColor(colors[lineColors[iterI]]);
              } else {
                paint.setColor(colors[currentTab]);
              }
              bufferCanvas.drawText(">" + this.text.substring(4), 0.0F, rowY + lineHeight - lineDescent, paint);
              // The icon starts after the measured text width plus one lineHeight of gap.
              drawX = (int) (paint.measureText(this.text.substring(4)) + lineHeight);
              // Animated emote: the fourth character advances with the tick counter.
              this.text = new StringBuilder(String.valueOf(this.text.substring(1, 3)))
                  .append((char) (this.text.charAt(3) + tick * 4 / ticksPerSecond % 4)).toString();
              // A tall emote icon pushes the next line up by the icon height instead of
              // lineHeight, so lines never overlap it.
              rowY = cursorY;
              if (loadIcon(this.text)) {
                drawY = iconBitmap.getHeight();
                bufferCanvas.drawBitmap(iconBitmap, drawX, cursorY - drawY, null);
                if (drawY > lineHeight) {
                  cursorY -= drawY;
                } else {
                  cursorY -= lineHeight;
                }
              } else {
                cursorY -= lineHeight;
              }
            }
            // A divider line is drawn just above the entry at this tab's tail index.
            if (iterI == tabTail[currentTab]) {
              paint.setColor(colors[1]);
              bufferCanvas.drawLine(0.0F, rowY - 1, screenWidth, rowY - 1, paint);
            }
            // The first line whose top lies above the touch point becomes the selection. It plays
            // sound 1 unless feedbackMode is 3, and it always vibrates.
            if (selectedLine == -2 && cursorY < touchY) {
              if (feedbackMode != 3) {
                playSound(1);
              }
              vibrate(vibrateMillis);
              selectedLine = iterI;
            }
          }
          iterI--;
          if (iterI < 0) {
            iterI = historySize - 1;
          }
          if (iterI == iterJ) {
            iterI = tabTail[currentTab];
          }
        } while (cursorY > tabHeight + panelTop && iterI != chatHead);
        debugStep = 1772;
        // If no line matched the touch, -3 marks the pick as done, so the 200 ms test above does
        // not fire again.
        if (selectedLine == -2) {
          selectedLine = -3;
        }
        break;
      case 3:
        bufferCanvas.drawARGB(150, 255, 255, 255);
        rect = new RectF(screenWidth - buttonSize, screenHeight - buttonSize, screenWidth, screenHeight);
        if (pressedId == 120) {
          paint.setColor(colors[17]);
          paint.setStyle(Paint.Style.FILL);
        } else {
          paint.setColor(colors[1]);
          paint.setStyle(Paint.Style.STROKE);
        }
        bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        paint.setTextSize(titleTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(-16776961);
        bufferCanvas.drawText("\u5173\u95ed", screenWidth - buttonSize / 2,
            screenHeight - buttonSize / 2 + titleHeight / 2 - titleDescent, paint);
        if (mapIcon.length() > 0) {
          if (loadIcon(mapIcon)) {
            // The map is drawn so that tile (mapX, mapY) sits at the centre plus the pan offset,
            // and each tile is mapScale pixels. With mapScale 3 and mapX 140, the icon shifts (150
            // - 140) * 3 = 30 px right.
            bufferCanvas.drawBitmap(iconBitmap, (150 - mapX) * mapScale + centerX + mapOffsetX - iconBitmap.getWidth() / 2,
                (150 - mapY) * mapScale + centerY + mapOffsetY - iconBitmap.getHeight() / 2, null);
            // The player marker is hidden on 1 of every 3 blink ticks, which makes it flash.
            if (blinkTick % 3 != 0) {
              bufferCanvas.drawBitmap(playerMarker, centerX + mapOffsetX - playerMarker.getWidth() / 2,
                  centerY + mapOffsetY - playerMarker.getHeight() / 2, null);
            }
            if (targetId != -2) {
              bufferCanvas.drawBitmap(targetMarker,
                  (targetX - mapX) * mapScale + centerX + mapOffsetX - targetMarker.getWidth() / 2,
                  (targetY - mapY) * mapScale + centerY + mapOffsetY - tick * 2 / ticksPerSecond % 2 * 2
                      - targetMarker.getHeight(), null);
            }
          } else {
            bufferCanvas.drawText("\u5730\u56fe\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7a0d\u5019", centerX, centerY + titleHeight, paint);
          }
        } else {
          bufferCanvas.drawText("\u6ca1\u6709\u5730\u56fe", centerX, centerY + titleHeight, paint);
        }
        bufferCanvas.drawBitmap(mapFrame, screenWidth - mapFrame.getWidth(), 0.0F, null);
        bufferCanvas.drawText(new StringBuilder(String.valueOf(mapName)).append(" ").append(mapX).append(",").append(mapY).toString(),
            centerX, titleHeight, paint);
        // The four direction buttons are drawn only while combatState is 0 or less.
        if (combatState <= 0) {
          paint.setStyle(Paint.Style.FILL);
          rect = new RectF(0.0F, screenHeight - buttonSize * 2, buttonSize * 2, screenHeight);
          paint.setColor(colors[16]);
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          if (pressedId == 121) {
            rect = new RectF(buttonSize / 2, screenHeight - buttonSize * 2, buttonSize + buttonSize / 2, screenHeight - buttonSize);
            paint.setColor(colors[17]);
            bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          }
          bufferCanvas.drawBitmap(buttonIcons[5], buttonSize / 2 + buttonInset, screenHeight - buttonSize * 2 + buttonInset, null);
          if (pressedId == 122) {
            rect = new RectF(0.0F, screenHeight - buttonSize - buttonSize / 2, buttonSize, screenHeight - buttonSize / 2);
            paint.setColor(colors[17]);
            bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          }
          bufferCanvas.drawBitmap(buttonIcons[6], buttonInset, screenHeight - buttonSize - buttonSize / 2 + buttonInset, null);
          if (pressedId == 124) {
            rect = new RectF(buttonSize, screenHeight - buttonSize - buttonSize / 2, buttonSize * 2, screenHeight - buttonSize / 2);
            paint.setColor(colors[17]);
            bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          }
          bufferCanvas.drawBitmap(buttonIcons[7], buttonSize + buttonInset,
              screenHeight - buttonSize - buttonSize / 2 + buttonInset, null);
          if (pressedId == 123) {
            rect = new RectF(buttonSize / 2, screenHeight - buttonSize, buttonSize + buttonSize / 2, screenHeight);
            paint.setColor(colors[17]);
            bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          }
          bufferCanvas.drawBitmap(buttonIcons[8], buttonSize / 2 + buttonInset, screenHeight - buttonSize + buttonInset, null);
        }
        break;
      case 4:
        if (showHighlight) {
          bufferCanvas.drawBitmap(highlightBitmap, originX + cellWidth, originY + cellHeight, null);
        }
        break;
      case 5:
        rect = new RectF(centerX - buttonSize / 2, centerY - buttonSize * 3 + buttonSize / 2, centerX + buttonSize / 2,
            centerY - buttonSize * 2 + buttonSize / 2);
        if (pressedId == 150) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        bufferCanvas.drawBitmap(directionIcons[0], centerX - iconSize / 2, centerY - buttonSize * 2 - iconSize / 2, null);
        rect = new RectF(centerX - buttonSize / 2, centerY - buttonSize * 2 + buttonSize / 2, centerX + buttonSize / 2,
            centerY - buttonSize + buttonSize / 2);
        if (pressedId == 151) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        bufferCanvas.drawBitmap(directionIcons[1], centerX - iconSize / 2, centerY - buttonSize - iconSize / 2, null);
        rect = new RectF(centerX - buttonSize / 2, centerY - buttonSize / 2, centerX + buttonSize / 2, centerY + buttonSize / 2);
        if (pressedId == 159) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        bufferCanvas.drawBitmap(directionIcons[6], centerX - iconSize / 2, centerY - iconSize / 2, null);
        rect = new RectF(centerX - buttonSize * 2 - buttonSize / 2, centerY - buttonSize / 2,
            centerX - buttonSize - buttonSize / 2, centerY + buttonSize / 2);
        if (pressedId == 152) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        bufferCanvas.drawBitmap(directionIcons[0], centerX - buttonSize * 2 - iconSize / 2, centerY - iconSize / 2, null);
        rect = new RectF(centerX - buttonSize - buttonSize / 2, centerY - buttonSize / 2, centerX - buttonSize / 2,
            centerY + buttonSize / 2);
        if (pressedId == 153) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        bufferCanvas.drawBitmap(directionIcons[1], centerX - buttonSize - iconSize / 2, centerY - iconSize / 2, null);
        rect = new RectF(centerX + buttonSize / 2, centerY - buttonSize / 2, centerX + buttonSize + buttonSize / 2,
            centerY + buttonSize / 2);
        if (pressedId == 155) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        bufferCanvas.drawBitmap(directionIcons[1], centerX + buttonSize - iconSize / 2, centerY - iconSize / 2, null);
        rect = new RectF(centerX + buttonSize + buttonSize / 2, centerY - buttonSize / 2,
            centerX + buttonSize * 2 + buttonSize / 2, centerY + buttonSize / 2);
        if (pressedId == 154) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        bufferCanvas.drawBitmap(directionIcons[0], centerX + buttonSize * 2 - iconSize / 2, centerY - iconSize / 2, null);
        rect = new RectF(centerX - buttonSize / 2, centerY + buttonSize / 2, centerX + buttonSize / 2,
            centerY + buttonSize + buttonSize / 2);
        if (pressedId == 157) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        bufferCanvas.drawBitmap(directionIcons[1], centerX - iconSize / 2, centerY + buttonSize - iconSize / 2, null);
        rect = new RectF(centerX - buttonSize / 2, centerY + buttonSize + buttonSize / 2, centerX + buttonSize / 2,
            centerY + buttonSize * 2 + buttonSize / 2);
        if (pressedId == 156) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        bufferCanvas.drawBitmap(directionIcons[0], centerX - iconSize / 2, centerY + buttonSize * 2 - iconSize / 2, null);
        rect = new RectF(centerX - buttonSize * 2 - buttonSize / 2, centerY + buttonSize + buttonSize / 2,
            centerX - buttonSize - buttonSize / 2, centerY + buttonSize * 2 + buttonSize / 2);
        if (pressedId == 158) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        bufferCanvas.drawBitmap(directionIcons[4], centerX - buttonSize * 2 - iconSize / 2,
            centerY + buttonSize * 2 - iconSize / 2, null);
        // Only one corner action is drawn. A cellState[4] of -1 wins over 1, and 1 wins over
        // showExtraAction. The last two share one position and one press id.
        if (cellState[4] == -1) {
          rect = new RectF(centerX + buttonSize + buttonSize / 2, centerY - buttonSize * 3 + buttonSize / 2,
              centerX + buttonSize * 2 + buttonSize / 2, centerY - buttonSize * 2 + buttonSize / 2);
          if (pressedId == 160) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          bufferCanvas.drawBitmap(directionIcons[2], centerX + buttonSize * 2 - iconSize / 2,
              centerY - buttonSize * 2 - iconSize / 2, null);
          break;
        }
        if (cellState[4] == 1) {
          rect = new RectF(centerX + buttonSize + buttonSize / 2, centerY + buttonSize + buttonSize / 2,
              centerX + buttonSize * 2 + buttonSize / 2, centerY + buttonSize * 2 + buttonSize / 2);
          if (pressedId == 161) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          bufferCanvas.drawBitmap(directionIcons[3], centerX + buttonSize * 2 - iconSize / 2,
              centerY + buttonSize * 2 - iconSize / 2, null);
          break;
        }
        if (showExtraAction) {
          rect = new RectF(centerX + buttonSize + buttonSize / 2, centerY + buttonSize + buttonSize / 2,
              centerX + buttonSize * 2 + buttonSize / 2, centerY + buttonSize * 2 + buttonSize / 2);
          if (pressedId == 161) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          bufferCanvas.drawBitmap(directionIcons[5], centerX + buttonSize * 2 - iconSize / 2,
              centerY + buttonSize * 2 - iconSize / 2, null);
        }
        break;
      case 6:
        bufferCanvas.drawARGB(150, 255, 255, 255);
        // viewCell picks one of the 3x3 board cells: column viewCell % 3 and row viewCell / 3.
        switch (viewCell) {
          case 0:
            bufferCanvas.drawBitmap(highlightBitmap, originX, originY, null);
            break;
          case 1:
            bufferCanvas.drawBitmap(highlightBitmap, originX + cellWidth, originY, null);
            break;
          case 2:
            bufferCanvas.drawBitmap(highlightBitmap, originX + cellWidth * 2, originY, null);
            break;
          case 3:
            bufferCanvas.drawBitmap(highlightBitmap, originX, originY + cellHeight, null);
            break;
          case 4:
            bufferCanvas.drawBitmap(highlightBitmap, originX + cellWidth, originY + cellHeight, null);
            break;
          case 5:
            bufferCanvas.drawBitmap(highlightBitmap, originX + cellWidth * 2, originY + cellHeight, null);
            break;
          case 6:
            bufferCanvas.drawBitmap(highlightBitmap, originX, originY + cellHeight * 2, null);
            break;
          case 7:
            bufferCanvas.drawBitmap(highlightBitmap, originX + cellWidth, originY + cellHeight * 2, null);
            break;
          case 8:
            bufferCanvas.drawBitmap(highlightBitmap, originX + cellWidth * 2, originY + cellHeight * 2, null);
            break;
          default:
            break;
        }
        paint.setTextAlign(Paint.Align.CENTER);
        iterI = 0;
        while (iterI < 7) {
          iterJ = 0;
          while (iterJ < 7) {
            // The cell view is a 7x7 grid indexed row * 7 + column, where iterI is the row and
            // iterJ the column. Empty entries and the player's own index are skipped.
            if (cellEntities[viewCell][iterI * 7 + iterJ][0] != null
                && cellEntities[viewCell][iterI * 7 + iterJ][0].length() > 0 && iterI * 7 + iterJ != selfIndex) {
              iterK = gridSize * iterJ;
              drawX = gridSize * iterI;
              rect = new RectF(iterK, drawX, iterK + gridSize, drawX + gridSize);
              paint.setStyle(Paint.Style.FILL);
              if (iterI * 7 + iterJ == pressedId) {
                paint.setColor(colors[17]);
              } else {
                paint.setColor(colors[16]);
              }
              paint.setAlpha(150);
              bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
              entityKind = cellEntities[viewCell][iterI * 7 + iterJ][0].charAt(0);
              iterK += gridSize / 2;
              this.text = cellEntities[viewCell][iterI * 7 + iterJ][1];
              // An entity without a name gets a fixed label in colours[15]. Named entities use
              // colours[1].
              if (this.text == null) {
                this.text = "\u666f\u7269";
                labelColor = colors[15];
              } else {
                labelColor = colors[1];
              }
              drawY = this.text.length();
              // Labels longer than 3 characters are split over two lines. The first line holds the
              // shorter half, so length 5 gives 2 and 3.
              if (drawY > 3) {
                drawX += gridSize / 2 - lineDescent;
                drawY /= 2;
                paint.setColor(colors[0]);
                bufferCanvas.drawText(this.text.substring(0, drawY), iterK - 1, drawX, paint);
                bufferCanvas.drawText(this.text.substring(0, drawY), iterK + 1, drawX, paint);
                bufferCanvas.drawText(this.text.substring(0, drawY), iterK, drawX - 1, paint);
                bufferCanvas.drawText(this.text.substring(0, drawY), iterK, drawX + 1, paint);
                paint.setColor(labelColor);
                bufferCanvas.drawText(this.text.substring(0, drawY), iterK, drawX, paint);
                drawX += lineHeight;
                paint.setColor(colors[0]);
                bufferCanvas.drawText(this.text.substring(drawY), iterK - 1, drawX, paint);
                bufferCanvas.drawText(this.text.substring(drawY), iterK + 1, drawX, paint);
                bufferCanvas.drawText(this.text.substring(drawY), iterK, drawX - 1, paint);
                bufferCanvas.drawText(this.text.substring(drawY), iterK, drawX + 1, paint);
                paint.setColor(labelColor);
                bufferCanvas.drawText(this.text.substring(drawY), iterK, drawX, paint);
              } else {
                drawX += gridSize / 2 + lineHeight / 2 - lineDescent;
                paint.setColor(colors[0]);
                bufferCanvas.drawText(this.text, iterK - 1, drawX, paint);
                bufferCanvas.drawText(this.text, iterK + 1, drawX, paint);
                bufferCanvas.drawText(this.text, iterK, drawX - 1, paint);
                bufferCanvas.drawText(this.text, iterK, drawX + 1, paint);
                paint.setColor(labelColor);
                bufferCanvas.drawText(this.text, iterK, drawX, paint);
              }
            }
            iterJ++;
          }
          iterI++;
        }
        break;
      case 7:
        bufferCanvas.drawARGB(150, 255, 255, 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0F);
        paint.setColor(colors[2]);
        rect = new RectF(0.0F, 0.0F, smallButtonSize * 3, smallButtonSize * 3);
        bufferCanvas.drawRoundRect(rect, 20.0F, 20.0F, paint);
        rect = new RectF(0.0F, 0.0F, smallButtonSize, smallButtonSize);
        rect = new RectF(smallButtonSize, 0.0F, smallButtonSize * 2, smallButtonSize);
        if (equipCursor == 0) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        iterI = smallButtonSize * 3 / 2;
        iterK = 0;
        while (iterK < 5) {
          drawX = iterI + slotPositions[iterK][0] * smallButtonSize - smallButtonSize / 2;
          drawY = iterI + slotPositions[iterK][1] * smallButtonSize - smallButtonSize;
          rect = new RectF(drawX, drawY, drawX + smallButtonSize, drawY + smallButtonSize);
          paint.setStyle(Paint.Style.FILL);
          if (iterK == equipCursor) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          if (equipIcons[iterK] != null && loadIcon(equipIcons[iterK])) {
            if (panelKind == 9 && slotTimers[iterK] <= 20 && blinkTick % 3 > 0) {
              paint.setStyle(Paint.Style.STROKE);
              if (slotTimers[iterK] <= 10) {
                paint.setColor(colors[1]);
              } else {
                paint.setColor(colors[15]);
              }
              bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
              rect = new RectF(drawX + 2, drawY + 2, drawX + smallButtonSize - 2, drawY + smallButtonSize - 2);
              bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
            }
            bufferCanvas.drawBitmap(iconBitmap, drawX + smallButtonSize / 2 - iconBitmap.getWidth() / 2,
                drawY + smallButtonSize / 2 - iconBitmap.getHeight() / 2, null);
          }
          debugStep++;
          iterK++;
        }
        // In case 7 the item grid has 3 columns. In landscape it starts at the left edge halfway
        // down the screen; in portrait it starts at the top, in the right half.
        if (screenWidth > screenHeight) {
          iterI = 0;
          iterJ = centerY;
        } else {
          iterI = centerX;
          iterJ = 0;
        }
        iterK = 0;
        while (iterK < itemCount) {
          drawX = iterI + iterK % 3 * smallButtonSize;
          drawY = iterJ + iterK / 3 * smallButtonSize;
          rect = new RectF(drawX, drawY, drawX + smallButtonSize, drawY + smallButtonSize);
          if (iterK == equipCursor) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          if (optionIcons[iterK] != null && loadIcon(optionIcons[iterK])) {
            paint.setTextAlign(Paint.Align.LEFT);
            drawX = drawX + smallButtonSize / 2 - iconBitmap.getWidth() / 2;
            drawY = drawY + smallButtonSize / 2 - iconBitmap.getHeight() / 2;
            bufferCanvas.drawBitmap(iconBitmap, drawX, drawY, null);
            if (optionCounts[iterK] > 0) {
              segment = "" + optionCounts[iterK];
              paint.setColor(colors[0]);
              bufferCanvas.drawText(segment, drawX + 1, drawY, paint);
              bufferCanvas.drawText(segment, drawX - 1, drawY, paint);
              bufferCanvas.drawText(segment, drawX, drawY + 1, paint);
              bufferCanvas.drawText(segment, drawX, drawY - 1, paint);
              paint.setColor(colors[11]);
              bufferCanvas.drawText(segment, drawX, drawY, paint);
            }
          }
          iterK++;
        }
        break;
      default:
        debugStep = 178;
        paint.setStyle(Paint.Style.FILL);
        rect = new RectF(0.0F, 0.0F, buttonSize, buttonSize);
        if (pressedId == 100) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        // The Path objects are rebuilt each frame, so no shape is carried over from the previous
        // frame.
        path = new Path();
        path.moveTo(buttonSize / 2, buttonSize);
        // Health fills the left half of the round button. The sweep runs clockwise from the bottom
        // by percent * 18 / 10 degrees, so 50 gives 90 and 100 gives a full 180. Mana sweeps the
        // same way over the right half, using a negative angle.
        path.arcTo(rect, 90.0F, healthPercent * 18 / 10);
        path.lineTo(buttonSize / 2, buttonSize / 2);
        path.close();
        paint.setColor(colors[1]);
        paint.setAlpha(100);
        bufferCanvas.drawPath(path, paint);
        path = new Path();
        path.moveTo(buttonSize / 2, buttonSize);
        path.arcTo(rect, 90.0F, manaPercent * -18 / 10);
        path.lineTo(buttonSize / 2, buttonSize / 2);
        path.close();
        paint.setColor(colors[13]);
        paint.setAlpha(100);
        bufferCanvas.drawPath(path, paint);
        if (controlMode == 1 && alertFlash && blinkTick % 3 > 0) {
          paint.setStyle(Paint.Style.STROKE);
          paint.setColor(colors[1]);
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          rect = new RectF(2.0F, 2.0F, buttonSize - 2, buttonSize - 2);
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          paint.setStyle(Paint.Style.FILL);
        }
        if (combatState == 1 && pendingCount > 0) {
          paint.setColor(colors[15]);
          iterI = pendingCount;
          rowY = 2;
          while (iterI > 0) {
            iterI--;
            rect = new RectF(dotSize, rowY, dotSize + dotSize, rowY + dotSize);
            bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
            rowY += dotSize + 2;
          }
        }
        iconFlag = true;
        // The top-left icon depends on characters of the player's own entity strings. Entry 0 must
        // have at least 2 characters. Entries 7 and 8 are read only when they are not null.
        if (cellEntities[4][selfIndex][0].charAt(1) > 'k') {
          if (cellEntities[4][selfIndex][7] != null && cellEntities[4][selfIndex][7].charAt(0) == 'a') {
            if (cellEntities[4][selfIndex][7].charAt(1) > 'f') {
              iconFlag = false;
            }
          } else if (cellEntities[4][selfIndex][8] != null && cellEntities[4][selfIndex][8].charAt(0) == 'a'
              && cellEntities[4][selfIndex][8].charAt(1) > 'f') {
            iconFlag = false;
          }
        } else if (cellEntities[4][selfIndex][0].charAt(1) > 'f') {
          iconFlag = false;
        }
        if (iconFlag) {
          bufferCanvas.drawBitmap(buttonIcons[0], buttonInset, buttonInset, null);
        } else {
          bufferCanvas.drawBitmap(buttonIcons[1], buttonInset, buttonInset, null);
        }
        rect = new RectF(screenWidth - buttonSize, 0.0F, screenWidth, buttonSize);
        if (pressedId == 104) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        path = new Path();
        path.moveTo(screenWidth - buttonSize / 2, buttonSize);
        path.arcTo(rect, 90.0F, expPercent * 18 / 10);
        path.lineTo(screenWidth - buttonSize / 2, buttonSize / 2);
        path.close();
        paint.setColor(colors[19]);
        paint.setAlpha(100);
        bufferCanvas.drawPath(path, paint);
        path = new Path();
        path.moveTo(screenWidth - buttonSize / 2, buttonSize);
        // progressMax is the divisor and must not be 0; it starts at 1. With progressValue 30 and
        // progressMax 60, the sweep is -90 degrees.
        path.arcTo(rect, 90.0F, progressValue * -180 / progressMax);
        path.lineTo(screenWidth - buttonSize / 2, buttonSize / 2);
        path.close();
        paint.setColor(colors[15]);
        paint.setAlpha(100);
        bufferCanvas.drawPath(path, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(colors[13]);
        bufferCanvas.drawText(levelLabel, screenWidth - buttonSize / 2, buttonSize / 2 + lineHeight / 2 - lineDescent, paint);
        // After 200 ms of holding, a large circle is drawn around the touch point. iconFlag is
        // reused here to mean that no long press is in progress.
        if (pressStartTime > 0L && System.currentTimeMillis() - pressStartTime >= 200L) {
          iconFlag = false;
          rect = new RectF(touchX - buttonSize, touchY - buttonSize, touchX + buttonSize, touchY + buttonSize);
          paint.setColor(colors[17]);
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        } else {
          iconFlag = true;
        }
        if (controlMode == 0) {
          if (screenWidth > screenHeight) {
            cursorX = buttonSize;
            cursorY = 0;
            iterI = screenHeight;
          } else {
            cursorX = 0;
            cursorY = buttonSize;
            iterI = boardBottom;
          }
          // The bottom-left pad highlight appears only when no long press is showing.
          if (iconFlag) {
            rect = new RectF(0.0F, iterI - buttonSize * 2, buttonSize * 2, iterI);
            paint.setColor(colors[17]);
            bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          }
          rect = new RectF(cursorX, cursorY, cursorX + buttonSize, cursorY + buttonSize);
          if (pressedId == 101) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          if (alertFlash && blinkTick % 3 > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(colors[1]);
            bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
            rect = new RectF(cursorX + 2, cursorY + 2, cursorX + buttonSize - 2, cursorY + buttonSize - 2);
            bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
            paint.setStyle(Paint.Style.FILL);
          }
          bufferCanvas.drawBitmap(buttonIcons[2], cursorX + buttonInset, cursorY + buttonInset, null);
          if (screenWidth > screenHeight) {
            cursorX = screenWidth - buttonSize * 2;
            cursorY = 0;
          } else {
            cursorX = screenWidth - buttonSize;
            cursorY = buttonSize;
          }
          rect = new RectF(cursorX, cursorY, cursorX + buttonSize, cursorY + buttonSize);
          if (pressedId == 102) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          if (combatState > 0) {
            bufferCanvas.drawBitmap(modeIcons[2], cursorX + buttonInset, cursorY + buttonInset, null);
          } else {
            bufferCanvas.drawBitmap(buttonIcons[3], cursorX + buttonInset, cursorY + buttonInset, null);
          }
        }
        // The status button is shown if any one of these conditions holds. The icon is chosen in a
        // fixed order: combat, then task or event, then message, then tracking target, then the
        // default.
        if (combatState == 1 || hasTask || hasEvent || hasMessage || trackTarget != null || statusValue < 40) {
          if (screenWidth > screenHeight) {
            cursorX = screenWidth - buttonSize * 3;
          } else {
            cursorX = screenWidth - buttonSize * 2;
          }
          rect = new RectF(cursorX, 0.0F, cursorX + buttonSize, buttonSize);
          if (pressedId == 105) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          if (combatState == 1) {
            bufferCanvas.drawBitmap(modeIcons[0], cursorX + buttonInset, buttonInset, null);
          } else if (!hasTask && !hasEvent) {
            if (hasMessage) {
              bufferCanvas.drawBitmap(statusIcons[1], cursorX + buttonSize / 2 - statusIcons[1].getWidth() / 2,
                  buttonSize / 2 - statusIcons[1].getHeight() / 2, null);
            } else if (trackTarget != null) {
              // A targetId of -2 means no target. While a target id is negative, its icon flashes
              // on the blink ticks. The target's own icon is drawn only for ids of 0 or more, and
              // it is moved by targetIconDx and targetIconDy.
              if (targetId != -2) {
                if (targetId >= 0 || blinkTick % 3 != 0) {
                  bufferCanvas.drawBitmap(statusIcons[2], cursorX + buttonSize / 2 - statusIcons[0].getWidth() / 2,
                      buttonSize / 2 - statusIcons[0].getHeight() / 2, null);
                }
                if (targetId >= 0 && targetIcon != null && blinkTick % 3 != 0) {
                  bufferCanvas.drawBitmap(targetIcon, cursorX + buttonSize / 2 - targetIcon.getWidth() / 2 + targetIconDx,
                      buttonSize / 2 - targetIcon.getHeight() / 2 + targetIconDy, null);
                }
              } else {
                bufferCanvas.drawBitmap(statusIcons[2], cursorX + buttonSize / 2 - statusIcons[2].getWidth() / 2,
                    buttonSize / 2 - statusIcons[2].getHeight() / 2, null);
              }
            } else {
              bufferCanvas.drawBitmap(statusIcons[2], cursorX + buttonSize / 2 - statusIcons[2].getWidth() / 2,
                  buttonSize / 2 - statusIcons[2].getHeight() / 2, null);
            }
          } else {
            bufferCanvas.drawBitmap(statusIcons[0], cursorX + buttonSize / 2 - statusIcons[0].getWidth() / 2,
                buttonSize / 2 - statusIcons[0].getHeight() / 2, null);
          }
        }
        if (menuOpen) {
          if (screenWidth > screenHeight) {
            originY = buttonSize;
          } else {
            originY = buttonSize * 2;
          }
          paint.setTextAlign(Paint.Align.CENTER);
          iterI = 0;
          while (iterI < 10) {
            if (menuLabels[9][iterI] != null) {
              this.text = menuLabels[9][iterI];
              // Menu row 9 is laid out as two columns of 5: the column is index / 5 and the row is
              // index % 5. Press ids 300 to 309 match these indices.
              cursorX = iterI / 5 * buttonSize + buttonSize / 2;
              cursorY = originY + iterI % 5 * smallButtonSize;
              rect = new RectF(cursorX - smallButtonSize / 2, cursorY, cursorX + smallButtonSize / 2, cursorY + smallButtonSize);
              if (pressedId == iterI + 300) {
                paint.setColor(colors[17]);
              } else {
                paint.setColor(colors[16]);
              }
              bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
              iterJ = this.text.length();
              if (iterJ > 3) {
                iterJ /= 2;
                cursorY += smallButtonSize / 2 - lineDescent;
                paint.setColor(colors[11]);
                bufferCanvas.drawText(this.text.substring(0, iterJ), cursorX - 1, cursorY, paint);
                bufferCanvas.drawText(this.text.substring(0, iterJ), cursorX + 1, cursorY, paint);
                bufferCanvas.drawText(this.text.substring(0, iterJ), cursorX, cursorY - 1, paint);
                bufferCanvas.drawText(this.text.substring(0, iterJ), cursorX, cursorY + 1, paint);
                paint.setColor(colors[13]);
                bufferCanvas.drawText(this.text.substring(0, iterJ), cursorX, cursorY, paint);
                cursorY += lineHeight;
                paint.setColor(colors[0]);
                bufferCanvas.drawText(this.text.substring(iterJ), cursorX - 1, cursorY, paint);
                bufferCanvas.drawText(this.text.substring(iterJ), cursorX + 1, cursorY, paint);
                bufferCanvas.drawText(this.text.substring(iterJ), cursorX, cursorY - 1, paint);
                bufferCanvas.drawText(this.text.substring(iterJ), cursorX, cursorY + 1, paint);
                paint.setColor(colors[1]);
                bufferCanvas.drawText(this.text.substring(iterJ), cursorX, cursorY, paint);
              } else {
                cursorY += smallButtonSize / 2 + lineHeight / 2 - lineDescent;
                paint.setColor(colors[0]);
                bufferCanvas.drawText(this.text, cursorX - 1, cursorY, paint);
                bufferCanvas.drawText(this.text, cursorX + 1, cursorY, paint);
                bufferCanvas.drawText(this.text, cursorX, cursorY - 1, paint);
                bufferCanvas.drawText(this.text, cursorX, cursorY + 1, paint);
                paint.setColor(colors[1]);
                bufferCanvas.drawText(this.text, cursorX, cursorY, paint);
              }
            }
            iterI++;
          }
          iterI = 0;
          cursorX = screenWidth - buttonSize / 2;
          while (iterI < 5) {
            if (menuLabels[7][iterI] != null) {
              this.text = menuLabels[7][iterI];
              cursorY = originY + smallButtonSize * iterI;
              rect = new RectF(cursorX - smallButtonSize / 2, cursorY, cursorX + smallButtonSize / 2, cursorY + smallButtonSize);
              // Press ids 200 to 204 map to the right-hand column of menu row 7. The current
              // menuSelection is tinted when it is not pressed.
              if (pressedId == iterI + 200) {
                paint.setColor(colors[17]);
              } else if (iterI == menuSelection) {
                paint.setColor(colors[13]);
                paint.setAlpha(150);
              } else {
                paint.setColor(colors[16]);
              }
              bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
              iterJ = this.text.length();
              if (iterJ > 3) {
                iterJ /= 2;
                cursorY += smallButtonSize / 2 - lineDescent;
                paint.setColor(colors[11]);
                bufferCanvas.drawText(this.text.substring(0, iterJ), cursorX - 1, cursorY, paint);
                bufferCanvas.drawText(this.text.substring(0, iterJ), cursorX + 1, cursorY, paint);
                bufferCanvas.drawText(this.text.substring(0, iterJ), cursorX, cursorY - 1, paint);
                bufferCanvas.drawText(this.text.substring(0, iterJ), cursorX, cursorY + 1, paint);
                paint.setColor(colors[1]);
                bufferCanvas.drawText(this.text.substring(0, iterJ), cursorX, cursorY, paint);
                cursorY += lineHeight;
                paint.setColor(colors[0]);
                bufferCanvas.drawText(this.text.substring(iterJ), cursorX - 1, cursorY, paint);
                bufferCanvas.drawText(this.text.substring(iterJ), cursorX + 1, cursorY, paint);
                bufferCanvas.drawText(this.text.substring(iterJ), cursorX, cursorY - 1, paint);
                bufferCanvas.drawText(this.text.substring(iterJ), cursorX, cursorY + 1, paint);
                paint.setColor(colors[1]);
                bufferCanvas.drawText(this.text.substring(iterJ), cursorX, cursorY, paint);
              } else {
                cursorY += smallButtonSize / 2 + lineHeight / 2 - lineDescent;
                paint.setColor(colors[0]);
                bufferCanvas.drawText(this.text, cursorX - 1, cursorY, paint);
                bufferCanvas.drawText(this.text, cursorX + 1, cursorY, paint);
                bufferCanvas.drawText(this.text, cursorX, cursorY - 1, paint);
                bufferCanvas.drawText(this.text, cursorX, cursorY + 1, paint);
                paint.setColor(colors[1]);
                bufferCanvas.drawText(this.text, cursorX, cursorY, paint);
              }
            }
            iterI++;
          }
          rect = new RectF(centerX - buttonSize / 2, boardBottom - buttonSize, centerX + buttonSize / 2, boardBottom);
          if (pressedId == 110) {
            paint.setTextAlign(Paint.Align.LEFT);
            originY = boardBottom - buttonSize;
            cursorY = buttonSize / 2 + lineHeight / 2;
            iterI = 0;
            while (iterI < 6) {
              if (menuLabels[8][iterI] != null) {
                iterJ = (int) paint.measureText(menuLabels[8][iterI]);
                // The popup labels for row 8 are placed beside the centre button: the first three
                // to its left, right-aligned by their measured width, and the last three to its
                // right. Rows are spaced half a button plus half a line apart.
                if (iterI < 3) {
                  leftX = centerX - buttonSize / 2 - iterJ;
                } else {
                  leftX = centerX + buttonSize / 2;
                }
                rowY = originY + iterI % 3 * cursorY;
                paint.setColor(colors[11]);
                rect = new RectF(leftX, rowY - lineHeight, leftX + iterJ, rowY);
                bufferCanvas.drawRoundRect(rect, 6.0F, 6.0F, paint);
                paint.setColor(colors[0]);
                bufferCanvas.drawText(menuLabels[8][iterI], leftX, rowY - lineDescent, paint);
              }
              iterI++;
            }
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          bufferCanvas.drawBitmap(modeIcons[1], centerX - iconSize / 2 + buttonInset, boardBottom - buttonSize + buttonInset, null);
          if (centerLabel != null) {
            rowY = centerY - buttonSize;
            rect = new RectF(centerX - buttonSize / 2, rowY - buttonSize / 2, centerX + buttonSize / 2, rowY + buttonSize / 2);
            if (pressedId == 111) {
              paint.setColor(colors[17]);
            } else {
              paint.setColor(colors[16]);
            }
            bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
            paint.setColor(colors[0]);
            rowY -= lineDescent;
            bufferCanvas.drawText(centerLabel, centerX - 1, rowY, paint);
            bufferCanvas.drawText(centerLabel, centerX + 1, rowY, paint);
            bufferCanvas.drawText(centerLabel, centerX, rowY - 1, paint);
            bufferCanvas.drawText(centerLabel, centerX, rowY + 1, paint);
            paint.setColor(colors[1]);
            bufferCanvas.drawText(centerLabel, centerX, rowY, paint);
          }
        } else if (controlMode == 0) {
          if (screenWidth > screenHeight) {
            cursorY = screenHeight;
          } else {
            cursorY = boardBottom;
          }
          rect = new RectF(screenWidth - buttonSize, cursorY - buttonSize, screenWidth, cursorY);
          if (pressedId == 103) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          bufferCanvas.drawBitmap(buttonIcons[4], screenWidth - buttonSize + buttonInset, cursorY - buttonSize + buttonInset, null);
        }
        // The status strip is hidden while the popup for press id 110 is open, because both use
        // the area above boardBottom.
        if (pressedId != 110) {
          if (screenWidth > screenHeight) {
            cursorX = buttonSize * 2;
            originX = screenWidth - buttonSize * 3;
          } else {
            cursorX = 0;
            originX = screenWidth;
          }
          if (pressedId == 106) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[19]);
          }
          if (pressedId == 106) {
            // While pressed, the strip is pushed down by chatOffset. While sliding, it rises by
            // slideStep per remaining frame.
            rowY = boardBottom + chatOffset;
          } else if (slideFrames > 0) {
            rowY = boardBottom - slideStep * slideFrames;
          } else {
            rowY = boardBottom;
          }
          rect = new RectF(cursorX, rowY, cursorX + originX, screenHeight);
          bufferCanvas.drawRoundRect(rect, 6.0F, 6.0F, paint);
          paint.setColor(colors[statusColors[0]]);
          paint.setTextAlign(Paint.Align.LEFT);
          iterI = paint.breakText(statusLines[0], true, originX, null);
          rowY += lineHeight;
          bufferCanvas.drawText(statusLines[0].substring(0, iterI), cursorX, rowY - lineDescent, paint);
          // The first status line is highlighted for 2 seconds of ticks after statusTick.
          if (tick - statusTick < ticksPerSecond * 2) {
            paint.setColor(colors[11]);
            bufferCanvas.drawRect(cursorX, rowY, cursorX + originX, rowY + lineHeight, paint);
          }
          paint.setColor(colors[statusColors[1]]);
          iterI = paint.breakText(statusLines[1], true, originX, null);
          rowY += lineHeight;
          bufferCanvas.drawText(statusLines[1].substring(0, iterI), cursorX, rowY - lineDescent, paint);
          if (lastMessage != null) {
            this.text = lastMessage;
          } else {
            // With no lastMessage, the strip shows the newest entry of chat tab 1.
            this.text = chatHistory[1][tabTail[1]];
          }
          rowY += lineHeight;
          paint.setColor(colors[1]);
          iterI = paint.breakText(this.text, true, originX, null);
          bufferCanvas.drawText(this.text.substring(0, iterI), cursorX, rowY - lineDescent, paint);
        }
        break;
    }
    debugStep = 18;
    paint.setTextSize(textSize);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setStyle(Paint.Style.FILL);
    // The toast is shown while toastUntil is later than tick. Text wider than the screen minus one
    // button width is wrapped to at most maxWrapLines lines. The box is the widest line plus 6 px,
    // placed to end at a quarter of the screen height, or moved to the top if it is too tall to
    // fit there.
    if (toastUntil > tick) {
      paint.setColor(colors[19]);
      cursorY = centerY / 2;
      iterI = (int) paint.measureText(toastText);
      iterJ = screenWidth - buttonSize;
      if (iterI > iterJ) {
        debugStep = 181;
        this.text = toastText;
        iterI = 0;
        iterK = 0;
        while (iterK < maxWrapLines) {
          drawX = paint.breakText(this.text, true, iterJ, null);
          wrapLines[iterK] = this.text.substring(0, drawX);
          drawY = (int) paint.measureText(wrapLines[iterK]);
          if (drawY > iterI) {
            iterI = drawY;
          }
          iterK++;
          if (drawX >= this.text.length()) {
            break;
          }
          this.text = this.text.substring(drawX);
        }
        iterI += 6;
        iterJ = iterK * lineHeight;
        if (iterJ > cursorY) {
          cursorY = 0;
        } else {
          cursorY -= iterJ;
        }
        rect = new RectF(centerX - iterI / 2, cursorY, centerX + iterI / 2, cursorY + iterJ);
        bufferCanvas.drawRoundRect(rect, 6.0F, 6.0F, paint);
        paint.setColor(colors[13]);
        cursorY += lineHeight;
        iterI = 0;
        while (iterI < iterK) {
          bufferCanvas.drawText(wrapLines[iterI], centerX, cursorY - lineDescent, paint);
          cursorY += lineHeight;
          iterI++;
        }
      } else {
        debugStep = 182;
        iterI += 6;
        rect = new RectF(centerX - iterI / 2, cursorY - lineHeight, centerX + iterI / 2, cursorY);
        bufferCanvas.drawRoundRect(rect, 6.0F, 6.0F, paint);
        paint.setColor(colors[13]);
        bufferCanvas.drawText(toastText, centerX, cursorY - lineDescent, paint);
      }
    }
    cursorY = 0;
    // countdownEnd and cooldownEnd are in epoch seconds. A positive remainder is shown as a badge
    // at the top centre, and the cooldown badge stacks below the countdown badge when both are
    // shown.
    iterI = (int) (countdownEnd - System.currentTimeMillis() / 1000L);
    if (iterI > 0) {
      paint.setColor(colors[19]);
      this.text = "" + iterI;
      iterI = (int) paint.measureText(this.text) + 6;
      rect = new RectF(centerX - iterI / 2, cursorY, centerX + iterI / 2, cursorY + lineHeight);
      bufferCanvas.drawRoundRect(rect, 6.0F, 6.0F, paint);
      paint.setColor(colors[1]);
      bufferCanvas.drawText(this.text, centerX, lineHeight - lineDescent, paint);
      cursorY += lineHeight;
    }
    iterI = (int) (cooldownEnd - System.currentTimeMillis() / 1000L);
    if (iterI > 0) {
      paint.setColor(colors[19]);
      this.text = "" + iterI;
      iterI = (int) paint.measureText(this.text) + 6;
      rect = new RectF(centerX - iterI / 2, cursorY, centerX + iterI / 2, cursorY + lineHeight);
      bufferCanvas.drawRoundRect(rect, 6.0F, 6.0F, paint);
      paint.setColor(colors[13]);
      bufferCanvas.drawText(this.text, centerX, cursorY + lineHeight - lineDescent, paint);
    }
    // A small dot at the top centre appears once networkDelay goes above 3, and it changes colour
    // once it goes above 10.
    if (networkDelay > 3) {
      if (networkDelay > 10) {
        paint.setColor(colors[1]);
      } else {
        paint.setColor(colors[15]);
      }
      rect = new RectF(centerX - 3, 0.0F, centerX + 3, 6.0F);
      bufferCanvas.drawArc(rect, 0.0F, 360.0F, false, paint);
    }
    debugStep = 19;
    // Everything is drawn into the back buffer first and copied to the screen once at the end, so
    // a partly drawn frame is never shown.
    screenCanvas.drawBitmap(bufferBitmap, 0.0F, 0.0F, null);
  }
}
