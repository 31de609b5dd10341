package ace.game;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;

public final class GameView extends View	{

	private final int cellKinds = 49;
	private final int openIndex = 4;
	private final int reserveIndex = 6;

	private final int idleStatus = 0;
	private final int nextStatus = 4;

	private final int seekIndex = 4;

	int       anchorY           ;
	int       textSize          ;
	String    commandBuffer     ;
	String    command           ;
	char      picKind           ;
	char      cellKind          ;
	String    tempText          ;
	Canvas    canvas            ;
	int       angle             ;
	int       drawX2            ;
	File      file              ;
	Canvas    bufferCanvas      ;
	Bitmap    boardBitmap       ;
	Bitmap    background        ;
	Bitmap    spriteBitmap      ;
	int       maxSize           ;
	int       spareColumns      ;
	int       spareRows         ;
	Timer     timer             = new Timer();
	Runtime   runtime           = Runtime.getRuntime();
	int       debugStep         = 0;
	int       logCount          = 0;
	int       viewWidth         = 0;
	int       viewHeight        = 0;
	int       centerX           = 0;
	int       centerY           = 0;
	int       boardBottom       = 0;
	int       focusIndex        = -2;
	int       currentMenuId     = -1;
	int       frameDelay        = 1000 / frameRate;
	int       screenState       = 0;
	int       battleMode        = 0;
	int       busyTicks         = 0;
	int       baseSize          = 80;
	int       buttonSize        = 60;
	int       iconInset         = 0;
	int       cellSize2         = 50;
	int       cellPitch         = 40;
	int       borderSize        = 6;
	int       cellSize3         = 40;
	int       descentOffset     = 0;
	int       lineSpacing       = 0;
	int       bubbleWidth       = 0;
	int       cellLimit         = 7;
	int       cellSize4         = 16;
	int       activeCell        = -1;
	int       currentCell       = -1;
	int       seekCell          = 24;
	int       currentDir        = 0;
	int       anchorX           = 0;
	int       chatChannel       = 0;
	int       heroSlots         = 4;
	int[]     columnX           = new int[7];
	int[]     rowY              = new int[7];
	int[]     pageStatus        = new int[9];
	int[]     bonusTop          = new int[49];
	int[]     bonusLeft         = new int[49];
	int[]     cellTimes         = new int[49];
	int[][]   cardState         ;
	int[][]   cardValue         ;
	// Per actor: [4] x, [5] y, [6] step timer, [7] direction
	int[][]   actorStates       ;
	String    statusText        ;
	String    chatText          ;
	String    cacheKeys         ;
	String    chatLine          ;
	String    logText           ;
	String[]  pageNames         ;
	String[]  menuLabels        ;
	String[]  cellTexts         ;
	String[][] cellPics         ;
	String[][] cellSlots        ;
	String[][] altNamesA        ;
	String[][] altNamesB        ;
	String[][] cellExtra        ;
	String[][] chatHistory      ;
	String[][][] cellData       ;
	boolean   autoPlay          ;
	boolean   replyReady        ;
	boolean   askedFlag         ;
	Hashtable bitmapCache       ;
	Paint     paint             ;
	Ace       activity          ;
	HeartbeatTask controller    ;
	AssetManager assets         ;
	InputStream stream          ;
	int       cellWidth         ;
	int       cellHeight        ;
	int       boardOffsetX      ;
	int       boardOffsetY      ;
	int       baseTextSize      ;


    /**
     * Moves the active actor one step toward the board cell, which is numbered row * 7 + column on
     * a 7x7 board. Returns true only when the actor was moved. The page index heroSlots selects
     * edge-stop rules on away pages, and any exception is logged with the last step reached and
     * then treated as no move.
     */
    private boolean walkTo(int cell, int dir)	{
    int step = 0;
    try {
      // Away from the home page: stop at the visible edge and shift by one page offset
      if(heroSlots != seekIndex)	{
	    System.out.println("Keep walking in away cell " + heroSlots + ", " + cell + ", " + dir);
        step = 1;
        switch(dir)		{
          // Directions 1 and 7 change the row and 3 and 5 change the column. A move is refused
          // when the target falls inside the spare margin on that side.
          case 1 : if(cell / 7 < spareRows)	{
                    System.out.println("Lag Walk stopped " + cell + ", " + spareRows);
                    return(false);
                  }
                  break;

          case 3 : if(cell % 7 < spareColumns)	{
                    System.out.println("Lag Walk stopped " + cell + ", " + spareColumns);
                    return(false);
                  }
                  break;

          case 5 : if(cell % 7 >
                    6 - spareColumns)  {
                    System.out.println("Lag Walk stopped " + cell + ", " + spareColumns);
                    return(false);
                  }
                  break;

          case 7 : if(cell / 7 >
                    6 - spareRows)     {
                    System.out.println("Lag Walk stopped " + cell + ", " + spareRows);
                    return(false);
                  }
                  break;
        }
        // On away pages a cell with any content blocks the walk, and markCell is not called for
        // it.
        if(cellData[heroSlots][cell][0] != null)
          return(false);

	    step = 2;
        currentCell = cell;
        seekCell = currentCell;
        // The actor row is looked up through cardState on the open page, so activeCell must hold a
        // valid actor index. Otherwise the array access throws and the catch returns false.
        actorStates[cardState[openIndex][activeCell]][4] = columnX[cell % 7];
        actorStates[cardState[openIndex][activeCell]][5] = rowY[cell / 7];
	    step = 3;
        // The position is shifted by one cell in the direction of the page the hero came from, so
        // the actor draws beside the board on that side.
        switch(heroSlots)		{
          case 1 : actorStates[cardState[openIndex][activeCell]][5] -= cellHeight;
                   break;

          case 3: actorStates[cardState[openIndex][activeCell]][4] -= cellWidth;
                  break;

          case 5: actorStates[cardState[openIndex][activeCell]][4] += cellWidth;
                  break;

          case 7: actorStates[cardState[openIndex][activeCell]][5] += cellHeight;
                  break;
        }

	    step = 4;
        // The step timer is set to a fifth of frameDelay, which is 1000 / frameRate.
        actorStates[cardState[openIndex][activeCell]][6] = frameDelay / 5;
        actorStates[cardState[openIndex][activeCell]][7] = dir;
        // A negative value in slot 10 is raised to 0 so that an idle actor starts its step. A
        // value that is already zero or positive is left as it stands.
        if(actorStates[cardState[openIndex][activeCell]][10] < 0)
          actorStates[cardState[openIndex][activeCell]][10] = 0;
        currentDir = dir;
        return(true);
      }
      else if(cellData[openIndex][cell][0] != null &&
                         cell != activeCell )			{
	    step = 7;
        // Only a non-empty entry whose cardState is negative counts as a target. Any other
        // occupied cell blocks the walk and sends no command.
        if(cellData[openIndex][cell][0].length() > 0 &&
                    cardState[openIndex][cell] < 0)	{
	      step = 8;
          // When askedFlag is set the actor walks onto the occupied cell, nudged by a fixed pixel
          // offset per direction. Otherwise markCell is sent for it and the walk fails.
          if(askedFlag)                    {
            currentCell = cell;
            seekCell = currentCell;
            actorStates[cardState[openIndex][activeCell]][4] = columnX[cell % 7];
            actorStates[cardState[openIndex][activeCell]][5] = rowY[cell / 7];
		    step = 9;
            actorStates[cardState[openIndex][activeCell]][6] = frameDelay / 5;
            actorStates[cardState[openIndex][activeCell]][7] = dir;
            if(actorStates[cardState[openIndex][activeCell]][10] < 0)
              actorStates[cardState[openIndex][activeCell]][10] = 0;
		    step = 10;
            currentDir = dir;
            switch(currentDir)		{
              case 1: actorStates[cardState[openIndex][activeCell]][4] += 17;
                      break;

              case 3: actorStates[cardState[openIndex][activeCell]][5] -= 13;
                      break;

              case 5: actorStates[cardState[openIndex][activeCell]][5] += 13;
                      break;

              case 7: actorStates[cardState[openIndex][activeCell]][4] -= 17;
                      break;
            }
            return(true);
          }
		  step = 11;
          markCell(cell, 10);
        }
        return(false);
      }
      else                    {
		// This branch handles an empty cell on the home page. Unlike the other branches it leaves
		// slot 10 unchanged.
		step = 5;
        currentCell = cell;
        seekCell = currentCell;
        actorStates[cardState[openIndex][activeCell]][4] = columnX[cell % 7];
        actorStates[cardState[openIndex][activeCell]][5] = rowY[cell / 7];
		step = 6;
        actorStates[cardState[openIndex][activeCell]][6] = frameDelay / 5;
        actorStates[cardState[openIndex][activeCell]][7] = dir;
        currentDir = dir;
        return(true);
      }
    }
    catch (Exception e)		{ 
      // substring(10) drops the first ten characters of the exception text. A message shorter than
      // that throws from inside this catch block.
      appendLog(new StringBuilder().append("#SG").append(step).append(",").append(cell).append(",").append(dir).append(",").append(e.toString().substring(10)).toString());
      return(false);
    }
  }

  /**
   * Clears every per-cell table for this page and marks the page idle. Only the open page also
   * clears cellTexts and cellTimes.
   */
  private void resetCell(int cell)		{
    pageStatus[cell] = idleStatus;
    // The loops use the fields angle and drawX2 as counters, so their earlier values are
    // overwritten.
    for(angle = 0;angle < cellLimit;angle++)
      cellPics[cell][angle] = null;

    for(angle = 0;angle < 8;angle++)
      cellSlots[cell][angle] = null;

    for(angle = 0;angle < 4;angle++)
	  cellExtra[cell][angle] = null;

    altNamesA[cell][0] = null;
    altNamesA[cell][1] = null;

    altNamesB[cell][0] = null;
    altNamesB[cell][1] = null;

    for(angle = 0;angle < cellKinds;angle++)
    {
      for(drawX2 = 0;drawX2 < cellSize4;drawX2++)
        cellData[cell][angle][drawX2] = null;
      cardState[cell][angle] = -1;
      // bonusTop and bonusLeft are shared by all pages, so resetting any page zeroes them.
      bonusTop[angle] = 0;
      bonusLeft[angle] = 0;
    }

    if(cell == openIndex)
    {
      for(angle = 0;angle < cellKinds;angle++)  {
        cellTexts[angle] = "";
        cellTimes[angle] = 0;
      }
    }
  }

    /**
     * Queues a "d <cell>" command when the screen is in one of three states and the cell is not
     * the active one. In battle with autoPlay on, only cells with cardState at or below -10
     * qualify. errStep shows in the log how far the method got.
     */
    private void markCell(int cell, int errStep)		{
        try {
            if ((screenState == idleStatus || screenState == nextStatus || screenState == reserveIndex) && cell != activeCell &&
                    (battleMode <= 0 || autoPlay == false || cardState[openIndex][cell] <= -10)) {
                errStep += 1;
                anchorX = centerX + (cell % 7 - currentCell % 7) * boardOffsetX;
                anchorY = centerY + (cell / 7 - currentCell / 7) * boardOffsetY;
                // Entry 0 must be non-empty. An empty or null string throws, and the exception is
                // logged instead of a command being queued.
                if (cellData[openIndex][cell][0].charAt(0) == 'a')
                {
                    cellKind = cellData[openIndex][cell][0].charAt(1);
                    if (cellKind >= 'a' && cellKind <= 'k') {
                        // The trailing " 8" is added only when the cell is the open menu and
                        // focusIndex is -1.
                        if (focusIndex == -1 && currentMenuId == cell)
                            queueCommand(new StringBuilder().append("d ").append(cell).append(" 8\n").toString());
                        else
                            queueCommand(new StringBuilder().append("d ").append(cell).append("\n").toString());
                        errStep++;
                        // Face the target cell from the current one
                        if (pageStatus[openIndex] != 1) {
                            if (cell % 7 > currentCell % 7)
                                cardValue[openIndex][cell] = 3;
                            else if (cell % 7 < currentCell % 7)
                                cardValue[openIndex][cell] = 5;
                            else if (cell / 7 > currentCell / 7)
                                cardValue[openIndex][cell] = 1;
                            else
                                cardValue[openIndex][cell] = 7;
                        }
                    } else
                        queueCommand(new StringBuilder().append("d ").append(cell).append("\n").toString());
                } else
                    queueCommand(new StringBuilder().append("d ").append(cell).append("\n").toString());
            }
        } catch (Exception e) {
            appendLog(new StringBuilder().append("#SH").append(errStep).append(",").append(cell).append(",").append(e.toString().substring(10)).toString());
        }
    }

    /**
     * Only the first command is kept while busy. A later call only raises busyTicks to 3 and
     * discards its text.
     */
    private void queueCommand(String cmd)		{
        if (busyTicks == 0)  {
            busyTicks = 1;
            command = cmd;
        }
        else if (busyTicks < 3) {
            busyTicks = 3;
        }
    }
    /**
     * Wraps through menu slots 0 to 11 backward to the previous non-null label. It returns start
     * itself when no other slot is filled.
     */
    private int previousIndex(int start)		{
        int index = start - 1;
        if(index < 0)
            index = 11;
        while(menuLabels[index] == null && index != start )  {
            index--;
            if(index < 0)
                index = 11;
        }

        return(index);
    }



    /**
     * The key is a four-character picture code, and a three-character key is padded with "0". On a
     * miss the lookup falls back to a generic key of the same kind, for example "ax05" becomes
     * "ad05", "i312" becomes "i300" and "b734" becomes "b234". The result is left in spriteBitmap.
     */
    private boolean loadImage(String cacheKey)	{
        if(cacheKey.length() == 0)
            return(false);

        if(cacheKey.length() == 3)
            cacheKey = new StringBuilder().append(cacheKey).append("0").toString();

        if(cacheKey.length() != 4)	{
            appendLog(new StringBuilder().append("#IBN-").append(cacheKey).append("@").append(debugStep).toString());
            return(false);
        }

        spriteBitmap = (Bitmap)(bitmapCache.get(cacheKey));
        if(spriteBitmap != null)
            return(true);

        picKind = cacheKey.charAt(0);
	    cacheBitmap(cacheKey);
	    if(spriteBitmap != null)
          return(true);

        // Fall back to a generic picture of the same kind
        if(picKind == 'a')	{
          if(cacheKey.charAt(1) >= 'a' && cacheKey.charAt(1) <= 'k')
            cacheKey = new StringBuilder().append("ad").append(cacheKey.substring(2, 4)).toString();
        }
        else if(picKind == 'i' || picKind == 'l' || picKind == 'm')	{
          cacheKey = new StringBuilder().append(cacheKey.substring(0, 2)).append("00").toString();
        }
        else if(picKind == 'b' || picKind == 'c' || picKind == 'd')	{
          cacheKey = new StringBuilder().append("b2").append(cacheKey.substring(2)).toString();
        }
	    else if(picKind == 'r')	{
	      cacheKey = new StringBuilder().append(cacheKey.substring(0, 2)).append("00").toString();
	    }
        else
          return(false);

        spriteBitmap = (Bitmap)(bitmapCache.get(cacheKey));
        if(spriteBitmap != null)
          return(true);

        cacheBitmap(cacheKey);
        if(spriteBitmap != null)
          return(true);

        return(false);
  }

    /**
     * This is the forward counterpart of previousIndex, over the same slots 0 to 11.
     */
    private int nextIndex(int start)		{
        int index = start + 1;
        if(index > 11)
            index = 0;
        while(menuLabels[index] == null && index != start )  {
            index++;
            if(index > 11)
                index = 0;
        }

        return(index);
    }

    private void updateTextMetrics()		{
        textSize = baseTextSize + activity.extraOne;
        paint.setTextSize(textSize);
        Paint.FontMetrics fontMetricsInt = paint.getFontMetrics();
        descentOffset = (int)fontMetricsInt.bottom;
	    lineSpacing = (int)(fontMetricsInt.bottom - fontMetricsInt.top);
	    // The bubble width is the measured width of a fixed six-character string at the current
	    // text size.
	    bubbleWidth = (int)(paint.measureText("\u4e7e\u5764\u7070\u673a\u4e7e\u5764"));
        // Three text lines are reserved below the board.
        boardBottom = viewHeight - lineSpacing * 3;
      }

/**
 * Keys already listed in statusText, which holds failed loads, or in chatText are never retried.
 */
private void cacheBitmap(String cacheKey)     {
        if(statusText.indexOf(cacheKey) != -1)
            return;

        if(chatText.indexOf(cacheKey) != -1)
            return;

        // Evict the oldest cached sprite when memory is low
        if(runtime.freeMemory() < 8 * 1024)	{
            tempText = cacheKeys.substring(0, 4);
            cacheKeys = cacheKeys.substring(5);
            bitmapCache.remove(tempText);
            runtime.gc();
        }

	 if(runtime.freeMemory() >= 8 * 1024)
         {
                    try	{
                        stream = assets.open(new StringBuilder().append("pic/").append(cacheKey).append(".png").toString());
                        spriteBitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
            }
                    catch(Exception e)	{
            }

            // After the asset folder, the app's files directory is tried with the bare key as the
            // file name.
            if(spriteBitmap == null)
              spriteBitmap = BitmapFactory.decodeFile(new StringBuilder().append(activity.getFilesDir()).append("/").append(cacheKey).toString());

            if(spriteBitmap == null)
              statusText = new StringBuilder().append(statusText).append(cacheKey).append(",").toString();
            else	{
              bitmapCache.put(cacheKey, spriteBitmap);
              // Only kinds 'i' to 'q' are recorded in cacheKeys, so only they can be evicted.
              if (picKind >= 'i' && picKind <= 'q')
                cacheKeys = new StringBuilder().append(cacheKeys).append(cacheKey).append(",").toString();
		}
          }
	}

    private void computeLayout()		{
	  viewWidth = activity.screenWidth;
	  viewHeight = activity.screenHeight;
      centerX = viewWidth / 2;
      centerY = viewHeight / 2;

	  // Spare margins may be negative when half the view holds fewer than seven board offsets.
	  spareColumns = centerX / boardOffsetX - 7;
	  spareRows = centerY / boardOffsetY - 7;

      if(viewWidth < viewHeight)	{
        if(activity.flag == 1)	{
          // The "/ 2 * 2" rounds each size down to an even value, for example 725 / 10 = 72.
          buttonSize = viewWidth / 10 / 2 * 2;
          cellSize2 = viewWidth / 12 / 2 * 2;
          cellPitch = viewWidth / 14 / 2 * 2;
        }
        else	{
          buttonSize = viewWidth / 5 / 2 * 2;
          cellSize2 = viewWidth / 6 / 2 * 2;
          cellPitch = viewWidth / 7 / 2 * 2;
        }

        maxSize = viewWidth;
      }
      else	{
        if(activity.flag == 1)	{
          buttonSize = viewHeight / 10 / 2 * 2;
          cellSize2 = viewHeight / 12 / 2 * 2;
          cellPitch = viewHeight / 14 / 2 * 2;
        }
        else	{
          buttonSize = viewHeight / 5 / 2 * 2;
          cellSize2 = viewHeight / 6 / 2 * 2;
          cellPitch = viewHeight / 7 / 2 * 2;
        }
        maxSize = viewHeight;
      }

      iconInset = buttonSize / 2 - baseSize / 2;
      cellSize3 = viewWidth / 7 / 2 * 2;
      borderSize = buttonSize / 10;
      // Both bitmaps are recreated at full view size on every call.
      boardBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
      canvas = new Canvas(boardBitmap);
      canvas.drawRGB(255, 255, 255);

      background = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
      bufferCanvas = new Canvas(background);
      bufferCanvas.drawBitmap(boardBitmap, 0, 0, null);
  }

  /**
   * This sends nothing while a command is pending. Channel 1 replies to the history line for the
   * cell, and channels above 1 send "c <channel>".
   */
  private void sendReply(int cell)		{
    if(busyTicks <= 0) {
      if(chatChannel == 1)  {
        if(chatHistory[chatChannel][cell].length() > 0)  {
          commandBuffer = new StringBuilder().append("b ").append(cell).append("\n").toString();
          chatLine = new StringBuilder().append("\u56de\u590d => ").append(chatHistory[chatChannel][cell]).toString();
          replyReady = true;
          activity.postMessageTwo();
        }
      }
      else  if(chatChannel > 0)
      {
        commandBuffer = new StringBuilder().append("c ").append(chatChannel).append("\n").toString();
        chatLine = pageNames[chatChannel];
        replyReady = true;
        activity.postMessageTwo();
      }
    }
  }

  private void appendLog(String error)		{
    // At most ten errors are kept, and later ones are dropped.
    if (logCount < 10)		{
      logCount++;
      logText = new StringBuilder().append(logText).append(error).toString();
    }
  }
}
