package ace.game;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** 画布视图，负责各格图像的绘制。*/
public final class GameView extends View {
	int gridRow;
	int gridCol;
	int pieceKind;
	int facing;
	char cellCode;
	String tempText;
	Canvas canvas;
	int drawX;
	int drawY;
	int dropOffset;
	int bonusX;
	int bonusY;
	int blocked2;
	int deltaX;
	int angle;
	int drawX2;
	int drawY2;
	int animFrame;
	int gridOriginX;
	int cellX;
	int cursorY;
	int cursorX;
	int panelY;
	int baseY2;
	Bitmap spriteBitmap;
	int cellWidth2;
	int tickCount;
	Runtime runtime = Runtime.getRuntime();
	int drawPhase = 0;
	int dealState = 0;
	int debugStep = 0; //绘制进度标记
	int debugStep2 = 0;
	int errorCode = 0;
	int logCount = 0;
	int viewWidth = 0;
	int viewHeight = 0;
	int moveSpeed = 35;
	int faceOffset = 8;
	int battleMode = 0;
	int cellLimit = 7;
	int cellSize4 = 16;
	int activeCell = -1;
	int highlightRow = -1;
	int highlightCol = -1;
	int blinkTick = 0;
	int[] columnX = new int[7];
	int[] rowY = new int[7];
	int[] cellBlocked = new int[9];
	int[] cellStatus = new int[9];
	int[] bonusLeft = new int[49];
	int[] bonusTop = new int[49];
	int[][] cardState;
	int[][] cardValue;
	String[][] cellPics;
	String[][] cellSlots;
	String[][] altNamesA;
	String[][] altNamesB;
	String[][] cellExtra;
	String[][][] cellData;
	boolean autoPlay;
	Bitmap[] cardBitmaps;
	AssetManager assets;
	int loopIndex;
	Bitmap backBitmap;
	int cellWidth;
	int cellHeight;

    private void drawTopTiles() {
        // Stops at the first null slot or after cellLimit (7) entries, so a null ends the list.
        for (this.deltaX = 0; this.deltaX < this.cellLimit && this.cellPics[this.loopIndex][this.deltaX] != null; this.deltaX++) {
			this.tempText = this.cellPics[this.loopIndex][this.deltaX];
            if (this.cellStatus[this.loopIndex] == 1 && this.deltaX == 1) {
                // The third character is replaced by animFrame % 3, so the name cycles through
                // frames 0, 1 and 2. The name needs at least two characters.
                this.tempText = String.valueOf(this.tempText.substring(0, 2)) + this.animFrame % 3;
            }
            if (loadImage(this.tempText)) {
                // Each sprite is centred in the cell at baseY2. baseY2 includes the drop from
                // cellBlocked.
                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.cellWidth / 2)) - (this.spriteBitmap.getWidth() / 2), (this.baseY2 + (this.cellHeight / 2)) - (this.spriteBitmap.getHeight() / 2), null);
            }
        }
    }

    private void drawSideTiles() {
        if (this.cellSlots[this.loopIndex][4] != null && loadImage(this.cellSlots[this.loopIndex][4])) {
            // Names starting with 'l' are drawn with their top edge at cursorY. Other names are
            // centred on it.
            if (this.cellSlots[this.loopIndex][4].charAt(0) == 'l') {
                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.cellWidth / 2)) - (this.spriteBitmap.getWidth() / 2), this.cursorY, null);
            } else {
                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.cellWidth / 2)) - (this.spriteBitmap.getWidth() / 2), this.cursorY - (this.spriteBitmap.getHeight() / 2), null);
            }
        }
        if (this.cellSlots[this.loopIndex][5] != null && loadImage(this.cellSlots[this.loopIndex][5])) {
            this.canvas.drawBitmap(this.spriteBitmap, this.cellX - (this.spriteBitmap.getWidth() / 2), (this.cursorY + (this.cellHeight / 2)) - (this.spriteBitmap.getHeight() / 2), null);
        }
        if (this.cellSlots[this.loopIndex][6] != null && loadImage(this.cellSlots[this.loopIndex][6])) {
            this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + this.cellWidth) - (this.spriteBitmap.getWidth() / 2), (this.cursorY + (this.cellHeight / 2)) - (this.spriteBitmap.getHeight() / 2), null);
        }
        if (this.cellSlots[this.loopIndex][7] != null && loadImage(this.cellSlots[this.loopIndex][7])) {
            if (this.cellSlots[this.loopIndex][7].charAt(0) == 'l') {
                // Names starting with 'l' are drawn faceOffset pixels above the cell's bottom
                // edge. Other names are centred on that edge.
                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.cellWidth / 2)) - (this.spriteBitmap.getWidth() / 2), (this.cursorY + this.cellHeight) - this.faceOffset, null);
            } else {
                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.cellWidth / 2)) - (this.spriteBitmap.getWidth() / 2), (this.cursorY + this.cellHeight) - (this.spriteBitmap.getHeight() / 2), null);
            }
        }
    }

    private void drawStack() {
        // Drawing order sets the overlap. A blocked cell draws its top tiles, shifted down by
        // cellBlocked * moveSpeed, first, so the side tiles cover them. An unblocked cell draws
        // its top tiles last, over the sides.
        if (this.cellBlocked[this.loopIndex] > 0) {
			this.baseY2 = this.cursorY + (this.cellBlocked[this.loopIndex] * this.moveSpeed);
            drawTopTiles();
            drawSideTiles();
        } else {
			this.baseY2 = this.cursorY;
            drawSideTiles();
            drawTopTiles();
        }
    }

    private void drawLeftTiles() {
        if (this.cellSlots[this.loopIndex][0] != null && loadImage(this.cellSlots[this.loopIndex][0])) {
            if (this.cellSlots[this.loopIndex][0].charAt(0) == 'l') {
				this.deltaX = this.cellX + (this.cellWidth / 2);
                if (this.cellExtra[this.loopIndex][0] != null) {
					//依据第三个字符确定中间留空的宽度
					this.cellCode = this.cellExtra[this.loopIndex][0].charAt(2);
                    if (this.cellCode < 'a') {
						this.angle = 192;
                    } else if (this.cellCode < 'f') {
						this.angle = 64;
                    } else if (this.cellCode < 'k') {
						this.angle = 320;
                    } else {
						this.angle = 448;
                    }
					this.deltaX -= this.angle / 2;
					this.angle = this.deltaX + this.angle;
                } else {
					this.angle = this.deltaX;
                }
				this.cursorX = this.cellX;
				this.panelY = this.cursorY + this.faceOffset;
				this.drawX2 = this.spriteBitmap.getWidth();
				this.drawY2 = this.cellX + this.cellWidth;
                while (this.cursorX < this.drawY2) {
                    // Tiles are skipped inside [deltaX, angle). With no extra name, the two are
                    // equal, so no tile is skipped.
                    if (this.cursorX < this.deltaX || this.cursorX >= this.angle) {
                        this.canvas.drawBitmap(this.spriteBitmap, this.cursorX, this.panelY - this.spriteBitmap.getHeight(), null);
                    }
					this.cursorX += this.drawX2;
                }
				this.cursorX = this.cellX + (this.cellWidth / 2);
                if (this.cellExtra[this.loopIndex][0] != null && loadImage(this.cellExtra[this.loopIndex][0])) {
                    this.canvas.drawBitmap(this.spriteBitmap, this.cursorX - (this.spriteBitmap.getWidth() / 2), this.cursorY - (this.spriteBitmap.getHeight() / 2), null);
                }
                if (this.altNamesA[this.loopIndex][0] != null) {
					this.tempText = this.altNamesA[this.loopIndex][0];
                    // Names whose second character is 'u' or later are animated the same way.
                    if (this.tempText.charAt(1) >= 'u') {
						this.tempText = String.valueOf(this.tempText.substring(0, 2)) + this.animFrame % 3;
                    }
                    if (loadImage(this.tempText)) {
                        this.canvas.drawBitmap(this.spriteBitmap, this.cursorX - (this.spriteBitmap.getWidth() / 2), this.panelY - this.spriteBitmap.getHeight(), null);
                    }
                }
                if (this.altNamesB[this.loopIndex][0] != null) {
					this.tempText = this.altNamesB[this.loopIndex][0];
                    if (this.tempText.charAt(1) >= 'u') {
						this.tempText = String.valueOf(this.tempText.substring(0, 2)) + this.animFrame % 3;
                    }
                    if (loadImage(this.tempText)) {
                        this.canvas.drawBitmap(this.spriteBitmap, this.cursorX - (this.spriteBitmap.getWidth() / 2), this.panelY - this.spriteBitmap.getHeight(), null);
                    }
                }
            } else {
                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.cellWidth / 2)) - (this.spriteBitmap.getWidth() / 2), this.cursorY - (this.spriteBitmap.getHeight() / 2), null);
            }
        }
        // Blocked cells get their side tiles here, after slot 0. drawStack draws them for the
        // other case.
        if (this.cellBlocked[this.loopIndex] > 0) {
            drawSideTiles();
        }
		// The left and right slots (1 and 2) and their extras are centred on the cell's vertical
		// middle. The extra is drawn over the slot.
		this.panelY = this.cursorY + (this.cellHeight / 2);
        if (this.cellSlots[this.loopIndex][1] != null && loadImage(this.cellSlots[this.loopIndex][1])) {
            this.canvas.drawBitmap(this.spriteBitmap, this.cellX - (this.spriteBitmap.getWidth() / 2), this.panelY - (this.spriteBitmap.getHeight() / 2), null);
            if (this.cellExtra[this.loopIndex][1] != null && loadImage(this.cellExtra[this.loopIndex][1])) {
                this.canvas.drawBitmap(this.spriteBitmap, this.cellX - (this.spriteBitmap.getWidth() / 2), this.panelY - (this.spriteBitmap.getHeight() / 2), null);
            }
        }
        if (this.cellSlots[this.loopIndex][2] != null && loadImage(this.cellSlots[this.loopIndex][2])) {
            this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + this.cellWidth) - (this.spriteBitmap.getWidth() / 2), this.panelY - (this.spriteBitmap.getHeight() / 2), null);
            if (this.cellExtra[this.loopIndex][2] != null && loadImage(this.cellExtra[this.loopIndex][2])) {
                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + this.cellWidth) - (this.spriteBitmap.getWidth() / 2), this.panelY - (this.spriteBitmap.getHeight() / 2), null);
            }
        }
    }

    /**
     * Columns repeat every three cells: loopIndex 0, 3 and 6 share cellX = gridOriginX, and
     * loopIndex 1 sits one cellWidth to the right. Cells wholly outside 0..viewWidth are skipped.
     */
    private void drawColumn() {
		this.cellX = this.gridOriginX + (this.loopIndex % 3) * this.cellWidth;
        if (this.cellX < this.viewWidth && this.cellX + this.cellWidth > 0) {
            if (this.cellBlocked[this.loopIndex] > 0) {
				this.baseY2 = this.cursorY + (this.cellBlocked[this.loopIndex] * this.moveSpeed);
            } else {
				this.baseY2 = this.cursorY;
            }
			this.debugStep = 16;
            if (this.cellSlots[this.loopIndex][3] != null) {
				this.panelY = this.cursorY + this.cellHeight;
                if (this.cellSlots[this.loopIndex][3].charAt(0) == 'l') {
					this.deltaX = this.cellX + (this.cellWidth / 2);
                    if (this.cellExtra[this.loopIndex][3] != null) {
                        if (loadImage(this.cellExtra[this.loopIndex][3])) {
                            this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.cellWidth / 2)) - (this.spriteBitmap.getWidth() / 2), this.panelY - (this.spriteBitmap.getHeight() / 2), null);
                        }
						//依据第三个字符确定中间留空的宽度
						this.cellCode = this.cellExtra[this.loopIndex][3].charAt(2);
                        if (this.cellCode < 'a') {
							this.angle = 192;
                        } else if (this.cellCode < 'f') {
							this.angle = 64;
                        } else if (this.cellCode < 'k') {
							this.angle = 320;
                        } else {
							this.angle = 448;
                        }
						// This centres the gap on the cell. With cellX 100, cellWidth 256 and code
						// 'c', the gap is 64, deltaX becomes 228 - 32 = 196 and angle becomes 260.
						// Tiles whose left x falls in [196, 260) are not drawn.
						this.deltaX -= this.angle / 2;
						this.angle = this.deltaX + this.angle;
                    } else {
						this.angle = this.deltaX;
                    }
                    if (loadImage(this.cellSlots[this.loopIndex][3])) {
						this.cursorX = this.cellX;
						this.drawX2 = this.spriteBitmap.getWidth();
						this.drawY2 = this.cellX + this.cellWidth;
                        // The edge bitmap is tiled by its own width from cellX to cellX +
                        // cellWidth. The last tile may overhang the right edge. A zero-width
                        // bitmap would never advance the loop.
                        while (this.cursorX < this.drawY2) {
                            if (this.cursorX < this.deltaX || this.cursorX >= this.angle) {
                                this.canvas.drawBitmap(this.spriteBitmap, this.cursorX, this.panelY - this.spriteBitmap.getHeight(), null);
                            }
							this.cursorX += this.drawX2;
                        }
                        if (this.altNamesA[this.loopIndex][1] != null) {
							this.tempText = this.altNamesA[this.loopIndex][1];
                            if (this.tempText.charAt(1) >= 'u') {
								this.tempText = String.valueOf(this.tempText.substring(0, 2)) + this.animFrame % 3;
                            }
                            if (loadImage(this.tempText)) {
                                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.cellWidth / 2)) - (this.spriteBitmap.getWidth() / 2), this.panelY - this.spriteBitmap.getHeight(), null);
                            }
                        }
                        if (this.altNamesB[this.loopIndex][1] != null) {
							this.tempText = this.altNamesB[this.loopIndex][1];
                            if (this.tempText.charAt(1) >= 'u') {
								this.tempText = String.valueOf(this.tempText.substring(0, 2)) + this.animFrame % 3;
                            }
                            if (loadImage(this.tempText)) {
                                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.cellWidth / 2)) - (this.spriteBitmap.getWidth() / 2), this.panelY - this.spriteBitmap.getHeight(), null);
                                // Both returns leave drawColumn straight after the slot-3 line
                                // branch. Nothing else follows in this method, so they only skip
                                // the non-line else.
                                return;
                            }
                        }
                        return;
                    }
                } else if (loadImage(this.cellSlots[this.loopIndex][3])) {
                    this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.cellWidth / 2)) - (this.spriteBitmap.getWidth() / 2), this.panelY - (this.spriteBitmap.getHeight() / 2), null);
                }
            }
        }
    }

    private void drawTableau() {
        if (this.cellBlocked[this.loopIndex] > 0) {
			this.baseY2 = this.cursorY + (this.cellBlocked[this.loopIndex] * this.moveSpeed);
        } else {
			this.baseY2 = this.cursorY;
        }
		this.debugStep = 13;
        if (this.cellPics[this.loopIndex][0] != null) {
			this.debugStep = 132;
			// deltaX is the row index on entry, so it must be in 0..6 for rowY. Rows whose y is
			// off screen (above 1 or below viewHeight) draw nothing, not even the sprites.
			this.panelY = this.baseY2 + this.rowY[this.deltaX];
            if (this.panelY > this.viewHeight || this.panelY <= 0) {
                return;
            }
            if (this.loopIndex == 4) {
                drawSprites();
            }
			this.debugStep = 133;
			// Scans the seven cells of this row. For deltaX 2, angle runs 14..20, and
			// columnX[angle % 7] gives offsets 0..6. The scan stops at the first cell past the
			// right edge.
			this.angle = (this.deltaX * 7) - 1;
            while (this.angle < ((this.deltaX + 1) * 7) - 1) {
				this.angle++;
				this.cursorX = this.cellX + this.columnX[this.angle % 7];
                if (this.cursorX > this.viewWidth) {
                    break;
                } else if (this.cursorX >= 0) {
                    if (this.loopIndex == this.highlightRow && this.angle == this.highlightCol) {
                        this.canvas.drawBitmap(this.cardBitmaps[this.animFrame % 3], (this.cellX + this.columnX[this.angle % 7]) - (this.cardBitmaps[this.animFrame % 3].getWidth() / 2), this.panelY - (this.cardBitmaps[this.animFrame % 3].getHeight() / 2), null);
                        //闪烁阶段中跳过该格的绘制
                        if (this.blinkTick % 5 == 1 || this.blinkTick % 5 == 2) {
                            continue;
                        }
                    }
					this.tempText = this.cellData[this.loopIndex][this.angle][0];
                    if (this.tempText != null && this.tempText.length() > 0) {
                        // Only cells with a negative state are drawn. In battle with autoPlay on,
                        // a cell is drawn only if row 4's state at the same column is -10 or
                        // lower.
                        if (this.cardState[this.loopIndex][this.angle] < 0 && (this.battleMode <= 0 || !this.autoPlay || this.cardState[4][this.angle] <= -10)) {
							this.drawX = this.cursorX;
							this.drawY = this.panelY;
							// drawCell reads its inputs from these fields, not from parameters.
							// All fields must be set before the call, and these methods are not
							// reentrant.
							this.gridRow = this.loopIndex;
							this.gridCol = this.angle;
							this.pieceKind = this.cardValue[this.gridRow][this.gridCol];
							this.facing = -1;
							this.dropOffset = 0;
                            if (this.gridRow == 4) {
								this.bonusX = this.bonusLeft[this.gridCol];
								this.bonusY = this.bonusTop[this.gridCol];
                            } else {
								this.bonusX = 0;
								this.bonusY = 0;
                            }
							this.blocked2 = 0;
                            // A state below -1 marks the cell blocked, except for the active cell
                            // of row 4.
                            if ((this.gridRow != 4 || this.activeCell != this.gridCol) && this.cardState[this.gridRow][this.gridCol] < -1) {
								this.blocked2 = 1;
                            }
                            drawCell();
                        }
                    }
                }
            }
			this.debugStep = 135;
            // Row 4 calls drawSprites before its last row's cells and again after it, with panelY
            // moved to the bottom edge.
            if (this.loopIndex == 4 && this.deltaX == 6 && this.panelY <= this.viewHeight) {
				this.panelY = this.viewHeight;
                drawSprites();
				this.debugStep = 136;
            }
        }
    }

    private void drawCardBack() {
		this.debugStep = 59;
        // A kind of 0 or above 8 reuses the first two characters of tempText, which must hold the
        // cell name set by the caller and be at least two characters long.
        if (this.pieceKind == 0 || this.pieceKind > 8) {
			this.tempText = String.valueOf(this.tempText.substring(0, 2)) + "l";
            // If the image fails to load, backBitmap is drawn in its place, so the draw below
            // never uses a stale sprite.
            if (!loadImage(this.tempText)) {
				this.spriteBitmap = this.backBitmap;
            }
			this.drawX2 = this.spriteBitmap.getHeight();
            this.canvas.drawBitmap(this.spriteBitmap, this.drawX - (this.spriteBitmap.getWidth() / 2), this.drawY - this.spriteBitmap.getHeight(), null);
			this.drawY2 = 7;
            // Entries from index 7 up to cellSize4 (16) are scanned. The scan stops at the first
            // null. Only names starting with 'h' are drawn, stacked above the sprite by its
            // height.
            while (this.drawY2 < this.cellSize4) {
				this.tempText = this.cellData[this.gridRow][this.gridCol][this.drawY2];
                if (this.tempText == null) {
                    break;
                }
                if (this.tempText.charAt(0) == 'h' && loadImage(this.tempText)) {
                    this.canvas.drawBitmap(this.spriteBitmap, this.drawX - (this.spriteBitmap.getWidth() / 2), (this.drawY - this.drawX2) - (this.spriteBitmap.getHeight() / 2), null);
                }
				this.drawY2++;
            }
            this.canvas.drawBitmap(this.backBitmap, this.drawX - (this.backBitmap.getWidth() / 2), (this.drawY + 3) - (this.backBitmap.getHeight() / 2), null);
            return;
        }
		// Kinds 1..8 map to "d0b".."d0i", since 97 is 'a'.
		this.tempText = "d0" + ((char) (this.pieceKind + 97));
        if (!loadImage(this.tempText)) {
			this.spriteBitmap = this.backBitmap;
        }
		this.drawX2 = this.spriteBitmap.getHeight();
        this.canvas.drawBitmap(this.spriteBitmap, this.drawX - (this.spriteBitmap.getWidth() / 2), this.drawY - this.spriteBitmap.getHeight(), null);
    }

}
