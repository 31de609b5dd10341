package ace.game;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;

/**
 * View that holds the game's whole state as package-visible fields, so the other classes in
 * ace.game can read and write them directly. Most references below stay null and most ints stay 0
 * until other code assigns them.
 */
public final class GameView extends View {
    int screenWidth;
    int screenHeight;
    int boardLeft;
    int boardTop;
    int cardWidth;
    int cardHeight;
    int selectedCard;
    int menuTop;
    SocketThread connection;
    int dealerSeat;
    int currentSeat;
    int roundCount;
    int scoreLimit;
    int bidValue;
    String statusText;
    String titleText;
    String playerName;
    String serverHost;
    String serverPortText;
    String userId;
    String sessionId;
    Integer pendingValue;
    Path arcPath;
    int touchDownX;
    int touchDownY;
    int touchX;
    int touchY;
    int dragStartX;
    int dragStartY;
    int dragX;
    int dragY;
    char suitChar;
    char rankChar;
    char trumpChar;
    String inputLine;
    String outputLine;
    String chatLine;
    String noticeText;
    String promptText;
    Canvas offscreenCanvas;
    int fontSize;
    int smallFontSize;
    int largeFontSize;
    int lineHeight;
    int textColor;
    int backColor;
    int highlightColor;
    int shadowColor;
    int buttonWidth;
    int buttonHeight;
    int buttonGap;
    int iconSize;
    int marginX;
    int marginY;
    int panelX;
    int panelY;
    int panelWidth;
    int panelHeight;
    int popupX;
    int popupY;
    int popupWidth;
    int popupHeight;
    int scrollOffset;
    int scrollMax;
    char lastKeyChar;
    File dataDir;
    RectF buttonRect;
    Canvas backCanvas;
    Bitmap offscreenBitmap;
    Bitmap backBitmap;
    Bitmap logoBitmap;
    Bitmap cursorBitmap;
    int frameCount;
    int frameIndex;
    int frameTime;
    /**
     * Each GameView builds its own Timer when constructed, so a second view brings a second timer.
     */
    Timer timer = new Timer();
    /**
     * The default time zone is read once, when the view is built. A later change to the device
     * zone is not seen through this field.
     */
    TimeZone timeZone = TimeZone.getDefault();
    Runtime runtime = Runtime.getRuntime();
    int tickCount = 0;
    int animCount = 0;
    int blinkCount = 0;
    int waitCount = 0;
    int idleCount = 0;
    int delayCount = 0;
    int stepCount = 0;
    int moveCount = 0;
    int cursorX = 0;
    int cursorY = 0;
    int cellSize = 40;
    int posX = 0;
    int posY = 0;
    int layer = 0;
    /**
     * Starts at -2, not 0, so it differs from gameState's starting value of 0 and from the -1 used
     * by the other starting values here.
     */
    int previousState = -2;
    /**
     * -1 is outside every array index, so no entry counts as selected until a real index is
     * stored.
     */
    int selectedIndex = -1;
    int textSize = 20;
    int rowHeight = 35;
    int padding = 8;
    /**
     * Also sets frameMillis below. A value of 0 makes that division throw ArithmeticException, so
     * the view cannot be constructed.
     */
    int framesPerSecond = 50;
    // Milliseconds per frame.
    int frameMillis = 1000 / framesPerSecond;
    /**
     * Field initializers run in textual order. framesPerSecond must stay above frameMillis, and
     * the same holds for rowCount before lastRow and for deckSize and slotCount before deck and
     * slots. Moving a use above its source is a compile error.
     */
    int gameState = 0;
    int subState = 0;
    int menuState = 0;
    int dialogState = 0;
    int inputState = 0;
    int soundState = 0;
    int netState = 0;
    int loadState = 0;
    int pageIndex = 0;
    int itemIndex = 0;
    int optionIndex = 0;
    int cardSpacingX = 80;
    int cardSpacingY = 60;
    int handOffset = 0;
    int tableX = 50;
    int tableY = 40;
    int maxPlayers = 6;
    int avatarSize = 40;
    int nameHeight = 30;
    int chipSize = 40;
    int betAmount = 0;
    int potAmount = 0;
    int chipCount = 0;
    int winAmount = 0;
    int lossAmount = 0;
    /**
     * The read and write positions below both start at 0.
     */
    int bufferLength = 512;
    int readPosition = 0;
    int writePosition = 0;
    int columnCount = 7;
    int rowCount = 16;
    /**
     * With rowCount = 16, lastRow is 15, the highest index in a 0-based run of 16 rows. It is
     * computed once, so a later change to rowCount does not update it.
     */
    int lastRow = rowCount - 1;
    /**
     * Like the other touched and selection fields, these start at -1 so that no valid index is
     * taken before the first touch.
     */
    int touchedCard = -1;
    int touchedButton = -1;
    int touchedSeat = -1;
    int touchedMenu = -1;
    int touchedItem = -1;
    int iconWidth = 24;
    int iconX = 0;
    int iconY = 0;
    int focusedButton = -1;
    int timerSeconds = 0;
    int timerMinutes = 0;
    int timerHours = 0;
    int firstSelection = -1;
    int secondSelection = -1;
    int playerScore = 0;
    int opponentScore = 0;
    int playerWins = 0;
    int opponentWins = 0;
    int drawCount = 0;
    int messageCount = 0;
    int messageIndex = 0;
    int messageTop = 0;
    int messageScroll = 0;
    int messageTicks = 0;
    /**
     * This is only a count. No hand array is sized from it here, and hands stays null until
     * assigned.
     */
    int handSize = 13;
    int lastPlayedCard = -1;
    int lastPlayedSeat = -1;
    int lifeCount = 3;
    /**
     * receiveBuffer is not allocated from this size here and stays null until assigned.
     */
    int receiveBufferSize = 5120;
    int deckSize = 32;
    int slotCount = 7;
    int visibleRows = 6;
    int levelIndex = 0;
    int stageIndex = 0;
    int roundIndex = 0;
    int dragCard = -1;
    int playerCount = 2;
    int winnerSeat = -1;
    int elapsedSeconds = 0;
    int elapsedTicks = 0;
    int pauseTicks = 0;
    int waitTicks = 0;
    int flashTicks = 0;
    int speed = 1;
    int bonusPoints = 0;
    int penaltyPoints = 0;
    int totalPoints = 0;
    int highScore = 0;
    int level = 1;
    int coinCount = 0;
    int gemCount = 0;
    int itemCount = 0;
    int hintCount = 0;
    int undoCount = 0;
    int retryCount = 0;
    int suitCount = 4;
    int hintCard = -1;
    int hintSeat = -1;
    int hintButton = -1;
    int[] seatScores = new int[7];
    int[] seatStates = new int[7];
    /**
     * The length is fixed at construction: 32 from deckSize. A later change to deckSize does not
     * resize the deck.
     */
    int[] deck = new int[deckSize];
    /**
     * Fixed at 7 entries from slotCount at construction.
     */
    int[] slots = new int[slotCount];
    int[] menuValues = new int[11];
    int[] settings = new int[15];
    int[] teamScores = new int[2];
    int[] rowValues = new int[9];
    int[] columnValues = new int[9];
    int[] ranks = new int[5];
    /**
     * These five per-cell arrays share the length 49 and must be kept the same length if one is
     * resized.
     */
    int[] cellValues = new int[49];
    int[] cellColors = new int[49];
    int[] cellOwners = new int[49];
    int[] cellFlags = new int[49];
    int[] cellTimers = new int[49];
    /**
     * Holds at most 20 entries. Its length does not grow.
     */
    int[] history = new int[20];
    int[][] hands;
    int[][] tableGrid;
    int[][] playedGrid;
    int[][] layoutGrid;
    int[][] scoreGrid;
    int[][] markGrid;
    long startTime;
    long lastTickTime;
    long lastNetTime;
    String serverAddress;
    String loginText;
    String versionText;
    String deviceText;
    String roomName;
    String tableName;
    String opponentName;
    String resultText;
    String hintText;
    String errorText;
    String scoreText;
    String timeText;
    String levelText;
    String coinText;
    String dateText;
    String clockText;
    String bubbleText;
    String tipText;
    String lastCommand;
    String pendingCommand;
    String[] menuItems;
    String[] menuHelp;
    String[] optionLabels;
    String[] buttonLabels;
    String[] seatNames;
    String[] playerNames;
    String[] rankNames;
    String[] suitNames;
    String[] levelNames;
    String[] tipTexts;
    String[] helpPages;
    String[] messageLines;
    String[] chatLines;
    String[] historyLines;
    String[] resultLines;
    String[][] menuTree;
    String[][] dialogTexts;
    String[][] cardNames;
    String[][] levelData;
    String[][] shopItems;
    String[][] rankingTable;
    String[][] chatTable;
    String[][][] textPages;
    boolean running;
    boolean paused;
    boolean loaded;
    boolean connected;
    boolean loggedIn;
    boolean soundOn;
    boolean musicOn;
    boolean vibrateOn;
    boolean gameOver;
    boolean roundOver;
    boolean myTurn;
    boolean dealing;
    boolean dragging;
    boolean touching;
    boolean menuOpen;
    boolean dialogOpen;
    boolean chatOpen;
    boolean helpOpen;
    boolean showHint;
    boolean showScore;
    boolean autoPlay;
    boolean needRedraw;
    boolean waiting;
    boolean firstRun;
    boolean exiting;
    boolean[] seatReady;
    byte[] receiveBuffer;
    Hashtable imageCache;
    Hashtable soundCache;
    Hashtable textCache;
    int pressedX;
    int pressedY;
    boolean keyDown;
    boolean longPress;
    Random random;
    int shuffleCount;
    int dealCount;
    private MediaPlayer mediaPlayer;
    Paint paint;
    Bitmap[] cardImages;
    Bitmap[] smallCardImages;
    Bitmap[] suitImages;
    Bitmap[] numberImages;
    Bitmap[] avatarImages;
    Bitmap[] buttonImages;
    Bitmap[] iconImages;
    Bitmap[] chipImages;
    Bitmap[] effectImages;
    long[] soundTimes;
    long[] frameTimes;
    long[] timerStarts;
    long[] timerEnds;
    long[] cooldowns;
    Ace activity;
    HeartbeatTask heartbeat;
    AssetManager assets;
    int assetIndex;
    InputStream stream;
    Bitmap backgroundBitmap;
    Bitmap tableBitmap;
    Bitmap cardBackBitmap;
    Bitmap frameBitmap;
    Bitmap dialogBitmap;
    Bitmap menuBitmap;
    Bitmap titleBitmap;
    Bitmap buttonBitmap;
    Bitmap selectBitmap;
    Bitmap hintBitmap;
    Bitmap timerBitmap;
    Bitmap scoreBitmap;
    Bitmap chatBitmap;
    Bitmap arrowBitmap;
    private SoundPool soundPool;
    int dealSound;
    int playSound;
    int winSound;
    int clickSound;
    int loseSound;
    int alarmSound;
    int turnSound;
    int chatSound;
    int shuffleSound;
    int errorSound;
    int bonusSound;
    int handX;
    int handY;
    int handWidth;
    int handHeight;
    int menuLeft;
    int menuWidth;
    int menuHeight;
}
