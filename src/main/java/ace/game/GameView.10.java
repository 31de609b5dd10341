package ace.game;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public final class GameView extends View {
	int gridRow;// 当前绘制格子的行
	int gridCol;// 当前绘制格子的列
	int pieceKind;
	int facing;
	char cellCode;
	String tempText;
	String altCode;
	Canvas canvas;
	int drawX;// 格子中心X
	int drawY;// 格子基准Y
	int bonusX;
	int bonusY;
	int drawMode;// 0=卡, 1=槽, 2=连续
	int blocked2;
	int drawY2;// 棋子高
	int colorIndex2;
	int drawY3;
	int colorIndex;
	int animFrame;
	char kind;
	RectF bubbleRect;
	Bitmap spriteBitmap;// 当前绘制的图像
	int auxValue;
	int auxState;
	int debugStep = 0;// 记录绘制进度，便于出错时定位
	int logCount = 0;
	int viewWidth = 0;
	int viewHeight = 0;
	int currentMenuId = -1; // 选中的菜单项
	int screenState = 0;
	int battleMode = 0;
	int descentOffset = 0;
	int lineSpacing2 = 0;
	int bubbleWidth = 0;
	int lastCellSlot = cellSlotCount - 1;// 格子图层上限
	int activeCell = -1;
	int hintCol = -1;
	int heroSlots = 4;// 自己所使用的行
	int[] cellStatus = new int[9];
	int[] bubbleTicks = new int[49];
	int[] cellStateB = new int[49];
	int[] cellTimes = new int[49];
	int[] palette = new int[20];
	int[][] cardState;// 手牌状态
	int[][] blocked;
	int[][] battleSlots;
	String[] cellTexts;
	String[][][] cellData;
	boolean battleFlagA;
	boolean battleFlagB;
	boolean actionDone;
	Paint paint;
	Ace activity;
	AssetManager assets;
	Bitmap bbdBitmap;// 战斗技选择框
	Bitmap bbeBitmap;
	Bitmap bbfBitmap;
	Bitmap markerBitmap2;
	Bitmap hpBarBitmap;// 血条
	Bitmap bitmapD;// 默认图像

	/**
	 * Draws one grid cell at (drawX, drawY) from tempText, whose first char picks the branch: 'a'
	 * is a piece, 'b'-'h' and 'x' and above are single tiles, anything else is a layered image. It
	 * reads and overwrites many shared fields (tempText, drawY2, drawY3, colorIndex, colorIndex2,
	 * altCode), so callers must not rely on them afterwards. debugStep records the last step
	 * reached.
	 */
	private void drawCell() {
		debugStep = 5;// 绘制格内文字及图形
		kind = tempText.charAt(0);
		debugStep = 501;
		if (kind=='a') {
			cellCode= tempText.charAt(1);
			if (cellCode>='a'&&cellCode<='k'){ // 首字小写a-k
				debugStep = 51;
				boolean canAtk = canAttack();
				// The face is drawn unless this row's cellStatus is 1 and the cell is not blocked
				// and pieceKind is below 9. Row 4 at activeCell is judged by cellStatus[heroSlots]
				// instead of its own row. Rows 9 and up always draw the face, which also keeps
				// cellStatus[gridRow] from being read past its 9 entries.
				if ((gridRow != 4 || gridCol != activeCell || cellStatus[heroSlots] != 1) && (gridRow >= 9 || gridRow == 4 && gridCol == activeCell || cellStatus[gridRow] != 1)
						|| blocked[gridRow][gridCol] == 1 || pieceKind >= 9) {
					debugStep = 510;
					drawMode = 0;// 卡
					drawPiece(canAtk, cellData[gridRow][gridCol][1]);
					debugStep = 511;
					// Layers 7 up to lastCellSlot are drawn in order. The first null ends the
					// loop, so layers must be packed with no gaps.
					for (drawY3 = 7; drawY3 < lastCellSlot; drawY3++) {
						tempText = cellData[gridRow][gridCol][drawY3];
						if (tempText != null) {
							switch(tempText.charAt(0)) {
							case'h'://插在前面的专用图
								advanceTile();
								if (tempText != null&&loadImage(tempText)) {
									canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawY2-spriteBitmap.getHeight()/2, null);
								}
								break;
							case't':// 按动画帧选取图像
								tempText = tempText.substring(0,2)+(char)(animFrame%(tempText.charAt(2)-96)+97);
								if(loadImage(tempText)){
									canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawY2/2-spriteBitmap.getHeight()/2, null);
								}
								break;
							default:// with head
								switch (pieceKind) {
								case 1:
									tempText = tempText.substring(0, 2)+'g';
									break;
								case 3:
									tempText = tempText.substring(0, 2)+'c';
									break;
								case 5:
									tempText = tempText.substring(0, 2)+'e';
									break;
								case 7:
									tempText = tempText.substring(0, 2)+'a';
									break;
								case 9:
									tempText = tempText.substring(0, 2)+'j';		
									break;
								case 10:
									tempText = tempText.substring(0, 2)+'k';
									break;	
								}
								// The direction suffix is only added for pieceKind below 8. Kinds
								// 9 and 10 keep the three-char color name. Any other kind keeps
								// its original third char.
								if (pieceKind<8) {
									switch (bonusX) {
									case 0:
										if (facing==-1){
											if(blocked2==1){
												tempText += 'a';
											}else{	
												// This appends the digit '0', not a char code.
												tempText += 0;
											}
										}else{
											tempText += (char)(facing+50);
										}
										break;
									case 1:
										// bonusY/3 selects the row inside each letter group. For
										// example, bonusY 0..2 gives 'c' for case 1, and bonusY
										// 6..8 gives 'a'.
										tempText += (char)(2-bonusY/3+97);
										break;
									case 2:
										tempText += (char)(2-bonusY/3+109);
										break;
									case 3:
										tempText += (char)(2-bonusY/3+103);
										break;			
									case 4:
										tempText += (char)(2-bonusY/3+106);
										break;	
									}
								}

								if(loadImage(tempText)){
									canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawY2, null);
								}
								break;
							}
						}else {
							break;
						}
					}
					if (!canAtk){
						altCode = getTileCode();
						if(loadImage(altCode)){
							canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawY2-spriteBitmap.getHeight()/2, null);
						}				
					}
				}else {
					drawCardBack();	
				}
				// drawY3 is reused here as the top anchor for the HP bar, the bubble and the
				// labels that follow.
				drawY3 = drawY-drawY2-10;
			}else {
				debugStep = 52;
				boolean canAtk = canAttack();
				if (gridRow >= 9 || cellStatus[gridRow] != 1 || blocked[gridRow][gridCol] == 1 || pieceKind >= 9) {
					debugStep = 520;
					// A layer starting with 'a' in slot 7 or 8 switches to continuous mode and
					// raises the label anchor by 50 instead of 10 (see the anchor set after this
					// branch).
					if (cellData[gridRow][gridCol][7]!=null&&cellData[gridRow][gridCol][7].charAt(0)=='a'||cellData[gridRow][gridCol][8]!=null&&cellData[gridRow][gridCol][8].charAt(0)=='a'){// 第7、8层有a开头的图层
						drawMode = 2;// 连续
					}else {
						drawMode = 1;// 槽
					}
					drawPiece(canAtk, cellData[gridRow][gridCol][1]);
					debugStep = 521;
					// colorIndex2 holds half the height of the last drawn 'a' layer, so the 'h'
					// layers and head layers after it stack above it. It stays 0 when no 'a' layer
					// is drawn.
					colorIndex2=0;
					for (drawY3 = 7; drawY3 < lastCellSlot; drawY3++) {
						tempText = cellData[gridRow][gridCol][drawY3];
						if (tempText != null) {
							switch(tempText.charAt(0)) {
							case'a':
								cellCode=tempText.charAt(1);
								if (pieceKind < 9) {
									if (pieceKind <=0) {
										colorIndex = 3;
									}else {
										// This maps kinds 1-2 to 0, 3-4 to 1, 5-6 to 2 and 7-8 to
										// 3. Kind 0 or below falls back to 3.
										colorIndex  = (pieceKind-1)/2;
									}
									switch (colorIndex) {//选择颜色
									case 0:
										tempText = tempText.substring(0, 2)+'g';
										break;
									case 1:
										tempText = tempText.substring(0, 2)+'c';
										break;
									case 2:
										tempText = tempText.substring(0, 2)+'e';
										break;
									case 3:
										tempText = tempText.substring(0, 2)+'a';
										break;	
									default:
										tempText = tempText.substring(0, 2)+'a';
										break;
									}
									switch (bonusX) {// 选择方向
									case 0:
										tempText += 'p';
										break;
									case 1:
										tempText += 'r';
										break;			
									case 2:
										tempText += 'p';
										break;
									case 3:
										tempText += 'p';
										break;
									case 4:
										tempText += 'p';
										break;
									}
								}
								if(loadImage(tempText)){
									colorIndex2=spriteBitmap.getHeight()/2;
									canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawY2/2-spriteBitmap.getHeight()/2, null);
								}
								break;
							case'h'://插在前面的专用图
								advanceTile();
								if (tempText != null&&loadImage(tempText)) {
									canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawY2/2-colorIndex2-spriteBitmap.getHeight()/2, null);
								}
								break;
							case't':// 按动画帧选取图像
								tempText = tempText.substring(0,2)+(char)(animFrame%(tempText.charAt(2)-96)+97);
								if(loadImage(tempText)){
									canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawY2/2-spriteBitmap.getHeight()/2, null);
								}
								break;
							default:// with head
								switch (pieceKind) {
								case 1:
									tempText = tempText.substring(0, 2)+'g';
									break;
								case 3:
									tempText = tempText.substring(0, 2)+'c';
									break;
								case 5:
									tempText = tempText.substring(0, 2)+'e';
									break;
								case 7:
									tempText = tempText.substring(0, 2)+'a';
									break;
								default:
									tempText = tempText.substring(0, 2)+'a';
									break;
								}
								switch (bonusX) {
								case 0:
									tempText += 'p';
									break;
								case 1:
									tempText += 'r';
									break;			
								case 2:
									tempText += 'p';
									break;
								case 3:
									tempText += 'p';
									break;			
								case 4:
									tempText += 'p';
									break;	
								}
								if(loadImage(tempText)){
									canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawY2/2-colorIndex2, null);
								}
								break;
							}
						}else {
							break;
						}
					}
					if (!canAtk){
						altCode = getTileCode();
						if(loadImage(altCode)){
							canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawY2/2-spriteBitmap.getHeight()/2, null);
						}	
					}
				}else {
					drawCardBack();
				}
				debugStep = 521;
				if (cellData[gridRow][gridCol][7]!=null&&cellData[gridRow][gridCol][7].charAt(0)=='a'||cellData[gridRow][gridCol][8]!=null&&cellData[gridRow][gridCol][8].charAt(0)=='a'){
					drawY3 = drawY-drawY2/2-50;
				}else {
					drawY3 = drawY-drawY2/2-10;
				}
			}
			debugStep = 53;
			actionDone = true;// 尚未显示说话文字
			if (gridRow == 4) {
				// A cardState value of -10 or less marks a battle piece. Its last digit indexes
				// battleSlots, and slot 7 is the bar width doubled. For example, -13 gives piece
				// 3.
				if (battleMode > 0&&cardState[4][gridCol]<=-10){//血条
					debugStep = 531;
					colorIndex2 = -cardState[4][gridCol]%10;// 棋子序号
					debugStep = 532;
					paint.setColor(palette[1]);  
					canvas.drawRect(drawX-25, drawY3+1, drawX-25+battleSlots[colorIndex2][7]/2, drawY3+4, paint);
					debugStep = 533;
					canvas.drawBitmap(hpBarBitmap, drawX-hpBarBitmap.getWidth()/2, drawY3, null);
					debugStep = 534;
					if (cellData[4][gridCol][2] != null&&loadImage(cellData[4][gridCol][2].substring(0,2)+(char)(animFrame%3+97))){
						canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY3-spriteBitmap.getHeight(), null);
					}
					debugStep = 535;
					if (cellData[4][gridCol][4] != null){						
						debugStep = 536;
						canvas.drawText(cellData[4][gridCol][4], drawX, drawY3-descentOffset*1, paint);
						debugStep = 537;
						// A speech line was shown, so the hint label below is suppressed for this
						// cell.
						actionDone  = false;  
					}   
					debugStep = 538;
				}else if (cardState[4][gridCol]==-2){
					canvas.drawBitmap(bbfBitmap, drawX-bbfBitmap.getWidth()/2, drawY3-bbfBitmap.getHeight()/2, null);
				}
			}  
			debugStep = 54;//气泡用字数  
			if (gridRow == 4&&cellData[gridRow][gridCol][6] != null && cellData[gridRow][gridCol][6].length() > 0) {
				paint.setColor(0xaaffffff);  
				paint.setStyle(Paint.Style.FILL);  
				colorIndex2 = (int)paint.measureText(cellData[4][gridCol][6]);  
				// Text that fits bubbleWidth stays for about 10 frames and is then cleared. Longer
				// text shows two lines and scrolls one line every 10 frames until the rest fits.
				if(colorIndex2<=bubbleWidth) {  //一句话
					bubbleRect= new RectF(drawX-bubbleWidth/2-2, drawY3-1-lineSpacing2, drawX+bubbleWidth/2+2, drawY3+1);
					canvas.drawRoundRect(bubbleRect, 6, 6, paint);
					paint.setColor(0xff000000);  
					paint.setStyle(Paint.Style.STROKE);  
					canvas.drawRoundRect(bubbleRect, 6, 6, paint);
					canvas.drawText(cellData[4][gridCol][6], drawX, drawY3-descentOffset*1, paint);
					if (bubbleTicks[gridCol]<10){    
						bubbleTicks[gridCol]++;
					}else{
						cellData[4][gridCol][6]=null;
						bubbleTicks[gridCol]=0;
						cellStateB[gridCol]=0;
					}
				}else{// 两行滚动显示
					bubbleRect= new RectF(drawX-bubbleWidth/2-2, drawY3-1-lineSpacing2*2, drawX+bubbleWidth/2+2, drawY3+1);
					canvas.drawRoundRect(bubbleRect, 6, 6, paint);
					paint.setColor(0xff000000);  
					paint.setStyle(Paint.Style.STROKE);  
					canvas.drawRoundRect(bubbleRect, 6, 6, paint);
					// cellStateB holds the character offset of the first visible line. Clearing
					// the text resets both counters so the next message starts from zero.
					tempText = cellData[4][gridCol][6].substring(cellStateB[gridCol]);   
					colorIndex2 =paint.breakText(tempText, true, bubbleWidth,null);  		    		
					canvas.drawText(tempText.substring(0,colorIndex2),drawX,drawY3-lineSpacing2-descentOffset*1,paint);    
					tempText = tempText.substring(colorIndex2);  		    		    	    
					colorIndex =paint.breakText(tempText, true,bubbleWidth,null);  
					canvas.drawText(tempText.substring(0,colorIndex),drawX,drawY3-descentOffset*1,paint);  
					if (bubbleTicks[gridCol]<10){    
						bubbleTicks[gridCol]++;
					}else if (colorIndex<tempText.length()){
						cellStateB[gridCol]+=colorIndex2;
						bubbleTicks[gridCol]=0;
					}else{
						cellData[4][gridCol][6]=null;
						bubbleTicks[gridCol]=0;
						cellStateB[gridCol]=0;
					}    
				}
			} else if (actionDone&&screenState!=6) {
				tempText = cellData[gridRow][gridCol][1];
				if (tempText != null) {
					switch (tempText.charAt(0)) {//提示语颜色
					// A leading marker char picks the palette color and is stripped. Unmarked text
					// uses the fixed color -9289.
					case'*': colorIndex = palette[2];tempText = tempText.substring(1);break;
					case'x': colorIndex = palette[1];tempText = tempText.substring(1);break;
					case'o': colorIndex = palette[13];tempText = tempText.substring(1);break;
					case'$': colorIndex = palette[15];tempText = tempText.substring(1);break;
					default: colorIndex = -9289;break;
					}   	    				
					// A '.' forces a line break. Without one, text longer than 5 chars is split at
					// its middle. For example, a 7-char string splits 3/4.
					colorIndex2 = tempText.indexOf('.');
					if (colorIndex2 != -1) {
						altCode  = tempText.substring(colorIndex2+1);
						tempText = tempText.substring(0, colorIndex2);
					} else {
						colorIndex2 = tempText.length();
						if (colorIndex2 > 5) {
							colorIndex2 /= 2;
							altCode  = tempText.substring(colorIndex2);
							tempText = tempText.substring(0, colorIndex2);
						} else {
							altCode = null;
						}
					}	 
					drawY3 -= descentOffset;
					if (altCode != null) {// 双排
						// colorIndex2 is not read again inside this branch.
						colorIndex2 /= 2;
						paint.setColor(palette[0]);
						// The four offset draws in palette[0] form a one-pixel outline behind the
						// colored text.
						canvas.drawText(tempText, drawX-1,drawY3-lineSpacing2, paint);
						canvas.drawText(tempText, drawX+1,drawY3-lineSpacing2, paint);
						canvas.drawText(tempText, drawX,drawY3-lineSpacing2-1, paint);
						canvas.drawText(tempText, drawX,drawY3-lineSpacing2+1, paint);
						paint.setColor(colorIndex);
						canvas.drawText(tempText, drawX,drawY3-lineSpacing2, paint);

						paint.setColor(palette[0]);
						canvas.drawText(altCode, drawX-1,drawY3, paint);
						canvas.drawText(altCode, drawX+1,drawY3, paint);
						canvas.drawText(altCode, drawX,drawY3-1, paint);
						canvas.drawText(altCode, drawX,drawY3+1, paint);
						paint.setColor(colorIndex);
						canvas.drawText(altCode, drawX,drawY3, paint);
					}else {
						paint.setColor(palette[0]);
						canvas.drawText(tempText, drawX-1,drawY3, paint);
						canvas.drawText(tempText, drawX+1,drawY3, paint);
						canvas.drawText(tempText, drawX,drawY3-1, paint);
						canvas.drawText(tempText, drawX,drawY3+1, paint);
						paint.setColor(colorIndex);
						canvas.drawText(tempText, drawX,drawY3, paint);
					}  
					if (gridRow == 4 && currentMenuId == gridCol && animFrame % 3 > 0) {
						canvas.drawBitmap(markerBitmap2, drawX-markerBitmap2.getWidth()/2, drawY3-markerBitmap2.getHeight()+descentOffset, null);
					}
				}
			}
			if (gridRow == 4 && gridCol == activeCell && battleMode > 0) {//战斗提示
				if (battleFlagA) {
					// This is measured with bbdBitmap's height while bbeBitmap is drawn, so the
					// two images line up only if they are the same height.
					canvas.drawBitmap(bbeBitmap, drawX-bbeBitmap.getWidth()/2, drawY3-bbdBitmap.getHeight(), null);
				}else if (battleFlagB) {
					canvas.drawBitmap(bbdBitmap, drawX-bbdBitmap.getWidth()/2, drawY3-bbdBitmap.getHeight(), null);
				}			  
			}
		}else if (kind>='b'&&kind<='h'||kind>='x'){
			debugStep = 140;
			// Kinds 'b'-'g' take suffix "as", and 'h' keeps three chars plus 's'. Others take '0'.
			// The default image is used when loading fails.
			if (kind>='b'&&kind<'h'){
				tempText = tempText.substring(0,2)+"as";
			}else if (kind=='h'){
				tempText = tempText.substring(0,3)+'s';
			}else {
				tempText = tempText.substring(0,2)+'0';
			}	
			if(!loadImage(tempText)){
				spriteBitmap  =bitmapD;	
			}
			canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-spriteBitmap.getHeight()/2, null);
		}else  {
			debugStep = 143;
			if (kind=='u'||kind=='t'){
				tempText = tempText.substring(0,2)+(char)(animFrame%(tempText.charAt(2)-96)+97);
			}
			if (loadImage(tempText)) {
				debugStep = 144;
				drawY2 = spriteBitmap.getHeight();
				// drawY2 is set to this image's height so the layers and the label above align
				// with it. Layers up to the first null are drawn over it.
				canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawY2/4-spriteBitmap.getHeight()/2, null);
				debugStep = 145;  
				for (colorIndex2 = 7; colorIndex2 < lastCellSlot; colorIndex2++) {
					altCode = cellData[gridRow][gridCol][colorIndex2];
					if (altCode != null) {
						cellCode=altCode.charAt(0);
						if (cellCode=='u'||cellCode=='t'){
							altCode = altCode.substring(0,2)+(char)(animFrame%(altCode.charAt(2)-96)+97);
						}
						if(loadImage(altCode)){
							canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawY2/4-spriteBitmap.getHeight()/2, null);
						}
					}else {
						break;
					}
				}
				debugStep = 146;
			}else {
				debugStep = 147;
				drawY2 = bitmapD.getHeight();
				canvas.drawBitmap(bitmapD, drawX-bitmapD.getWidth()/2, drawY-drawY2, null);
			}
			// This test sees tempText after any frame suffix was applied. Only "s0" cells get the
			// name label above the image.
			if (tempText.startsWith("s0")) {
				tempText = cellData[gridRow][gridCol][1];
				if (tempText != null) {
					paint.setColor(palette[0]);
					canvas.drawText(tempText, drawX-1,drawY-drawY2-descentOffset, paint);
					canvas.drawText(tempText, drawX+1,drawY-drawY2-descentOffset, paint);
					canvas.drawText(tempText, drawX,drawY-drawY2-1-descentOffset, paint);
					canvas.drawText(tempText, drawX,drawY-drawY2+1-descentOffset, paint);
					paint.setColor(-9289);
					canvas.drawText(tempText, drawX,drawY-drawY2-descentOffset, paint);
				}   	    				
			}
		}	
		debugStep = 57;  
		if (gridRow == 4) {
			if (cellTimes[gridCol] > 0){
				debugStep = 571;
				tempText = cellTexts[gridCol].substring(0,2);
				// The frame count is the third char minus 'a', and the frame advances every 3
				// ticks of cellTimes. The suffix '0' is then appended. A third char of 'a' or
				// lower leaves a zero or negative modulus.
				tempText = tempText+(char)(cellTimes[gridCol]/3%(cellTexts[gridCol].charAt(2)-97)+97)+'0';
				debugStep = 572;
				if(loadImage(tempText)){
					canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-spriteBitmap.getHeight(), null);
				}				
				debugStep = 573;
			}
			// Markers blink by skipping every frame where animFrame%3 is 0.
			if (hintCol == gridCol&&animFrame % 3 > 0){
				canvas.drawBitmap(markerBitmap2, drawX-markerBitmap2.getWidth()/2, drawY-markerBitmap2.getHeight(), null);
			}
		} 
		debugStep = 58;  
	}
}
