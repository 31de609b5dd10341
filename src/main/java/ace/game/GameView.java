package ace.game;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileInputStream;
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
    String downloadQueue;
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
    Bitmap shwBitmap;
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

    int posX = 0;
    int posY = 0;
    int layer = 0;
    /**
     * Starts at -2, not 0, so it differs from gameState's starting value of 0 and from the -1 used
     * by the other starting values here.
     */
    int previousState = -2;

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
     * the same holds for rowCount before lastRow and for deckSize and channelCount before deck and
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
    int channelCount = 7;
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
     * Fixed at 7 entries from channelCount at construction.
     */
    int[] slots = new int[channelCount];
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

	File dataFile;
	int maxSize;
	int spareColumns;

	int cursorIndex = 0;
	int selectedIndex = 0;

	int moveSpeed = 35;
	int faceOffset = 8;

	/** 帧更新间隔（毫秒） */
	int timerInterval = 50;

	/** 界面模式：1 为精简，其余为完整 */
	int uiMode = 0;

	/** 震动模式 */
	int vibrateMode = 0;

	int menuCursor = 0;
	int lineLimit = 80;

	/** 字体下沿 */
	int fontDescent = 0;

	/** 字符缓冲区大小 */
	int bufferSize = 512;
	int cellLimit = 7;
	int entriesPerCell = 16;

	/** 菜单种类数量 */
	int menuTypeCount = 13;

	/** 图形缓冲区大小 */
	int dataBufferSize = 5120;

	/** 每个频道保存的消息行数 */
	int historySize = 32;

	/** 时区偏移（毫秒） */
	int timeOffset = 0;

	/** 格子中心坐标 */
	int[] columnX = new int[7];
	int[] rowY = new int[7];

	/** 7x7 格子数据 */
	int[] bubbleTicks = new int[49];
	int[] bubbleOffset = new int[49];
	int[] effectKinds = new int[49];
	int[] effectTicks = new int[49];

	/** 调色板 */
	int[] colors = new int[20];
	int[][] cellSprite;
	int[][] blocked;
	int[][] cellFacing;

	/** 地图方向定义 */
	int[][] slotPositions;
	int[][] sprites;
	int[][] battleSlots;
	long countdownEnd;
	long cooldownEnd;
	long pressStartMs;

	String requestedKeys;
	String cacheKeys;

	String connectionText;

	String panelText;

	/** 服务器地址 */
	String linkUrl;
	String coordLabel;
	String toastText;
	String mapIcon;
	String mapName;
	String targetArea;
	String markedName;
	String musicName;

	/** 选中项标题 */
	String bgmFile;

	/** 待播放音乐 */
	String pendingMusic;
	String logText;
	String loginPrefix;

	/** 设备信息 */
	String deviceInfo;
	String[] menuIcons;

	/** 消息数组 */
	String[] messageBuffer;

	/** 数字键输入内容 */
	String[] commandCodes;

	/** 频道名称 */
	String[] channelNames;
	String[] menuLabels;
	String[] itemIcons;
	String[] statusLines;
	String[] pieceIcons;
	String[] pieceNames;

	/** 菜单标题 */
	String[] menuTitles;

	/** 菜单说明 */
	String[] menuHints;
	String[] stripLines;

	/** 方向标签 */
	String[] buffTexts;
	String[] emoteCodes;
	String[] wrapLines;
	String[][] pagePics;
	String[][] pageEdges;
	String[][] altNamesA;
	String[][] altNamesB;
	String[][] cellExtra;

	/** 各频道的消息 */
	String[][] chatHistory;

	/** 菜单选项 */
	String[][] buttonTexts;
	String[][][] cellData;

	boolean inputActive;
	boolean infoFullScreen;
	boolean mapShown;

	boolean busy;
	boolean waitingReply;
	boolean vibrating;
	boolean typing;
	boolean scrolling;

	boolean popupShown;

	/** 音效开关 */
	boolean soundEnabled;

	boolean musicPlaying;
	boolean keyboardShown;
	boolean selecting;

	/** 避碰开关 */
	boolean avoidCollision;

	boolean initialized;

	boolean touchDown;
	boolean[] channelUnread;

	/** 图形缓冲区 */
	byte[] dataBuffer;
	Hashtable bitmapCache;
	Hashtable cacheTable;
	Hashtable cellNameIndex;
	int pickerPage;
	int spanY;
	boolean pendingRedraw;
	boolean pendingSend;

	int shakeX;
	int shakeY;

	Bitmap[] tabIcons;
	Bitmap[] slotBitmaps;
	Bitmap[] modeIcons;
	Bitmap[] buttonIcons;
	Bitmap[] directionIcons;
	Bitmap[] panelBitmaps;
	Bitmap[] statusIcons;
	Bitmap[] selectionBitmaps;
	Bitmap[] buImages;

	/** 震动节奏 */
	long[] vibratePattern0;
	long[] vibratePattern1;
	long[] vibratePattern2;
	long[] vibratePattern3;
	long[] vibratePattern4;

	/** 心跳任务 */
	HeartbeatTask controller;

	int loopIndex;

	Bitmap baseBitmap;
	Bitmap bbdBitmap;
	Bitmap bbeBitmap;
	Bitmap bbfBitmap;
	Bitmap shbBitmap;
	Bitmap shnBitmap;

	Bitmap playerMarker;
	Bitmap mapFrame;
	Bitmap targetMarker;
	Bitmap mkpBitmap;
	Bitmap hpBarBitmap;
	Bitmap item0Bitmap;
	Bitmap highlightBitmap;

	int dodgeSound;
	int parrySound;
	int hitSound;
	int cutSound;
	int knockSound;
	int getItemSound;
	int finishSound;
	int levelUpSound;
	int messageSound;
	int openSound;
	int selectSound;

	/** 地图区域尺寸 */
	int pageWidth;
	int pageHeight;

	/** 格子尺寸 */
	int cellWidth;
	int cellHeight;
	int baseTextSize;
	int maxTextSize;

	/** 字体大小 */
	int fontSizeUI;

	int layoutLeft;
	int layoutTop;
	int layoutRight;
	int layoutBottom;
	int offsetX;
	int offsetY;
	int anchorY;
	int textSize;
	int lineIndex;
	int selectedLine;
	String replyPrefix;

	int cursorCol;
	int cursorRow;
	String selectedText;

	int textHeight;

	int errorCode = 0;
	int viewWidth = 0;
	int viewHeight = 0;
	int boardBottom = 0;
	int dragOffsetX = 0;
	int dragOffsetY = 0;
	int focusIndex = -2;
	int markedCell = -1;
	int margin = 20;
	int ticksPerSecond = 1000 / timerInterval;

	int toastUntil = 0;
	int screenState = 0;

	int busyTicks = 0;
	int buttonSize = 60;
	int currentCell = -1;
	int pushedCell = -1;
	int homeCell = 24;
	int blockedDir = 0;
	int currentDir = 0;
	int freezeTicks = 0;
	int backDownTick = 0;
	int animStep = 0;
	int anchorX = 0;
	int menuMode = 0;
	int actionStep = 0;
	int actionType = -1;
	int pendingSlot = -1;

	int chatChannel = 0;
	int clickedId = -1;
	int hp = 0;
	int spirit = 0;
	int stamina = 0;
	int maxStamina = 1;
	int armStrength = 0;
	int legStrength = 0;
	int water = 0;
	int qi = 0;
	int dantian = 1;
	int exp = 0;
	int heroLevel = 0;
	int nextMealTime = 0;
	int heroPage = 4;
	int downX = -1;
	int downY = -1;
	int[] chatHead = new int[channelCount];
	int[] itemCounts = new int[11];

	boolean compactLayout;
	boolean replyReady;

	boolean loopMusic;

	int lineTotal;

	int layoutMode;

	String questText;
	String centerLabel;

	int scratchX;
	int scratchY;
	int dragDx;
	int dragDy;
	String linkText;
	int extraState;

	int centerX = 0;
	int centerY = 0;

	int phase = 0;

	int battleMode = 0;

	int activeCell = -1;

	int pendingDir = 0;
	int savedScreen = 0;
	int highlightPage = -1;
	int highlightCell = -1;
	int highlightTicks = 0;

	int scrollStep = 0;

	int[] pageDrop = new int[9];
	int[] pageStatus = new int[9];

	boolean battleFlagB;

	boolean pendingNext;
	boolean cellLocked;
	boolean chatMuted;
	boolean confirmFlag;
	boolean cancelFlag;
	boolean pickMode;
	boolean centerPageOnly;
	boolean battleMenuOpen;

	boolean snapToMarked;

	int animFrame;
	Bitmap spriteBitmap;
	int drawX;
	int drawY;

	int debugStep = 0;
	int errorStep;

	int cellSize;

	int barHeight = 40;

	int drawnPage;
	int drawnCell;
	int drawX2;
	int drawY2;

	int spriteCount;
	int dropOffset;

	int bonusX;
	int bonusY;
	int drawMode;
	int battleStance;

	File cacheFile;

	int facing;
	int walkFrame;
	String tempText;
	String altCode;
	boolean confirmPending;
	Canvas canvas;

	int ackCount;

	int marginSize;

    int mapX;
    int mapY;

    String currentTitle;

    Integer lastMatchId;
    char cellCode;

    int deltaX;
    int angle;

    int drawY3;
    int colorIndex;

    int frameTick;

    int traceStep = 0;

    int scrWidth = 0;

    int battleUnitCount = 0;

    int lastCellSlot = entriesPerCell - 1;

    int oldHeroSprite = -1;

    int dragCell = -1;

    int heroBattleSlot = -1;

    int mapScale = 3;

    int statusTick = 0;

    int itemGridSize = 2;
    int menuShownTick = 0;
    int mana = 0;

    int levelProgress = 0;

    int targetX = 0;
    int targetY = 0;

    int pendingChat = -1;

    int[] lineColors = new int[historySize];

    int[] pieceScores = new int[15];
    int[] stripColors = new int[2];

    int[] buffTimes = new int[5];

    int[] emoteTicks = new int[49];

    boolean layoutFrozen;
    boolean battleFlagA;

    boolean blinkEnabled;

    boolean active;

    int currentPage;
    boolean actionDone;

    int counterA;
    int battleChoice;

	private final int cellsPerPage = 49;
	private final int centerPage = 4;
	private final int reserveIndex = 6;

	private final int idleStatus = 0;
	private final int nextStatus = 4;

	private final int seekIndex = 4;

	String    command           ;
	char      picKind           ;
	char      cellKind          ;

	File      file              ;
	Canvas    screenCanvas      ;
	Bitmap    boardBitmap       ;
	Bitmap    screenBitmap        ;

	int       spareRows         ;

	int       logCount          = 0;

	int       buttonIconSize          = 80;

	int       iconInset         = 0;
	int       smallButtonSize         = 50;
	int       cellPitch         = 40;
	int       borderSize        = 6;
	int       tabWidth         = 40;
	int       descentOffset     = 0;
	int       lineSpacing       = 0;
	int       bubbleWidth       = 0;

  int targetIconDx;
  int targetIconDy;

  Path path;
  char entityKind;
  String text;
  String segment;
  String lineText;

  int pageRow;

  int iterK;

  int labelColor;
  int panelTop;

  int gridOriginX;
  int originY;
  int cellX;

  int nextSprite;
  RectF rect;

  Bitmap targetIcon;

  int viewMode;

  int stageCount = 0;
  int stageTotal = 0;

  int nextBattleUnit = 0;

  int slotWidth = 30;
  int slotHeight = 40;

  int maxWrapLines = 6;

  int equipCursor = -1;

  boolean iconFlag;

  int vibrateMillis;

	int pageY;

	int cellWidth2;

	int skippedTicks = 0;
	 //绘制进度标记
	int debugStep2 = 0;

	char kind;
	RectF bubbleRect;
	// 当前绘制的图像
	int auxValue;
	int auxState;

	int dataIndex;
	int scanIndex;
	int lineLength;

	int deltaY;

	int heroSprite;

	int areaX;
	int areaY;
	int areaSize;

	int receivedCount = 0;

	String outgoingBuffer;

	String dotsText;

	String downloadKey;
	int dotCount;

	int scrollHeight;

	int entityHeight = 0;
	int entityWidth = 0;

	int queueStart = 0;

	boolean drawingSuspended;
	boolean downloading;

	boolean tempFlag;

	int fontSize = 20;
	int selectedType, selectedState;



	public GameView(Ace activity) {
		super(activity);
		cellSprite = new int[10][cellsPerPage];
		blocked = new int[10][cellsPerPage];
		cellFacing = new int[10][cellsPerPage];
		slotPositions = new int[5][2];
		sprites = new int[49][11];
		battleSlots = new int[10][8];
		countdownEnd = 0L;
		cooldownEnd = 0L;
		pressStartMs = 0L;
		downloadQueue = "";
		requestedKeys = "";
		cacheKeys = "";
		chatLine = "";
		connectionText = "";
		titleText = "";
		panelText = "";
		linkUrl = null;
		coordLabel = "";
		toastText = "";
		mapIcon = "";
		mapName = "";
		targetArea = "";
		markedName = "";
		musicName = "";
		bgmFile = null;
		pendingMusic = null;
		logText = null;
		loginPrefix = "Ac6WXePJH1_";
		deviceInfo = "";
		menuIcons = new String[10];
		messageBuffer = new String[bufferSize];
		commandCodes = new String[12];
		channelNames = new String[channelCount];
		menuLabels = new String[12];
		itemIcons = new String[12];
		statusLines = new String[6];
		pieceIcons = new String[15];
		pieceNames = new String[15];
		menuTitles = new String[menuTypeCount];
		menuHints = new String[menuTypeCount];
		stripLines = new String[2];
		buffTexts = new String[5];
		emoteCodes = new String[cellsPerPage];
		wrapLines = new String[6];
		pagePics = new String[9][cellLimit];
		pageEdges = new String[9][8];
		altNamesA = new String[9][2];
		altNamesB = new String[9][2];
		cellExtra = new String[9][4];
		// The array sizes are taken from the counts declared on the fields, so those counts must
		// be set before this constructor runs, or the arrays and the counts disagree.
		chatHistory = new String[channelCount][historySize];
		buttonTexts = new String[menuTypeCount][11];
		// This holds 10 x 49 x 16 strings: one text array per cell for each of 10 scenes, each
		// line capped at entriesPerCell entries.
		cellData = new String[10][cellsPerPage][entriesPerCell];
		loaded = false;
		connected = false;
		paused = false;
		menuOpen = false;
		inputActive = false;
		infoFullScreen = false;
		mapShown = false;
		needRedraw = false;
		busy = false;
		waitingReply = false;
		vibrating = false;
		typing = false;
		scrolling = false;
		dragging = false;
		popupShown = false;
		soundEnabled = false;
		musicOn = false;
		musicPlaying = false;
		keyboardShown = false;
		selecting = false;
		avoidCollision = false;
		exiting = false;
		initialized = false;
		dialogOpen = false;
		touchDown = false;
		channelUnread = new boolean[channelCount];
		dataBuffer = new byte[dataBufferSize];
		bitmapCache = new Hashtable<>();
		cacheTable = new Hashtable<>();
		cellNameIndex = new Hashtable<>();
		pickerPage = centerPage;
		spanY = 4;
		pendingRedraw = false;
		pendingSend = false;
		random = new Random();
		shakeX = 0;
		shakeY = 0;
		// The player is created here but given no source yet, and the sound and music switches are
		// read later from the activity.
		mediaPlayer = new MediaPlayer();
		paint = new Paint();
		tabIcons = new Bitmap[channelCount];
		slotBitmaps = new Bitmap[5];
		modeIcons = new Bitmap[3];
		buttonIcons = new Bitmap[9];
		directionIcons = new Bitmap[7];
		panelBitmaps = new Bitmap[2];
		statusIcons = new Bitmap[3];
		selectionBitmaps = new Bitmap[3];
		buImages = new Bitmap[3];
		// These are vibration patterns. The first value is the delay before starting, and the rest
		// alternate on and off durations in milliseconds, for example 300 on, 100 off, 300 on.
		vibratePattern0 = new long[] { 0L, 300L, 100L, 300L };
		vibratePattern1 = new long[] { 0L, 150L };
		vibratePattern2 = new long[] { 0L, 500L, 200L, 500L, 200L, 500L };
		vibratePattern3 = new long[] { 0L, 1000L };
		vibratePattern4 = new long[] { 0L, 50L };
		this.activity = activity;
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		controller = new HeartbeatTask(this);
		try {
			// The heartbeat task runs on the timer's own thread, first 50 ms after this call and
			// then every 50 ms, while this constructor is still loading assets and filling tables,
			// so anything it reads may not be set yet when it first fires. A failure to schedule
			// is swallowed, and the view then has no heartbeat at all.
			timer.scheduleAtFixedRate(controller, timerInterval, timerInterval);
		} catch (Exception e) {}
		this.assets = this.activity.getAssets();
		// 设备信息：版本_标识_机型_SDK_系统版本_空闲内存KB_总内存KB
		deviceInfo = this.activity.clientVersion + "_" + this.activity.clientId + "_" + Build.MODEL
				+ "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE + "_"
				+ runtime.freeMemory() / 1024L + "_" + runtime.totalMemory() / 1024L;

		// 加载图片素材
		loopIndex = 0;
		// A missing or unreadable image leaves its slot null, because the exception is swallowed.
		// Drawing code must allow for null bitmaps. If decoding throws, the stream is not closed.
		while (loopIndex < channelCount) {
			try {
				stream = this.assets.open("sys/ch" + loopIndex + ".png");
				tabIcons[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception e) {}
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 5) {
			try {
				stream = this.assets.open("sys/be" + loopIndex + ".png");
				slotBitmaps[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception e) {}
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 9) {
			try {
				stream = this.assets.open("sys/bd" + loopIndex + ".png");
				buttonIcons[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception e) {}
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 7) {
			try {
				stream = this.assets.open("sys/ba" + loopIndex + ".png");
				directionIcons[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception e) {}
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 2) {
			try {
				stream = this.assets.open("sys/md" + loopIndex + ".png");
				panelBitmaps[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception e) {}
			loopIndex++;
		}
		try {
			stream = this.assets.open("sys/mis0.png");
			baseBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {}
		loopIndex = 0;
		// The bb, sn, sh and bu sets all have 3 entries, so they share one loop index. Each file
		// still fails on its own.
		while (loopIndex < 3) {
			try {
				stream = this.assets.open("sys/bb" + loopIndex + ".png");
				modeIcons[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception e) {}
			try {
				stream = this.assets.open("sys/sn" + loopIndex + ".png");
				statusIcons[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception e) {}
			try {
				stream = this.assets.open("sys/sh" + loopIndex + ".png");
				selectionBitmaps[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception e) {}
			try {
				stream = this.assets.open("sys/bu" + loopIndex + ".png");
				buImages[loopIndex] = BitmapFactory.decodeStream(stream);
				stream.close();
			} catch (Exception e) {}
			loopIndex++;
		}
		try {
			stream = this.assets.open("sys/bbd.png");
			bbdBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {}
		try {
			stream = this.assets.open("sys/bbe.png");
			bbeBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {}
		try {
			stream = this.assets.open("sys/bbf.png");
			bbfBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {}
		try {
			stream = this.assets.open("sys/shb.png");
			shbBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {}
		try {
			stream = this.assets.open("sys/shn.png");
			shnBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {}
		try {
			stream = this.assets.open("sys/shw.png");
			shwBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {}
		try {
			stream = this.assets.open("sys/msp.png");
			playerMarker = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {}
		try {
			stream = this.assets.open("sys/mdn.png");
			mapFrame = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {}
		try {
			stream = this.assets.open("sys/mmp.png");
			targetMarker = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {}
		try {
			stream = this.assets.open("sys/mkp.png");
			mkpBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {}
		try {
			stream = this.assets.open("sys/h_bar.png");
			hpBarBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {}
		try {
			stream = this.assets.open("sys/item0.png");
			item0Bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {}
		try {
			stream = this.assets.open("sys/frame.png");
			highlightBitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (Exception e) {}

		// 加载音效
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		try {
			dodgeSound = soundPool.load(this.assets.openFd("sound/dodg.ogg"), 1);
		} catch (Exception e) {}
		try {
			parrySound = soundPool.load(this.assets.openFd("sound/parr.ogg"), 1);
		} catch (Exception e) {}
		try {
			hitSound = soundPool.load(this.assets.openFd("sound/hitb.ogg"), 1);
		} catch (Exception e) {}
		try {
			cutSound = soundPool.load(this.assets.openFd("sound/cutw.ogg"), 1);
		} catch (Exception e) {}
		try {
			knockSound = soundPool.load(this.assets.openFd("sound/knoc.ogg"), 1);
		} catch (Exception e) {}
		try {
			getItemSound = soundPool.load(this.assets.openFd("sound/getq.ogg"), 1);
		} catch (Exception e) {}
		try {
			finishSound = soundPool.load(this.assets.openFd("sound/finq.ogg"), 1);
		} catch (Exception e) {}
		try {
			levelUpSound = soundPool.load(this.assets.openFd("sound/lvup.ogg"), 1);
		} catch (Exception e) {}
		try {
			messageSound = soundPool.load(this.assets.openFd("sound/mess.ogg"), 1);
		} catch (Exception e) {}
		try {
			openSound = soundPool.load(this.assets.openFd("sound/open.ogg"), 1);
		} catch (Exception e) {}
		try {
			selectSound = soundPool.load(this.assets.openFd("sound/sele.ogg"), 1);
		} catch (Exception e) {}
		// The completion listener is attached after the sounds are set up. It holds this view, so
		// the listener lives as long as the player does.
		mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));

		// 按屏幕模式设定布局尺寸
		switch (this.activity.screenMode) {
			case 1:
				pageWidth = 238;
				pageHeight = 182;
				cellWidth = 34;
				cellHeight = 26;
				// Centres step by the cell width, 17 + 34 * i. The y centres step by 26 from 20
				// rather than from half a cell (13), so the rows sit 7 pixels lower.
				columnX[0] = 17;
				columnX[1] = 51;
				columnX[2] = 85;
				columnX[3] = 119;
				columnX[4] = 153;
				columnX[5] = 187;
				columnX[6] = 221;
				rowY[0] = 20;
				rowY[1] = 46;
				rowY[2] = 72;
				rowY[3] = 98;
				rowY[4] = 124;
				rowY[5] = 150;
				rowY[6] = 176;
				// This branch only changes the text indent and row height; both widths keep the
				// same font size of 18.
				if (maxSize >= 480) {
					baseTextSize = 18;
					maxTextSize = 23;
					fontSizeUI = 18;
					break;
				}
				baseTextSize = 15;
				maxTextSize = 20;
				fontSizeUI = 18;
				break;
			case 2:
				pageWidth = 448;
				pageHeight = 336;
				cellWidth = 64;
				cellHeight = 48;
				loopIndex = 0;
				while (loopIndex < 7) {
					// Cell centres sit half a cell into each cell, for example index 3 gives x = 3
					// * 64 + 32 = 224 and y = 3 * 48 + 24 = 168. The last centre is 6 * 64 + 32 =
					// 416 inside a 448 wide map.
					columnX[loopIndex] = loopIndex * 64 + 32;
					rowY[loopIndex] = loopIndex * 48 + 24;
					loopIndex++;
				}
				moveSpeed = 45;
				faceOffset = 12;
				baseTextSize = 22;
				maxTextSize = 25;
				fontSizeUI = 25;
				break;
			default:
				break;
		}
		// This runs after the screen-mode switch, so the map and cell sizes are already set. In
		// the default mode they are all still 0.
		computeLayout();
		initScene();
		paint.setAntiAlias(true);
		paint.setTextSize(fontSizeUI);
		// Must follow setTextSize, because the metrics depend on the current text size.
		// fontDescent is the distance below the baseline, and lineHeight is bottom minus top,
		// truncated to int.
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		fontDescent = (int) fontMetrics.bottom;
		lineHeight = (int) (fontMetrics.bottom - fontMetrics.top);
		updateTextMetrics();
		loopIndex = 0;
		while (loopIndex < 9) {
			// Keys 0 to 8 send "1\n" to "9\n", and entries 9 to 11 are filled further down. Each
			// entry ends in a newline so it is sent as a complete line.
			commandCodes[loopIndex] = Integer.toString(loopIndex + 1) + "\n";
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 10) {
			// Only the first column of each of the 10 slot rows starts at -1. The other 7 columns
			// stay 0.
			battleSlots[loopIndex][0] = -1;
			loopIndex++;
		}
		loopIndex = 0;
		// loopIndex is not reset between these two loops. The first 32 cells clear only kind and
		// colour, and cells 32 to 48 also clear item and mark.
		while (loopIndex < 32) {
			bubbleTicks[loopIndex] = 0;
			bubbleOffset[loopIndex] = 0;
			loopIndex++;
		}
		while (loopIndex < cellsPerPage) {
			bubbleTicks[loopIndex] = 0;
			bubbleOffset[loopIndex] = 0;
			effectKinds[loopIndex] = 0;
			effectTicks[loopIndex] = 0;
			loopIndex++;
		}
		commandCodes[9] = "y\n";
		commandCodes[10] = "0\n";
		commandCodes[11] = "n\n";
		// The colours are packed ARGB ints, as Paint.setColor expects, which is why opaque colours
		// show up as negative values.
		colors[0] = -16777216;
		colors[1] = -65536;
		colors[2] = -6939136;
		colors[3] = -15115726;
		colors[4] = -13487436;
		colors[5] = -16748896;
		colors[6] = -10288954;
		colors[7] = -8910316;
		colors[8] = -4967876;
		colors[9] = -3959246;
		colors[10] = -10215414;
		colors[11] = -1;
		colors[12] = -16711936;
		colors[13] = -16776961;
		colors[14] = -10420225;
		colors[15] = -256;
		colors[16] = 1352197610;
		colors[17] = 1358946143;
		colors[18] = -2130771968;
		colors[19] = -1593835521;
		// Each row is a dx, dy offset pair. Row 1 is the zero offset, and rows 0, 2, 3 and 4 move
		// one step along a single axis.
		slotPositions[0][0] = -1;
		slotPositions[0][1] = 0;
		slotPositions[1][0] = 0;
		slotPositions[1][1] = 0;
		slotPositions[2][0] = 1;
		slotPositions[2][1] = 0;
		slotPositions[3][0] = 0;
		slotPositions[3][1] = -1;
		slotPositions[4][0] = 0;
		slotPositions[4][1] = 1;
		channelNames[0] = "\u7efc\u5408";
		channelNames[1] = "\u79c1\u804a";
		channelNames[2] = "\u573a\u666f";
		channelNames[3] = "\u95e8\u6d3e";
		channelNames[4] = "\u5730\u533a";
		channelNames[5] = "\u516c\u5f00";
		channelNames[6] = "\u961f\u4f0d";
		menuLabels[11] = "\u53d6\u6d88";
		menuTitles[0] = "\u5411\u56db\u5468\u79fb\u52a8";
		menuHints[0] = "\u4e0d\u8fdb\u5165\u6b64\u83dc\u5355\uff0c\u76f4\u63a5\u6309 2 4 6 8 \u6570\u5b57\u952e\uff0c\u529f\u80fd\u76f8\u540c";
		// Options sit at keypad positions 1, 3, 5 and 7, and the other indexes stay null.
		buttonTexts[0][1] = "\u5317";
		buttonTexts[0][3] = "\u897f";
		buttonTexts[0][5] = "\u4e1c";
		buttonTexts[0][7] = "\u5357";
		menuTitles[1] = "\u9000\u51fa\u786e\u8ba4";
		menuHints[1] = "\u5411\u670d\u52a1\u5668\u53d1\u51fa\u9000\u51fa\u6307\u4ee4\u5e76\u7b49\u5f85\u56de\u5e94\uff0c\u53ef\u786e\u4fdd\u5b8c\u5168\u9000\u51fa\u3002\u4e5f\u53ef\u5f3a\u884c\u9000\u51fa\uff08\u53ef\u80fd\u9020\u6210\u65ad\u7ebf\uff09";
		buttonTexts[1][6] = "\u5f3a\u884c\u9000\u51fa";
		buttonTexts[1][9] = "\u53d1\u51fa\u9000\u51fa\u6307\u4ee4";
		menuTitles[2] = "\u8df3\u8dc3\u6500\u722c";
		menuHints[2] = "\u9009\u62e9\u8df3\u5f80\u7684\u65b9\u5411";
		buttonTexts[2][0] = "\u4e0a\u6d6e";
		buttonTexts[2][1] = "\u5317";
		buttonTexts[2][3] = "\u897f";
		buttonTexts[2][5] = "\u4e1c";
		buttonTexts[2][6] = "\u4e0b\u6c89";
		buttonTexts[2][7] = "\u5357";
		menuTitles[5] = "\u5899\u548c\u95e8";
		menuHints[5] = "\u8c03\u67e5\u5899\u58c1\uff0c\u64cd\u4f5c\u95e8\u7a97";
		buttonTexts[5][1] = "\u5317";
		buttonTexts[5][3] = "\u897f";
		buttonTexts[5][5] = "\u4e1c";
		buttonTexts[5][7] = "\u5357";
		menuTitles[6] = "\u7cfb\u7edf\u9009\u9879";
		menuHints[6] = "\u8bf7\u9009\u62e9\u5206\u83dc\u5355";
		buttonTexts[6][1] = "\u9000\u51fa";
		buttonTexts[6][2] = "\u8df3\u8dc3";
		buttonTexts[6][3] = "\u7efc\u5408";
		buttonTexts[6][4] = "\u9009\u666f\u7269";
		buttonTexts[6][6] = "\u5899\u548c\u95e8";
		buttonTexts[6][7] = "\u4fe1\u606f\u7a97\u5168\u5c4f";
		buttonTexts[6][8] = "\u5730\u56fe";
		menuTitles[7] = "\u62db\u5f0f";
		menuHints[7] = "\u9009\u62e9\u4e0b\u4e00\u6b21\u53d1\u62db\u65f6\u8981\u4f7f\u7528\u7684\u62db\u5f0f";
		menuTitles[8] = "\u6b66\u529f";
		menuHints[8] = "\u5feb\u901f\u5207\u6362\u6b66\u529f\uff08\u6b66\u5668\u4f1a\u81ea\u52a8\u66f4\u6362\uff09\u3002\u53ef\u5230\u201c\u7279\u6b8a\u529f\u80fd\u201d\u4e2d\u53bb\u8bbe\u5b9a";
		menuTitles[9] = "\u7279\u6b8a";
		menuHints[9] = "\u9009\u62e9\u8981\u4f7f\u7528\u7684\u7279\u6b8a\u529f\u80fd";
		menuTitles[10] = "\u7cfb\u7edf";
		menuHints[10] = "\u8bf7\u9009\u62e9";
		buttonTexts[10][1] = "\u9000\u51fa";
		vibrateMode = this.activity.vibrationMode;
		// Any mode other than 1, 2 or 3, including 0, shows the "all vibration" label.
		switch (vibrateMode) {
			case 1:
				buttonTexts[10][2] = "\u6218\u6597\u9707\u52a8";
				break;
			case 2:
				buttonTexts[10][2] = "\u79c1\u804a\u9707\u52a8";
				break;
			case 3:
				buttonTexts[10][2] = "\u4e0d\u9707\u52a8";
				break;
			default:
				buttonTexts[10][2] = "\u5168\u90e8\u9707\u52a8";
				break;
		}
		// 关闭的选项后面加 " X"
		soundEnabled = this.activity.soundOn;
		buttonTexts[10][3] = "\u97f3\u6548";
		if (!soundEnabled) {
			buttonTexts[10][3] = buttonTexts[10][3] + " X";
		}
		musicOn = this.activity.musicOn;
		buttonTexts[10][4] = "\u97f3\u4e50";
		if (!musicOn) {
			buttonTexts[10][4] = buttonTexts[10][4] + " X";
		}
		avoidCollision = this.activity.avoidCollisionOn;
		buttonTexts[10][6] = "\u907f\u78b0";
		if (!avoidCollision) {
			buttonTexts[10][6] = buttonTexts[10][6] + " X";
		}
		buttonTexts[10][7] = "\u5b57\u4f53 ";
		// The font bonus is shown only when it is positive. Zero or a negative value leaves just
		// the base label with its trailing space.
		if (this.activity.fontSizeBonus > 0) {
			buttonTexts[10][7] = buttonTexts[10][7] + "+" + this.activity.fontSizeBonus;
		}
		buttonTexts[10][8] = "\u5c4f\u5411";
		// Orientation values other than 1 or 2 fall through to the "none" label.
		switch (this.activity.screenOrientation) {
			case 1:
				buttonTexts[10][8] = buttonTexts[10][8] + " \u7eb5";
				break;
			case 2:
				buttonTexts[10][8] = buttonTexts[10][8] + " \u6a2a";
				break;
			default:
				buttonTexts[10][8] = buttonTexts[10][8] + " \u65e0";
				break;
		}
		uiMode = this.activity.uiMode;
		buttonTexts[10][9] = "\u754c\u9762";
		// Only uiMode 1 selects the compact label, and every other value shows the full one.
		switch (uiMode) {
			case 1:
				buttonTexts[10][9] = buttonTexts[10][9] + "\u7cbe\u7b80";
				break;
			default:
				buttonTexts[10][9] = buttonTexts[10][9] + "\u5b8c\u6574";
				break;
		}
		menuTitles[11] = "\u4e2a\u4eba";
		menuHints[11] = "";
		buttonTexts[11][0] = "\u8be6\u60c5";
		buttonTexts[11][1] = "\u6280\u80fd";
		buttonTexts[11][2] = "\u6b66\u529f";
		buttonTexts[11][3] = "\u94b1\u8d22";
		buttonTexts[11][4] = "\u884c\u56ca";
		buttonTexts[11][5] = "\u901a\u8baf";
		buttonTexts[11][6] = "\u88c5\u5907";
		buttonTexts[11][7] = "\u7cfb\u7edf";
		buttonTexts[11][8] = "\u529f\u80fd";
		buttonTexts[11][9] = "\u5e2e\u52a9";
		menuTitles[12] = "";
		menuHints[12] = "\u8bf7\u9009\u62e9\u5bf9\u6b64\u73a9\u5bb6\u7684\u64cd\u4f5c";
		buttonTexts[12][2] = "\u52a0\u53cb";
		buttonTexts[12][5] = "\u79c1\u804a";
		buttonTexts[12][8] = "\u4e3e\u62a5";
		// getRawOffset leaves out daylight saving, so this offset does not change when summer time
		// starts.
		timeOffset = timeZone.getRawOffset();
	}


	// Cells form a 7x7 grid; a step past its edge is sent to the server.
	private boolean moveDown() {
		// Cells 42..48 form the bottom row, so going further down leaves the board; the column
		// there (0..6) is reused as the entry cell in the top row of the next board.
		if (currentCell > 41) {
			// Leaving the board is allowed only when heroPage is 4, nothing is busy and no menu
			// is open (screenState 1); otherwise the step is ignored and false is returned.
			if (heroPage == 4 && busyTicks <= 0 && screenState != 1) {
				if (pushedCell >= 0) {
					toastText = "不要远离你推的东西，按速移推着走";
					toastUntil = frameCount + ticksPerSecond * 2;
				} else {
					// homeCell serves here as a cell index, not a font size; bottom cell 45
					// becomes column 3.
					homeCell = currentCell - 42;
					if (cellData[7][homeCell][0] == null) {
						queueCommand("8\n");
					} else {
						// With avoidCollision set, an object on the entry cell is stepped around: the
						// corner cell 48 shifts one cell left, the others one cell right.
						if (avoidCollision) {
							queueCommand("8\n");
							if (currentCell == 48)
								homeCell--;
							else
								homeCell++;
						} else {
							// Without avoidCollision the column goes along with the command and the
							// walk stops here, so no local move is made.
							queueCommand("8 1" + homeCell + "\n");
							if (currentCell == 48)
								homeCell--;
							else
								homeCell++;
							return false;
						}
					}
					// The local walk starts only when both checked slots are empty; otherwise
					// blockedDir records the direction (7) that was refused.
					if (pageEdges[4][3] == null && pageEdges[7][0] == null) {
						heroPage = 7;
						return walkTo(homeCell, 7);
					} else
						blockedDir = 7;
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
			if (heroPage == 4 && busyTicks <= 0 && screenState != 1) {
				if (pushedCell >= 0) {
					toastText = "不要远离你推的东西，按速移推着走";
					toastUntil = frameCount + ticksPerSecond * 2;
				} else {
					homeCell = currentCell + 6;
					if (cellData[3][homeCell][0] == null) {
						queueCommand("4\n");
					} else {
						if (avoidCollision) {
							queueCommand("4\n");
							// Cell 0 has no row above, so the detour shifts down by 7 instead of
							// up.
							if (currentCell == 0)
								homeCell += 7;
							else
								homeCell -= 7;
						} else {
							queueCommand("4 1" + homeCell + "\n");
							if (currentCell == 0)
								homeCell += 7;
							else
								homeCell -= 7;
							return false;
						}
					}
					if (pageEdges[4][1] == null && pageEdges[3][2] == null) {
						heroPage = 3;
						return walkTo(homeCell, 3);
					} else
						blockedDir = 3;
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
			if (heroPage == 4 && busyTicks <= 0 && screenState != 1) {
				if (pushedCell >= 0) {
					toastText = "不要远离你推的东西，按速移推着走";
					toastUntil = frameCount + ticksPerSecond * 2;
				} else {
					homeCell = currentCell - 6;
					if (cellData[5][homeCell][0] == null) {
						queueCommand("6\n");
					} else {
						if (avoidCollision) {
							queueCommand("6\n");
							// Cell 48 has no row below, so the detour shifts up by 7 instead of
							// down.
							if (currentCell == 48)
								homeCell -= 7;
							else
								homeCell += 7;
						} else {
							queueCommand("6 1" + homeCell + "\n");
							if (currentCell == 48)
								homeCell -= 7;
							else
								homeCell += 7;
							return false;
						}
					}
					if (pageEdges[4][2] == null && pageEdges[5][1] == null) {
						heroPage = 5;
						return walkTo(homeCell, 5);
					} else
						blockedDir = 5;
				}
			}
			return false;
		}
		return walkTo(currentCell + 1, 5);
	}

	private void openStatusMenu() {
		actionType = 11;
		openMenu();
		// The digestion countdown casts currentTimeMillis to int, so nextMealTime must be kept on
		// that same truncated clock for the difference to be meaningful; the result is whole
		// minutes.
		panelText = "等级 " + heroLevel + ", 经验 " + exp + "; 气血 " + hp + ", 体力 " + stamina + "/" + maxStamina + "; 手臂 " + armStrength + ", 腿部 " + legStrength + "; 精神 " + spirit + ", 水分 " + water + "; 真气 "
				+ qi + ", 丹田 " + dantian + "; 下次消化" + ((nextMealTime - (int) System.currentTimeMillis()) / 1000 / 60) + "分钟后";
	}

	/**
	 * Fills the menu for actionType; that value must index menuTitles, menuHints and buttonTexts,
	 * and buttonTexts rows need at least 11 entries.
	 */
	private void openMenu() {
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
		titleText = menuTitles[actionType];
		panelText = menuHints[actionType];
		linkUrl = null;
		menuMode = 0;
		// menuIcons must hold at least 10 entries, and menuLabels, itemIcons and itemCounts
		// at least 11.
		for (int i = 0; i < 10; i++)
			menuIcons[i] = null;
		for (int i = 0; i < 11; i++) {
			menuLabels[i] = buttonTexts[actionType][i];
			itemIcons[i] = null;
			itemCounts[i] = 0;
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
		// Codes 1200 and up mark menu picks; onChatSelect uses 1300 and up.
		errorCode = clickedId + 1200;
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
				connectionText = "";
				activity.showLogin();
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
				openMenu();
				break;
			case 6:
				actionType = 5;
				openMenu();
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
				openMenu();
				break;
			case 2:
				// Cycles vibration through 1, 2, 3, 0, 1; any other value starts at 1. The label
				// is written back to buttonTexts so it survives the menu being rebuilt.
				switch (vibrateMode) {
				case 1:
					vibrateMode = 2;
					activity.vibrationMode = 2;
					menuLabels[2] = "私聊震动";
					buttonTexts[10][2] = menuLabels[2];
					break;
				case 2:
					vibrateMode = 3;
					activity.vibrationMode = 3;
					menuLabels[2] = "不震动";
					buttonTexts[10][2] = menuLabels[2];
					break;
				case 3:
					vibrateMode = 0;
					activity.vibrationMode = 0;
					menuLabels[2] = "全部震动";
					buttonTexts[10][2] = menuLabels[2];
					break;
				default:
					vibrateMode = 1;
					activity.vibrationMode = 1;
					menuLabels[2] = "战斗震动";
					buttonTexts[10][2] = menuLabels[2];
					break;
				}
				activity.saveSettings();
				break;
			case 3:
				if (soundEnabled) {
					soundEnabled = false;
					activity.soundOn = false;
					toastText = "关闭音效";
					menuLabels[3] = "音效 X";
					buttonTexts[10][3] = menuLabels[3];
				} else {
					soundEnabled = true;
					activity.soundOn = true;
					toastText = "打开音效";
					menuLabels[3] = "音效";
					buttonTexts[10][3] = menuLabels[3];
				}
				activity.saveSettings();
				toastUntil = frameCount + ticksPerSecond * 2;
				break;
			case 4:
				if (musicOn) {
					musicOn = false;
					activity.musicOn = false;
					panelText = toastText = "音乐已关闭";
					menuLabels[4] = "音乐 X";
					buttonTexts[10][4] = menuLabels[4];
					if (mediaPlayer.isPlaying())
						mediaPlayer.pause();
				} else {
					musicOn = true;
					activity.musicOn = true;
					panelText = toastText = "音乐已打开";
					menuLabels[4] = "音乐";
					buttonTexts[10][4] = menuLabels[4];
					// A paused track is resumed; otherwise the stored track name is queued when
					// nothing is pending and playback starts.
					if (musicPlaying)
						mediaPlayer.start();
					else {
						if (pendingMusic == null) {
							pendingMusic = musicName;
							loopMusic = true;
						}
						playMusic();
					}
				}
				activity.saveSettings();
				toastUntil = frameCount + ticksPerSecond * 2;
				break;
			case 6:
				if (avoidCollision) {
					avoidCollision = false;
					activity.avoidCollisionOn = false;
					panelText = "人物走动时碰到物品进入交互操作";
					menuLabels[6] = "避碰 X";
					buttonTexts[10][6] = menuLabels[6];
				} else {
					avoidCollision = true;
					activity.avoidCollisionOn = true;
					panelText = "人物走动时碰到物品绕过，不进入交互操作";
					menuLabels[6] = "避碰";
					buttonTexts[10][6] = menuLabels[6];
				}
				activity.saveSettings();
				break;
			case 7:
				// Font size grows one step per tap until textSize reaches maxTextSize, then
				// wraps to the default.
				if (textSize < maxTextSize) {
					activity.fontSizeBonus++;
					menuLabels[7] = "字体+" + activity.fontSizeBonus;
				} else {
					activity.fontSizeBonus = 0;
					menuLabels[7] = "字体";
				}
				updateTextMetrics();
				buttonTexts[10][7] = menuLabels[7];
				activity.saveSettings();
				break;
			case 8:
				switch (activity.screenOrientation) {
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
					activity.uiMode = 0;
					menuLabels[9] = "界面完整";
					panelText = "显示所有的常用按钮";
					buttonTexts[10][9] = menuLabels[9];
					break;
				default:
					uiMode = 1;
					activity.uiMode = 1;
					menuLabels[9] = "界面精简";
					panelText = "隐藏大部分按钮，请通过手势操作来使用它们。按顶部主按钮后向不同方向划动对应不同的按钮功能";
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
				openMenu();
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
				// A private message is not sent at once: the prefix waits in replyPrefix until
				// the reply text is ready.
				replyPrefix = "h 0 " + playerName + "\n";
				chatLine = "私聊 => " + playerName;
				replyReady = true;
				activity.showInput();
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

	private void onChatSelect() {
		errorCode = clickedId + 1300;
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
						openMenu();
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
				toastUntil = frameCount + ticksPerSecond * 2;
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
				chatChannel = channelCount - 1;
			// Switching channel clears its unread flag and jumps to its newest line.
			channelUnread[chatChannel] = false;
			lineIndex = chatHead[chatChannel];
			break;
		case 4:
		case 9:
		case 12:
			openChatInput(lineIndex);
			break;
		case 5:
		case 17:
			chatChannel++;
			if (chatChannel == channelCount)
				chatChannel = 0;
			channelUnread[chatChannel] = false;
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
	private void resetInput() {
		downX = -1;
		downY = -1;
		clickedId = -1;
		currentDir = 0;
		backDownTick = 0;
		pressStartMs = 0;
		dragging = false;
		selectedLine = -1;
		dragOffsetX = 0;
		dragOffsetY = 0;
		freezeTicks = 0;
	}


	/**
	 * Turns the last press into a command: taps (movement under buttonSize on both axes) act on
	 * the button or cell under the finger, and longer drags read as directional gestures. Only
	 * runs the tap commands when phase is 2; otherwise a tap on the right half
	 * disconnects and one on the left half connects.
	 */
	private void handleTouch()
	{
		// errorCode packs screen and button, e.g. screenState 3 and clickedId 121 give 2421; a tap
		// then multiplies it by 10 to 24210, so taps and drags never share a code.
		errorCode = screenState * 100 + 2000 + clickedId;
		// From here until each branch reassigns them, scratchX and scratchY hold the absolute drag
		// distance, while dragDx and dragDy keep their sign for direction tests.
		scratchX = Math.abs(dragDx);
		scratchY = Math.abs(dragDy);

		// a short drag counts as a tap
		if (scratchX < buttonSize && scratchY < buttonSize)
		{
			errorCode *= 10;
			if (phase == 2)
			{
				switch (screenState)
				{
					case 1:
						if (clickedId >= 0 && clickedId < 12)
						{
							try
							{
								onMenuSelect();
							}
							catch (Exception e)
							{
								// substring(10) throws if the exception text is shorter than 11
								// characters, and that would leave the catch.
								appendLog("#CTPmenu-" + actionType + "," + clickedId + "," + e.toString().substring(10));
							}
							break;
						}
						if (clickedId == 170)
						{
							if (linkUrl.indexOf("http://") == -1)
								linkText = "http://" + linkUrl;
							else
								linkText = linkUrl;
							activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(linkText)));
						}
						break;

					case 2:
						switch (clickedId)
						{
							case 130:
								// Ids 130 and 131 are remapped to the ids that onChatSelect
								// expects.
								clickedId = 12;
								onChatSelect();
								break;
							case 131:
								screenState = 0;
								break;
							default:
								if (clickedId >= 0 && clickedId < channelCount)
								{
									chatChannel = clickedId;
									// Opening a channel clears its unread mark and jumps to its
									// newest line. clickedId must stay below channelCount, which
									// sizes chatHead and must match channelUnread.
									channelUnread[chatChannel] = false;
									lineIndex = chatHead[chatChannel];
								}
								else if (selectedLine >= 0)
									openChatInput(selectedLine);
								else if (downX <= viewWidth)
								{
									if (downY > centerY)
										clickedId = 15;
									else
										clickedId = 14;
									onChatSelect();
								}
								break;
						}
						break;

					case 3:
						switch (clickedId)
						{
							case 120:
								screenState = 0;
								break;
							case 121:
								pendingDir = 1;
								// A press shorter than 200 ms sends the one-step move; a longer
								// hold sends the same direction with a trailing " 1".
								if (System.currentTimeMillis() - pressStartMs <= 200L)
									queueCommand("2\n");
								else
									queueCommand("2 1\n");
								break;
							case 122:
								pendingDir = 3;
								if (System.currentTimeMillis() - pressStartMs <= 200L)
									queueCommand("4\n");
								else
									queueCommand("4 1\n");
								break;
							case 123:
								pendingDir = 7;
								if (System.currentTimeMillis() - pressStartMs <= 200L)
									queueCommand("8\n");
								else
									queueCommand("8 1\n");
								break;
							case 124:
								pendingDir = 5;
								if (System.currentTimeMillis() - pressStartMs <= 200L)
									queueCommand("6\n");
								else
									queueCommand("6 1\n");
								break;
							default:
								// A tap away from the four buttons pans the map by a thirtieth of
								// the view, choosing direction by which triangle between the two
								// screen diagonals holds the tap. Both coordinates are scaled to
								// 0..1000 so non-square views split evenly.
								scratchX = downX * 1000 / viewWidth;
								if (scratchX < downY * 1000 / viewHeight)
								{
									if (scratchX < (viewHeight - downY) * 1000 / viewHeight)
										offsetX -= viewWidth / 30;
									else
										offsetY += viewHeight / 30;
								}
								else if (scratchX > (viewHeight - downY) * 1000 / viewHeight)
									offsetX += viewWidth / 30;
								else
									offsetY -= viewHeight / 30;
								break;
						}
						break;

					case 4:
						// Converts the tap into absolute grid coordinates by adding the offset
						// from the screen centre, rounded to whole cells, to the column and row of
						// currentCell on a 7-wide grid.
						dragDx = currentCell % 7 + (downX - centerX + cellWidth / 2 + pageWidth) / cellWidth;
						dragDy = currentCell / 7 + (downY - centerY + cellHeight / 2 + pageHeight) / cellHeight;
						// Splits the grid into 7x7 blocks: scratchX is the block number in a
						// 3-wide layout (0..8, 4 being the centre) and scratchY the cell inside it
						// (0..48). For example dragDx 9 and dragDy 15 give block 2*3+1 = 7 and
						// cell 1*7+2 = 9. A tap off the 21x21 grid picks nothing.
						if (dragDx < 0 || dragDx > 20 || dragDy < 0 || dragDy > 20)
							break;
						scratchX = dragDy / 7 * 3 + dragDx / 7;
						if (centerPageOnly && scratchX != 4)
							break;
						scratchY = dragDy % 7 * 7 + dragDx % 7;
						if (pageDrop[scratchX] == 0)
						{
							highlightPage = scratchX;
							highlightCell = scratchY;
							highlightTicks = 12;
							if (cellData[scratchX][scratchY][0] != null && cellData[scratchX][scratchY][0].length() > 0
									&& (scratchX != 4 || scratchY != activeCell))
							{
								busyTicks = 0;
								queueCommand(new StringBuilder(String.valueOf(scratchX)).append(" ").append(scratchY).append("\n").toString());
								screenState = savedScreen;
							}
						}
						else
							highlightPage = -1;
						break;

					case 5:
						screenState = 0;
						switch (clickedId)
						{
							case 150:
								queueCommand("3 2\n");
								break;
							case 151:
								queueCommand("7 2\n");
								break;
							case 152:
								queueCommand("3 4\n");
								break;
							case 153:
								queueCommand("7 4\n");
								break;
							case 154:
								queueCommand("3 6\n");
								break;
							case 155:
								queueCommand("7 6\n");
								break;
							case 156:
								queueCommand("3 8\n");
								break;
							case 157:
								queueCommand("7 8\n");
								break;
							case 158:
								queueCommand("0 7\n");
								break;
							case 159:
								queueCommand("0 8\n");
								break;
							case 160:
								// The two centre-cell commands are sent only in the pageStatus[4]
								// state each one accepts.
								if (pageStatus[4] == -1)
									queueCommand("3 1\n");
								break;
							case 161:
								if (pageStatus[4] == 1 || cellLocked)
									queueCommand("3 7\n");
								break;
							default:
								break;
						}
						break;

					case 6:
						if (clickedId >= 0 && clickedId <= 48 && cellData[pickerPage][clickedId][0] != null
								&& cellData[pickerPage][clickedId][0].length() > 0)
						{
							if (pickMode)
							{
								busyTicks = 0;
								queueCommand(new StringBuilder(String.valueOf(pickerPage)).append(" ").append(clickedId).append("\n").toString());
								pickMode = false;
								screenState = savedScreen;
								break;
							}
							// In pick mode a tap on any non-empty cell, or on empty space ("n"),
							// answers the pending choice and moves to savedScreen. busyTicks is
							// reset before the command is queued.
							if (pickerPage == 4)
							{
								// In the centre deck a tap only marks a cell; in other decks it
								// queues an "e deck cell" command.
								if (clickedId != activeCell)
									interactWith(clickedId, 20);
								break;
							}
							queueCommand("e " + pickerPage + " " + clickedId + "\n");
						}
						else if (pickMode)
						{
							busyTicks = 0;
							queueCommand("n\n");
							pickMode = false;
							screenState = savedScreen;
							break;
						}
						screenState = 0;
						break;

					default:
						if (pressStartMs > 0L)
						{
							// Only a press shorter than 200 ms counts as a grid tap; a longer one
							// on this screen does nothing.
							if (System.currentTimeMillis() - pressStartMs <= 200L)
							{
								dragDx = currentCell % 7 + (downX - centerX + cellWidth / 2 + pageWidth) / cellWidth;
								dragDy = currentCell / 7 + (downY - centerY + cellHeight / 2 + pageHeight) / cellHeight;
								// a tap off the 21x21 grid of blocks acts on no cell
								if (dragDx < 0 || dragDx > 20 || dragDy < 0 || dragDy > 20)
									break;
								scratchX = dragDy / 7 * 3 + dragDx / 7;
								scratchY = dragDy % 7 * 7 + dragDx % 7;
								snapToMarked = false;
								if (markedCell >= 0)
								{
									if (scratchX == 1)
									{
										if (markedCell % 7 == scratchY % 7)
										{
											// When markedCell is set, a tap in block 1 (above the
											// centre) in the same column as markedCell, at most 3 rows
											// from it across the block edge, is redirected to
											// markedCell in the centre block. The next branch does the
											// same for taps in the centre block 0..3 rows above
											// markedCell.
											dragDx = markedCell / 7 + 7 - scratchY / 7;
											if (dragDx <= 3)
												snapToMarked = true;
										}
									}
									else if (scratchX == 4 && markedCell % 7 == scratchY % 7)
									{
										dragDx = markedCell / 7 - scratchY / 7;
										if (dragDx >= 0 && dragDx <= 3)
											snapToMarked = true;
									}
								}
								if (snapToMarked)
								{
									scratchX = 4;
									scratchY = markedCell;
								}
								if (pageDrop[scratchX] == 0)
								{
									highlightPage = scratchX;
									highlightCell = scratchY;
									highlightTicks = 12;
									if (cellData[scratchX][scratchY][0] != null && cellData[scratchX][scratchY][0].length() > 0)
									{
										if (scratchX == 4)
										{
											if (scratchY != activeCell)
												interactWith(scratchY, 0);
											break;
										}
										queueCommand("e " + scratchX + " " + scratchY + "\n");
										break;
									}
									// empty cell: try the cell below, or the same column of the next deck down
									if (scratchY < 42)
										scratchY += 7;
									else if (scratchX < 6)
									{
										scratchX += 3;
										scratchY %= 7;
									}
									else
										scratchX = -1;
									if (scratchX != -1 && cellData[scratchX][scratchY][0] != null && cellData[scratchX][scratchY][0].length() > 0)
									{
										// A fallback cell only reacts when its first field starts
										// with 'a'; any other non-empty cell stops the search
										// there.
										if (cellData[scratchX][scratchY][0].charAt(0) == 'a')
										{
											highlightPage = scratchX;
											highlightCell = scratchY;
											highlightTicks = 12;
											if (scratchX == 4)
											{
												if (scratchY != activeCell)
													interactWith(scratchY, 0);
												break;
											}
											queueCommand("e " + scratchX + " " + scratchY + "\n");
										}
										break;
									}
									// still empty: one more step down
									if (scratchY < 42)
										scratchY += 7;
									else if (scratchX < 6)
									{
										scratchX += 3;
										scratchY %= 7;
									}
									else
										scratchX = -1;
									if (scratchX != -1 && cellData[scratchX][scratchY][0] != null && cellData[scratchX][scratchY][0].length() > 0
											&& cellData[scratchX][scratchY][0].charAt(0) == 'a')
									{
										highlightPage = scratchX;
										highlightCell = scratchY;
										highlightTicks = 12;
										if (scratchX == 4)
										{
											if (scratchY != activeCell)
												interactWith(scratchY, 0);
											break;
										}
										queueCommand("e " + scratchX + " " + scratchY + "\n");
									}
									break;
								}
								highlightPage = -1;
							}
							break;
						}

						switch (clickedId)
						{
							case 100:
								openStatusMenu();
								break;

							case 101:
								queueCommand("0 4\n");
								break;

							case 102:
								if (battleMode > 0)
									queueCommand("f 6\n");
								else
									queueCommand("0 6\n");
								break;

							case 103:
								actionType = 10;
								actionStep = 4;
								openMenu();
								break;

							case 104:
								screenState = 3;
								offsetX = 0;
								offsetY = 0;
								break;

							case 105:
								if (battleMode == 1)
								{
									if (battleFlagB)
										queueCommand("f 1\n");
									else
										queueCommand("f 2\n");
								}
								else if (chatMuted)
									queueCommand("h\n");
								else if (confirmFlag)
								{
									queueCommand("h\n");
									confirmFlag = false;
								}
								else if (cancelFlag)
								{
									queueCommand("h 9\n");
									cancelFlag = false;
								}
								else if (questText != null)
								{
									if (focusIndex == -1 && markedCell >= 0 && cellData[4][markedCell][0] != null && cellData[4][markedCell][0].length() > 0)
									{
										highlightPage = 4;
										highlightCell = markedCell;
										highlightTicks = 12;
										interactWith(markedCell, 30);
									}
									else
										queueCommand("01\n");
								}
								else if (heroLevel < 40)
									queueCommand("01\n");
								break;

							case 107:
								if (battleMode == 1)
								{
									if (battleMenuOpen)
										battleMenuOpen = false;
									else
										battleMenuOpen = true;
								}
								else if (pendingNext)
									queueCommand("0 n\n");
								else
									screenState = 5;
								break;

							case 108:	// private
								// Channels 0 and 1 cannot take a private message, so they fall
								// back to channel 5.
								if (chatChannel == 0 || chatChannel == 1)
									chatChannel = 5;
								replyPrefix = "c " + chatChannel + "\n";
								chatLine = channelNames[chatChannel];
								replyReady = true;
								activity.showInput();
								break;

							case 109:	// reply
								// A reply needs a non-empty newest line in channel 1; chatHistory
								// entries are assumed not null.
								if (chatHistory[1][chatHead[1]].length() > 0)
								{
									replyPrefix = "b " + chatHead[1] + "\n";
									chatLine = "回复 => " + chatHistory[1][chatHead[1]];
									replyReady = true;
									activity.showInput();
								}
								break;

							case 111:
								if (centerLabel != null)
									queueCommand("f 7\n");
								break;

							default:
								if (battleMenuOpen)
								{
									if (clickedId >= 300)
										queueCommand("f " + (clickedId + 20 - 300) + "\n");
									else if (clickedId >= 200)
										queueCommand("f 1" + (clickedId - 200) + "\n");
								}
								break;
						}
						break;
				}
			}
			else if (downX > centerX)
			{
				disconnect();
				activity.showLogin();
			}
			else
				connect();
		}
		else
		{
			switch (screenState)
			{
				case 0:
					if (pressStartMs > 0L)
					{
						if (System.currentTimeMillis() - pressStartMs < 200L && busyTicks == 0)
						{
							// Quick swipes: a vertical swipe (little sideways movement) moves up
							// or down, a horizontal one moves left or right, and a diagonal swipe
							// downward opens the centre deck (leftward) or toggles autoPlay in
							// battle (rightward).
							if (scratchX < buttonSize)
							{
								if (dragDy < buttonSize)
								{
									pendingDir = 1;
									queueCommand("2\n");
								}
								else
								{
									pendingDir = 7;
									queueCommand("8\n");
								}
							}
							else if (scratchY < buttonSize)
							{
								if (dragDx < buttonSize)
								{
									pendingDir = 3;
									queueCommand("4\n");
								}
								else
								{
									pendingDir = 5;
									queueCommand("6\n");
								}
							}
							else if (dragDy > 0)
							{
								if (dragDx < 0)
								{
									pickerPage = centerPage;
									screenState = 6;
									pickMode = false;
								}
								else if (battleMode > 0)
								{
									if (autoPlay)
										autoPlay = false;
									else
										autoPlay = true;
								}
							}
						}
						break;
					}

					switch (clickedId)
					{
						case 100:
							if (scratchX < buttonSize)
								queueCommand("0 4\n");
							else if (scratchY < buttonSize)
							{
								actionType = 8;
								openMenu();
							}
							break;

						case 104:
							if (scratchX < buttonSize)
							{
								if (battleMode > 0)
									queueCommand("f 6\n");
								else
									queueCommand("0 6\n");
							}
							else if (scratchY < buttonSize)
							{
								if (battleMode == 1)
								{
									if (battleFlagB)
										queueCommand("f 1\n");
									else
										queueCommand("f 2\n");
								}
								else if (chatMuted)
									queueCommand("h\n");
								else if (confirmFlag)
								{
									queueCommand("h\n");
									confirmFlag = false;
								}
								else if (cancelFlag)
								{
									queueCommand("h 9\n");
									cancelFlag = false;
								}
								else if (questText != null)
									queueCommand("01\n");
							}
							else
							{
								actionType = 10;
								actionStep = 4;
								openMenu();
							}
							break;

						case 106:
							if (dragDy < -buttonSize)
							{
								screenState = 2;
								pauseTicks = 5;
								// Opening or closing the chat panel animates over 5 pauseTicks, so
								// scrollStep is a fifth of the distance left to travel.
								scrollStep = (downY + dragOffsetY) / 5;
								lineIndex = chatHead[chatChannel];
							}
							break;

						case 107:
							if (scratchX < buttonSize)
							{
								if (scratchY >= buttonSize)
								{
									if (dragDy > 0)
									{
										if (battleMode == 0)
										{
											pendingDir = 7;
											queueCommand("8 1\n");
										}
									}
									else if (battleMode == 0)
									{
										pendingDir = 1;
										queueCommand("2 1\n");
									}
								}
							}
							else if (scratchY < buttonSize && scratchX >= buttonSize)
							{
								if (dragDx > 0)
								{
									if (battleMode == 0)
									{
										pendingDir = 5;
										queueCommand("6 1\n");
									}
								}
								else if (battleMode == 0)
								{
									pendingDir = 3;
									queueCommand("4 1\n");
								}
							}
							break;

						case 108:	// private
							if (scratchX < buttonSize)
								chatChannel = 5;
							else if (scratchY < buttonSize)
								chatChannel = 4;
							else
								chatChannel = 3;
							replyPrefix = "c " + chatChannel + "\n";
							chatLine = channelNames[chatChannel];
							replyReady = true;
							activity.showInput();
							break;

						case 109:	// team
							if (scratchX < buttonSize)
							{
								queueCommand("0 81\n");
								break;
							}
							else if (scratchY < buttonSize)
								chatChannel = 2;
							else
								chatChannel = 6;
							replyPrefix = "c " + chatChannel + "\n";
							chatLine = channelNames[chatChannel];
							replyReady = true;
							activity.showInput();
							break;

						case 110:
							if (scratchX >= buttonSize)
							{
								if (scratchY < buttonSize)
								{
									if (dragDx < 0)
										scratchX = 1;
									else
										scratchX = 4;
								}
								else
								{
									if (dragDy < 0)
									{
										if (dragDx < 0)
											scratchX = 0;
										else
											scratchX = 3;
									}
									else
									{
										if (dragDx < 0)
											scratchX = 2;
										else
											scratchX = 5;
									}
								}

								if (buttonTexts[8][scratchX] != null)
									queueCommand("g " + (scratchX + 1) + "\n");
							}
							break;

						default:
							break;
					}
					break;

				case 2:
					if (downX <= viewWidth)
					{
						if (clickedId >= 0 && clickedId < channelCount)
						{
							if (dragDy > 0)
							{
								screenState = 0;
								pauseTicks = 5;
								scrollStep = (boardBottom - (downY + dragOffsetY)) / 5;
							}
						}
						else if (scratchX < buttonSize)
						{
							// The vertical swipe length in half-screen units; 0 means too short,
							// and more than 1 picks the bigger scroll.
							scratchY = scratchY * 2 / centerY;
							if (scratchY > 0)
							{
								if (dragDy > 0)
								{
									if (scratchY > 1)
										clickedId = 8;
									else
										clickedId = 15;
									onChatSelect();
								}
								else
								{
									if (scratchY > 1)
										clickedId = 2;
									else
										clickedId = 14;
									onChatSelect();
								}
							}
						}
						else if (scratchY < buttonSize)
						{
							if (selectedLine >= 0)
							{
								linkText = chatHistory[chatChannel][selectedLine];
								if (dragDx > 0)
								{
									// the player's tag sits in the last pair of parentheses
									scratchX = linkText.lastIndexOf("(");
									if (scratchX != -1)
									{
										scratchY = linkText.lastIndexOf(")");
										if (scratchY != -1 && scratchY > scratchX)
										{
											playerName = linkText.substring(scratchX + 1, scratchY);
											actionType = 12;
											openMenu();
											titleText = "玩家 " + playerName;
										}
									}
									break;
								}
								// copy a link, or else the text in the last parentheses
								scratchX = linkText.indexOf("http://");
								if (scratchX == -1)
									scratchX = linkText.indexOf("www.");
								if (scratchX == -1)
								{
									scratchX = linkText.lastIndexOf("(");
									if (scratchX == -1)
										break;
									scratchY = linkText.lastIndexOf(")");
									if (scratchY == -1 || scratchY <= scratchX)
										break;
									linkText = linkText.substring(scratchX + 1, scratchY);
								}
								else
								{
									// A link ends at the first space (char 32) after its start, or
									// else at the end of the line.
									scratchY = linkText.indexOf(32, scratchX);
									if (scratchY == -1)
										linkText = linkText.substring(scratchX);
									else
										linkText = linkText.substring(scratchX, scratchY);
								}
								activity.clipboard.setText(linkText);
								toastText = "已复制 " + linkText;
								// The toast stays on screen for two seconds of frames (2 * ticksPerSecond).
								toastUntil = frameCount + ticksPerSecond * 2;
							}
							else if (scratchX * 2 / centerX > 0)
							{
								if (dragDx > 0)
								{
									clickedId = 17;
									onChatSelect();
								}
								else
								{
									clickedId = 16;
									onChatSelect();
								}
							}
						}
						else if (dragDy < 0 && dragDx > 0)
							screenState = 0;
					}
					break;

				case 4:
					if (scratchX >= buttonSize && scratchY >= buttonSize)
					{
						if (dragDy < 0)
						{
							if (dragDx > 0)
							{
								busyTicks = 0;
								queueCommand("n\n");
								screenState = savedScreen;
							}
						}
						else if (dragDx < 0)
						{
							pickerPage = centerPage;
							screenState = 6;
							pickMode = true;
						}
					}
					break;

				case 6:
					if (scratchX < buttonSize)
					{
						// Swipes move between the 3x3 decks, staying inside the grid: vertical
						// swipes step by 3 within 0..8 and horizontal ones stay in the same row.
						// They are disabled when centerPageOnly is set.
						if (!centerPageOnly)
						{
							if (dragDy > 0)
							{
								if (pickerPage < 6)
									pickerPage += 3;
							}
							else if (pickerPage > 2)
								pickerPage -= 3;
						}
					}
					else if (scratchY < buttonSize)
					{
						if (!centerPageOnly)
						{
							if (dragDx > 0)
							{
								if (pickerPage % 3 < 2)
									pickerPage++;
							}
							else if (pickerPage % 3 > 0)
								pickerPage--;
						}
					}
					else if (pickMode)
					{
						if (dragDy < 0)
						{
							if (dragDx > 0)
							{
								busyTicks = 0;
								queueCommand("n\n");
								screenState = savedScreen;
							}
						}
						else if (dragDx < 0)
						{
							screenState = 4;
						}
					}
					else
						screenState = 0;
					break;

				default:
					break;
			}
		}
	}

	
	/**
	 * Turns the current clickedId into a command or a state change. Phase 2 is the in-game branch;
	 * in other phases, ids 11 and 13 disconnect, and 4, 12 and 9 connect unless phase is already
	 * 1.
	 */
	private void processInput() {
		// errorCode records the id plus an offset so a crash report shows which branch ran, for
		// example id 14 gives 9014 here and 1114 in the default screen.
		errorCode = clickedId + 9000;
		
		if (phase == 2) {
		
			if (clickedId == 13) {
				if (screenState == 1) {
					if (actionType == -1) {
						// While busyTicks is positive, an advance request on screen 1 is dropped,
						// and it also skips the actionType and openMenu steps below.
						if (busyTicks <= 0)
							queueCommand("n\n");
						else
							return;
					}
				} else if (screenState == 4) {
					busyTicks = 0;
					// When savedScreen is 1, two advance commands are queued at once.
					if (savedScreen == 1)
						queueCommand("n\nn\n");
					else
						queueCommand("n\n");
				}
				actionType = 1;
				openMenu();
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
				onChatSelect();
			} else if (screenState == 4) {
				errorCode = clickedId + 1400;
				if (clickedId == 11) {
					// The confirm command goes out only when busyTicks has run out. Until then the
					// dialog stays open with confirmPending set.
					if (confirmPending) {
						if (busyTicks <= 0) {
							queueCommand("n\n");
							confirmPending = false;
							screenState = savedScreen;
						}
					} else {
						screenState = 0;
					}
				}
			} else if (screenState == 3) {
				switch (clickedId) {
				case 0: queueCommand(commandCodes[clickedId]); break;
				case 1: case 3: case 5: case 7:
					pendingDir = clickedId;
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
				errorCode = clickedId + 1100;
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
						pendingDir = 1;
						queueCommand("2\n");
					}
					break;
				case 2:
					if (battleMode == 1) {
						actionType = 9;
						openMenu();
					} else {
						actionType = 2;
						openMenu();
					}
					break;
				case 3:
					if (battleMode == 1) {
						actionType = 8;
						openMenu();
					} else {
						pendingDir = 3;
						queueCommand("4\n");
					}
					break;
				case 12:
					actionType = 6;
					actionStep = 4;
					openMenu();
					break;
				case 4:
					actionType = 6;
					actionStep = 4;
					openMenu();
					break;
				case 5:
					if (battleMode == 1) {
						// This appends commandCodes[5] as-is, with no newline added here, unlike
						// the other commands.
						queueCommand("f "+commandCodes[clickedId]);
					} else {
						pendingDir = 5;
						queueCommand("6\n");
					}
					break;
				case 6:
					queueCommand("0 1\n");
					break;
				case 7:
					if (battleMode == 1) {
						actionType = 9;
						openMenu();
					} else {
						pendingDir = 7;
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
					openMenu();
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
						sprites[cellSprite[4][activeCell]][7] = 0;
					}
					break;
				case 18:
					// Reply is only offered when the current channel 1 entry is non-empty. The
					// command and display text are prepared here and sent through the activity.
					if (chatHistory[1][chatHead[1]].length() > 0) {
						replyPrefix = "b " + chatHead[1] + "\n";
						chatLine = "回复 => " + chatHistory[1][chatHead[1]];
						replyReady = true;
						activity.showInput();
					}
					break;
				case 19:
					queueCommand("x\n");
					break;
				case 14: {
					// freezeTicks is set only when the move succeeds. The value 1, 7, 3 or 5
					// differs by direction.
					if (moveUp())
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
			activity.showLogin();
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
		
		try (AssetFileDescriptor afd = assets.openFd("music/" + pendingMusic)) {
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
			try (FileInputStream fio = new FileInputStream(cacheFile)) {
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
	
	private void playSound(int soundId) {
		if (soundEnabled)
			soundPool.play(soundId, 1, 1, 1, 0, 1.0f);
	}
	
	private void swapPieceRows(int a, int b) {
		int tmp;
		for (int x = 0; x < 11; x++) {
			tmp = sprites[b][x];
			sprites[b][x] = sprites[a][x];
			sprites[a][x] = tmp;
		}
	}
	
	/**
	 * Builds an image key in tempText from facing and state, then draws the piece with its base
	 * and optional overlay. debugStep marks this step for error reports.
	 */
	private void drawPiece(boolean withOverlay, String unitName) {
		debugStep = 58;
		
		// build the image key from the piece kind and its state
		switch (facing) {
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
		if (facing < 8) {
			switch (bonusX) {
				case 0:
					if (walkFrame == -1) {
						if (drawMode == 0) {
							if (battleStance == 1)
								tempText += "a";
							else 
								tempText += "0";
						} else {
							tempText += "0";
						}
					} else
						tempText += (char)(walkFrame+50);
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
			if (drawnPage == 4 && drawnCell == activeCell) {
				if (battleMode > 0) {
					canvas.drawBitmap(shbBitmap, drawX - shbBitmap.getWidth() / 2, drawY - shbBitmap.getHeight() / 2, null);
				} else {
					drawX2 = drawX - selectionBitmaps[animFrame % 3].getWidth() / 2;
					drawY2 = drawY - selectionBitmaps[animFrame % 3].getHeight() / 2;

					if (clickedId == 107) {
						if (Math.abs(dragOffsetX) > Math.abs(dragOffsetY)) {
							drawX2 += dragOffsetX;
						} else {
							drawY2 += dragOffsetY;
						}
					}

					canvas.drawBitmap(selectionBitmaps[animFrame % 3], drawX2, drawY2, null);
				}
			} else if (drawnPage == 4 && focusIndex == -1 && unitName.equals(markedName) && animFrame % 3 > 0) {
				drawX2 = drawX - selectionBitmaps[animFrame % 3].getWidth() / 2;
				drawY2 = drawY - selectionBitmaps[animFrame % 3].getHeight() / 2;
				canvas.drawBitmap(selectionBitmaps[animFrame % 3], drawX2, drawY2, null);
			} else if (drawnPage < 9 && pageStatus[drawnPage] == 1 && facing < 9) {
				canvas.drawBitmap(shwBitmap, drawX - shwBitmap.getWidth() / 2, drawY + 2 - shwBitmap.getHeight() / 2, null);
			} else {
				canvas.drawBitmap(shnBitmap, drawX - shnBitmap.getWidth() / 2, drawY + 2 - shnBitmap.getHeight(), null);
			}
			if (facing > 8)
				drawY -= dropOffset;

			// The piece sprite height is saved before the overlay loadImage replaces spriteBitmap.
			// It is used to lift the overlay above the piece.
			drawX2 = spriteBitmap.getHeight();

			// optional overlay sprite above the piece
			if (withOverlay) {
				altCode = getOverlayKey();
				Bitmap pieceSprite = spriteBitmap;
				if (loadImage(altCode)) {
					if (drawMode == 0) {
						canvas.drawBitmap(spriteBitmap, drawX - spriteBitmap.getWidth() / 2, drawY - drawX2 - spriteBitmap.getHeight() / 2, null);
					} else {
						canvas.drawBitmap(spriteBitmap, drawX - spriteBitmap.getWidth() / 2, drawY - drawX2 / 2 - spriteBitmap.getHeight() / 2, null);
					}
				}
				// This restores the piece sprite so the final draw uses it and not the overlay.
				spriteBitmap = pieceSprite;
			}

			canvas.drawBitmap(spriteBitmap, drawX - spriteBitmap.getWidth() / 2, drawY - spriteBitmap.getHeight(), null);

		} else { // image not available
			// When the image is missing, a placeholder is drawn on the base. drawX2 gets a fixed
			// height of 32.
			drawX2 = 32;
			canvas.drawBitmap(shnBitmap, drawX - shnBitmap.getWidth() / 2, drawY + 2 - shnBitmap.getHeight(), null);
			canvas.drawBitmap(item0Bitmap, drawX - shnBitmap.getWidth() / 2, drawY + 2 - shnBitmap.getHeight(), null);
		}
	}
	
	private void vibrate(int which) {
		switch (which) {
		case 0:
			// The repeat argument -1 plays each pattern once.
			activity.vibrator.vibrate(vibratePattern0, -1);
			break;
		case 1:
			activity.vibrator.vibrate(vibratePattern1, -1);
			break;
		case 2:
			activity.vibrator.vibrate(vibratePattern2, -1);
			break;
		case 3:
			activity.vibrator.vibrate(vibratePattern3, -1);
			break;
		case 4:
			activity.vibrator.vibrate(vibratePattern4, -1);
			break;
		}
	}
	
	private void swapBattleRows(int a, int b) {
		int tmp;
		for (int x = 0; x < 8; x++) {
			tmp = battleSlots[b][x];
			battleSlots[b][x] = battleSlots[a][x];
			battleSlots[a][x] = tmp;
		}
	}
	
	/**
	 * Removes entry `spriteIndex` from the sprites list of spriteCount rows. Invalid or protected
	 * entries are only logged. Any other entry is removed by moving the last row into its slot, so
	 * order is not kept.
	 */
	private void removeSprite(int spriteIndex) {
		if (spriteCount == 1 || spriteIndex >= spriteCount) {
			appendLog("#MA(" + errorStep + ")," + spriteIndex + "," + sprites[spriteIndex][0] + "|" + sprites[spriteIndex][1] + "," + cellSprite[4][activeCell]);
		} else if (spriteIndex == cellSprite[4][activeCell]) {
			appendLog("#MB(" + errorStep + "),mgd-" +currentCell + ",rgd-" + activeCell + "," + spriteIndex);
		} else {
			if (sprites[spriteIndex][0] == 4 && sprites[spriteIndex][1] == activeCell) {
				appendLog("#MC(" + errorStep + "),mgd-" + currentCell + ",rgd-" + activeCell + "," + spriteIndex);
			} else {
				if (spriteIndex == spriteCount - 1) { // erase item (last)
					sprites[spriteIndex][0] = 0;
				} else {
					// swap item
					swapPieceRows(spriteIndex, spriteCount - 1);
					// update board info
					cellSprite[sprites[spriteIndex][0]][sprites[spriteIndex][1]] = spriteIndex;
					sprites[spriteCount - 1][0] = 0;
				}
				spriteCount--;	
			}
		}
	}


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
                // pageDrop, pageStatus and pagePics have nine slot kinds, 0 to 8. Larger kinds
                // are ignored.
                if (loopIndex <= 8) {
                    currentPage = loopIndex;
                    pageDrop[currentPage] = deltaX;
                    // Slot kind 4 is the current map. Switching it resets the player's view before
                    // any picture codes are read.
                    if (currentPage == 4) {
                        tickCount = 0;
                        active = true;
                        if (activeCell >= 0) {
                            // Keep the sprite index the player had on the old map. The "AZ" branch
                            // uses it to place the player relative to that sprite.
                            oldHeroSprite = cellSprite[4][activeCell];
                        }
                        // A line longer than four characters carries picture codes and means a
                        // full map load, so per-map selection and caches are cleared. A bare
                        // "AAkn" only resets the sound index.
                        if (colorIndex > 4) {
                            resetPage(4);
                            pushedCell = -1;
                            cacheTable.clear();
                            highlightPage = -1;
                            highlightTicks = 0;
                            markedCell = -1;
                        } else {
                            pendingDir = 0;
                        }
                        // Reset every slot except 4: indices 0 to 3 and 5 to 8.
                        loopIndex = 0;
                        while (loopIndex < 4) {
                            resetPage(loopIndex);
                            resetPage(loopIndex + 5);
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
                            pagePics[currentPage][loopIndex] = line.substring(deltaX - 3, deltaX);
                            loopIndex++;
                            deltaX += 3;
                        }
                        // The second character of the first picture code decides the slot's
                        // status. Below 'a' gives 1, 'x' or above gives -1, and anything in
                        // between leaves the previous status unchanged.
                        cellCode = pagePics[currentPage][0].charAt(1);
                        if (cellCode < 'a') {
                            pageStatus[currentPage] = 1;
                        } else if (cellCode >= 'x') {
                            pageStatus[currentPage] = -1;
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
                mapX = loopIndex;
                return;
            }
            if (line.startsWith("AY")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2));
                } catch (Exception e) {
                    return;
                }
                mapY = loopIndex;
                // The bubble text shows "x,y" from the last "AX" together with this "AY". This
                // relies on "AX" being received first.
                coordLabel = mapX + "," + mapY;
                // targetArea is set to "" by "PQ2" and starts out unassigned, so this relies on
                // "PQ2" having arrived before any "AY".
                if (targetArea.length() > 0) {
                    rotateTowardTarget();
                }
                return;
            }
            if (line.startsWith("AU")) {
                // A "1" is appended to the map name, and the move rate returns to its default of 3
                // on every map name change.
                mapIcon = line.substring(2) + "1";
                mapScale = 3;
                return;
            }
            if (line.startsWith("AV")) {
                mapName = line.substring(2);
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
                                pushedCell = Integer.parseInt(line.substring(3)) - 10;
                            } else {
                                pushedCell = -1;
                            }
                        } else {
                            pendingDir = loopIndex;
                            if (colorIndex > 3) {
                                // dragCell is set only for the duration of applyMoveCommand and
                                // is restored to -1 immediately afterwards.
                                dragCell = Integer.parseInt(line.substring(3)) - 10;
                            }
                            applyMoveCommand();
                            dragCell = -1;
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // heroPage 1, 3, 5 and 7 snap currentCell onto a board edge, and the sprite
                    // is placed at that cell. With currentCell 23: case 1 gives 2 (row 0), case
                    // 3 gives 21 (column 0), case 5 gives 27 (column 6), and case 7 gives 44 (row
                    // 6).
                    switch (heroPage) {
                        case 1: // 左
                            currentCell %= 7;
                            sprites[cellSprite[4][activeCell]][2] = columnX[currentCell];
                            sprites[cellSprite[4][activeCell]][3] = rowY[0];
                            break;
                        case 3: // 上
                            currentCell = currentCell / 7 * 7;
                            sprites[cellSprite[4][activeCell]][2] = columnX[0];
                            sprites[cellSprite[4][activeCell]][3] = rowY[currentCell / 7];
                            break;
                        // Case 4 keeps currentCell and places the sprite on that cell itself.
                        case 4:
                            sprites[cellSprite[4][activeCell]][2] = columnX[currentCell % 7];
                            sprites[cellSprite[4][activeCell]][3] = rowY[currentCell / 7];
                            break;
                        case 5: // 右
                            currentCell = currentCell / 7 * 7 + 6;
                            sprites[cellSprite[4][activeCell]][2] = columnX[6];
                            sprites[cellSprite[4][activeCell]][3] = rowY[currentCell / 7];
                            break;
                        case 7: // 下
                            currentCell = currentCell % 7 + 42;
                            sprites[cellSprite[4][activeCell]][2] = columnX[currentCell % 7];
                            sprites[cellSprite[4][activeCell]][3] = rowY[6];
                            break;
                        default:
                            break;
                    }
                    // The target is set equal to the position and the timer to 0, so the sprite
                    // stops where it was placed. heroPage then returns to its neutral value of 4.
                    sprites[cellSprite[4][activeCell]][4] = sprites[cellSprite[4][activeCell]][2];
                    sprites[cellSprite[4][activeCell]][5] = sprites[cellSprite[4][activeCell]][3];
                    sprites[cellSprite[4][activeCell]][6] = 0;
                    heroPage = 4;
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
                    mapScale = loopIndex;
                }
            } else if (line.startsWith("AR")) {
                try {
                    pendingDir = Integer.parseInt(line.substring(2));
                    // A positive value raises pendingNext. Zero or a negative value ends the pending
                    // edge move and snaps the player as in "AF".
                    if (pendingDir > 0) {
                        pendingNext = true;
                    } else {
                        pendingNext = false;
                        if (heroPage != 4) {
                            switch (heroPage) {
                                case 1: // 左
                                    currentCell %= 7;
                                    sprites[cellSprite[4][activeCell]][2] = columnX[currentCell];
                                    sprites[cellSprite[4][activeCell]][3] = rowY[0];
                                    break;
                                case 3: // 上
                                    currentCell = currentCell / 7 * 7;
                                    sprites[cellSprite[4][activeCell]][2] = columnX[0];
                                    sprites[cellSprite[4][activeCell]][3] = rowY[currentCell / 7];
                                    break;
                                case 5: // 右
                                    currentCell = currentCell / 7 * 7 + 6;
                                    sprites[cellSprite[4][activeCell]][2] = columnX[6];
                                    sprites[cellSprite[4][activeCell]][3] = rowY[currentCell / 7];
                                    break;
                                case 7: // 下
                                    currentCell = currentCell % 7 + 42;
                                    sprites[cellSprite[4][activeCell]][2] = columnX[currentCell % 7];
                                    sprites[cellSprite[4][activeCell]][3] = rowY[6];
                                    break;
                                default:
                                    break;
                            }
                            sprites[cellSprite[4][activeCell]][4] = sprites[cellSprite[4][activeCell]][2];
                            sprites[cellSprite[4][activeCell]][5] = sprites[cellSprite[4][activeCell]][3];
                            sprites[cellSprite[4][activeCell]][6] = 0;
                            // Unlike "AF", this path also records the snapped cell as homeCell.
                            // The next "AZ" uses homeCell as a fallback placement.
                            homeCell = currentCell;
                            heroPage = 4;
                        }
                    }
                } catch (Exception e) {
                }
            }

            // **当前地图上的玩家位置
            else if (line.startsWith("AZ")) {
                try {
                    // The cell starts at position 3. Position 2 holds the arrival flag read
                    // further down. An unreadable cell becomes -1 and falls to the error path below.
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
                    // With flag '0', deltaX is the edge direction: a pending heroPage value
                    // first, then blockedDir. Any other flag uses 4, which matches no case in the
                    // switch below and so adds no offset.
                    if (cellCode == '0') {
                        if (heroPage == 4) {
                            deltaX = blockedDir;
                        } else {
                            deltaX = heroPage;
                            heroPage = 4;
                        }
                        blockedDir = 0;
                        // If homeCell is free, the player appears there. Otherwise the player
                        // appears on its own reported cell.
                        if (cellData[4][homeCell][0] == null) {
                            currentCell = homeCell;
                        } else {
                            currentCell = activeCell;
                        }
                    } else {
                        deltaX = 4;
                    }

                    // Drop every live sprite reference on the current map. Negative markers such
                    // as -2 and battle entries of -10 or less are kept.
                    loopIndex = 0;
                    while (loopIndex < cellsPerPage) {
                        if (cellSprite[4][loopIndex] >= 0) {
                            cellSprite[4][loopIndex] = -1;
                        }
                        loopIndex++;
                    }

                    // Sprite 0 is always the player. Its fields are [0] slot kind, [1] cell,
                    // [2][3] position, [4][5] target, [6] timer, [7] direction, [8] to [10]
                    // animation state.
                    sprites[0][0] = 4;
                    sprites[0][1] = activeCell;
                    cellSprite[4][activeCell] = 0;

                    // A nonzero sound index on a flag-'0' arrival replays the pending move instead
                    // of placing the player here.
                    if (cellCode == '0' && pendingDir > 0) {
                        applyMoveCommand();
                    } else if (oldHeroSprite >= 0) {
                        sprites[0][2] = sprites[oldHeroSprite][2];
                        sprites[0][3] = sprites[oldHeroSprite][3];
                        sprites[0][4] = sprites[oldHeroSprite][4];
                        sprites[0][5] = sprites[oldHeroSprite][5];

                        // The player starts one cell away from the old sprite, on the side given
                        // by the edge direction. Direction 1 moves down by one cell height and 7
                        // moves up; 3 moves right and 5 moves left.
                        switch (deltaX) {
                            case 1:
                                sprites[0][3] += pageHeight;
                                sprites[0][5] += pageHeight;
                                break;
                            case 3:
                                sprites[0][2] += pageWidth;
                                sprites[0][4] += pageWidth;
                                break;
                            case 5:
                                sprites[0][2] -= pageWidth;
                                sprites[0][4] -= pageWidth;
                                break;
                            case 7:
                                sprites[0][3] -= pageHeight;
                                sprites[0][5] -= pageHeight;
                                break;
                            default:
                                break;
                        }

                        sprites[0][6] = sprites[oldHeroSprite][6];
                        sprites[0][7] = sprites[oldHeroSprite][7];
                        sprites[0][8] = sprites[oldHeroSprite][8];
                        sprites[0][9] = sprites[oldHeroSprite][9];
                        sprites[0][10] = sprites[oldHeroSprite][10];

                        oldHeroSprite = -1;
                    } else {
                        // With no previous sprite, the player is placed on currentCell's grid
                        // position and stands still facing direction 7.
                        sprites[0][2] = columnX[currentCell % 7];
                        sprites[0][3] = rowY[currentCell / 7];

                        // If another unit already occupies the chosen cell, shift by half the
                        // board offset so the two do not overlap. Rows 4 to 6 shift up and rows 0
                        // to 3 shift down.
                        if (cellData[4][currentCell][0] != null && currentCell != activeCell) {
                            // 目标格已有单位时错开
                            if (currentCell / 7 > 3) {
                                sprites[0][3] -= cellHeight / 2;
                            } else {
                                sprites[0][3] += cellHeight / 2;
                            }
                        }
                        sprites[0][4] = sprites[0][2];
                        sprites[0][5] = sprites[0][3];
                        sprites[0][6] = 0;
                        sprites[0][7] = 7;
                        sprites[0][8] = 0;
                        sprites[0][9] = 0;
                        sprites[0][10] = -1;
                    }
                    // Only the player sprite survives the reset, so the next free sprite index is
                    // 1.
                    spriteCount = 1;
                    currentPage = 4;
                    active = false;
                    return;
                }
                // Reaching this point means the player's cell was unreadable, off the board or
                // empty.
                disconnect();
                connectionText = "系统故障";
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
                            cellExtra[currentPage][loopIndex] = tempText;
                        } else {
                            angle = 8;
                            tempText = null;
                        }
                        // angle is the end index of the slot code: 8 normally, 11 when an extra
                        // code is present.
                        pageEdges[currentPage][loopIndex] = line.substring(angle - 3, angle);

                        cellCode = pageEdges[currentPage][loopIndex].charAt(0);
                        // Codes starting with 'l' are rewritten per slot according to actionDone.
                        // Slots 0 and 3, in their "l0" form, may also read up to two alternate
                        // names that follow the slot code.
                        if (cellCode == 'l') {
                            switch (loopIndex) {
                                case 0:
                                    if (actionDone) {
                                        pageEdges[currentPage][loopIndex] = "l80";
                                        break;
                                    }
                                    pageEdges[currentPage][0] = "l0" + pageEdges[currentPage][0].charAt(2);
                                    angle += 3;
                                    if (angle <= colorIndex) {
                                        altNamesA[currentPage][0] = line.substring(angle - 3, angle);
                                        angle += 3;
                                        if (angle <= colorIndex) {
                                            altNamesB[currentPage][0] = line.substring(angle - 3, angle);
                                        }
                                    }
                                    break;
                                case 3:
                                    if (actionDone) {
                                        pageEdges[currentPage][3] = "l0" + pageEdges[currentPage][3].charAt(2);
                                        angle += 3;
                                        if (angle <= colorIndex) {
                                            altNamesA[currentPage][1] = line.substring(angle - 3, angle);
                                            angle += 3;
                                            if (angle <= colorIndex) {
                                                altNamesB[currentPage][1] = line.substring(angle - 3, angle);
                                            }
                                        }
                                        break;
                                    }
                                    pageEdges[currentPage][loopIndex] = "l80";
                                    break;
                                case 4:
                                    if (actionDone) {
                                        pageEdges[currentPage][loopIndex] = "l90";
                                        break;
                                    }
                                    pageEdges[currentPage][loopIndex] = "l4" + pageEdges[currentPage][loopIndex].charAt(2);
                                    break;
                                case 7:
                                    if (actionDone) {
                                        pageEdges[currentPage][loopIndex] = "l4" + pageEdges[currentPage][loopIndex].charAt(2);
                                        break;
                                    }
                                    pageEdges[currentPage][loopIndex] = "l90";
                                    break;
                                default:
                                    // Slots other than 0, 3, 4 and 7 become "l" plus the slot
                                    // digit plus "0". For example, slot 2 becomes "l20".
                                    pageEdges[currentPage][loopIndex] = "l" + loopIndex + "0";
                                    break;
                            }
                        } else if (cellCode == 'p') {
                            // For 'p' and 'q' codes, the middle character is replaced with the
                            // slot digit and the last character is kept.
                            pageEdges[currentPage][loopIndex] = "p" + (char) (loopIndex + 48) + pageEdges[currentPage][loopIndex].charAt(2);
                        } else if (cellCode == 'q') {
                            pageEdges[currentPage][loopIndex] = "q" + (char) (loopIndex + 48) + pageEdges[currentPage][loopIndex].charAt(2);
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
                    cellSprite[4][deltaX] = 49;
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
                    // the unit further down.
                    if (colorIndex >= 7) {
                        cellData[currentPage][loopIndex][0] = line.substring(4, 7);
                        deltaX = 7;
                        angle = 7;
                        cellData[currentPage][loopIndex][lastCellSlot] = "";
                        // Further 3-character codes fill slots 7 to 14. lastCellSlot (15) is
                        // reserved for a code starting with 'x', which does not use up a slot.
                        while (deltaX < lastCellSlot && angle + 3 <= colorIndex) {
                            cellCode = line.charAt(angle);
                            if (cellCode == 'x' && deltaX != 0) {
                                cellData[currentPage][loopIndex][lastCellSlot] = line.substring(angle, angle + 3);
                                angle += 3;
                                continue;
                            }
                            // A code that does not start with a lowercase letter ends the list.
                            // What remains is the state character and the name.
                            if (cellCode < 'a' || cellCode > 'z') {
                                break;
                            }
                            cellData[currentPage][loopIndex][deltaX] = line.substring(angle, angle + 3);
                            deltaX++;
                            angle += 3;
                        }

                        // 余下的位置清空
                        while (deltaX < lastCellSlot) {
                            cellData[currentPage][loopIndex][deltaX] = null;
                            deltaX++;
                        }

                        // When a unit appears on the cell the player was snapped to, the player's
                        // sprite is shifted 7 pixels off that row's position, up in rows 4 to 6
                        // and down in rows 0 to 3.
                        if (!active && currentPage == 4 && loopIndex == currentCell && loopIndex != activeCell) {
                            if (currentCell / 7 > 3) {
                                sprites[cellSprite[4][activeCell]][3] = rowY[currentCell / 7] - 7;
                            } else {
                                sprites[cellSprite[4][activeCell]][3] = rowY[currentCell / 7] + 7;
                            }
                        }
                        if (colorIndex > angle) {
                            // The character at angle is a state flag and everything after it is
                            // the unit's name, which is stored in field 1.
                            cellData[currentPage][loopIndex][1] = line.substring(angle + 1);
                            // Only units whose code starts with 'a', other than the player itself,
                            // take the state flag.
                            if (line.charAt(4) == 'a' && (currentPage != 4 || loopIndex != activeCell)) {
                                cellCode = line.charAt(angle);
                                if (cellCode == '1') {
                                    // 消失
                                    if (cellSprite[currentPage][loopIndex] > -2) {
                                        if (cellSprite[currentPage][loopIndex] >= 0) {
                                            errorStep = 11;
                                            removeSprite(cellSprite[currentPage][loopIndex]);
                                        }
                                        cellSprite[currentPage][loopIndex] = -2;
                                    }
                                } else {
                                    if (battleMode > 0 && cellSprite[currentPage][loopIndex] <= -10) {
                                        // A battle entry is stored as -10 - n, so -cellSprite % 10
                                        // recovers n. For example, -13 gives 3. The last battle
                                        // slot is moved into the freed index to keep slots 0 to
                                        // battleUnitCount-1 packed.
                                        deltaX = -cellSprite[currentPage][loopIndex] % 10;
                                        battleUnitCount--;
                                        if (deltaX != battleUnitCount) {
                                            // If the moved entry belongs to the player, only
                                            // heroBattleSlot is renumbered. Other units get their cell
                                            // marker rewritten to the new index.
                                            if (battleSlots[battleUnitCount][0] == activeCell) {
                                                heroBattleSlot = deltaX;
                                            } else {
                                                cellSprite[currentPage][battleSlots[battleUnitCount][0]] = -10 - deltaX;
                                            }
                                            swapBattleRows(deltaX, battleUnitCount);
                                        }
                                        battleSlots[battleUnitCount][0] = -1;
                                    }

                                    if (cellCode == '2') {
                                        blocked[currentPage][loopIndex] = 1;
                                    } else {
                                        blocked[currentPage][loopIndex] = 0;
                                    }
                                    cellSprite[currentPage][loopIndex] = -1;
                                }

                                // With status 1 the facing value is 0. Otherwise it is chosen at
                                // random from 3, 5 and 7. nextInt() % 3 can also be -1 or -2, and
                                // those fall to default and keep the previous value.
                                if (pageStatus[currentPage] == 1) {
                                    cellFacing[currentPage][loopIndex] = 0;
                                } else {
                                    switch (random.nextInt() % 3) {
                                        case 0:
                                            cellFacing[currentPage][loopIndex] = 3;
                                            break;
                                        case 1:
                                            cellFacing[currentPage][loopIndex] = 5;
                                            break;
                                        case 2:
                                            cellFacing[currentPage][loopIndex] = 7;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            // 跟随菜单光标
                            if (currentPage == 4 && focusIndex == -1 && markedName.equals(cellData[currentPage][loopIndex][1])) {
                                markedCell = loopIndex;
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
                        while (deltaX < entriesPerCell) {
                            cellData[4][loopIndex][deltaX] = null;
                            deltaX++;
                        }
                        emoteCodes[loopIndex] = null;
                        emoteTicks[loopIndex] = 0;
                        effectKinds[loopIndex] = 0;
                        effectTicks[loopIndex] = 0;
                        drawY3 = cellSprite[4][loopIndex];
                        if (drawY3 != -1) {
                            cellSprite[4][loopIndex] = -1;
                            // A battle marker only logs. A live sprite is released before logging.
                            if (drawY3 <= -10) {
                                appendLog("#BFL");
                            } else {
                                removeSprite(drawY3);
                                appendLog("#BCL");
                            }
                        }
                        if (loopIndex == pushedCell) {
                            pushedCell = -1;
                        }
                        if (markedCell == loopIndex) {
                            markedCell = -1;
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
                    emoteCodes[loopIndex] = line.substring(4, 7);
                    emoteTicks[loopIndex] = deltaX * ticksPerSecond;
                    // The third character of the code sets the step: 'a' gives 3, 'b' gives 6, and
                    // so on.
                    angle = (emoteCodes[loopIndex].charAt(2) - 97 + 1) * 3;
                    // 向上取整到 angle 的倍数
                    if (emoteTicks[loopIndex] % angle > 0) {
                        emoteTicks[loopIndex] = (emoteTicks[loopIndex] / angle + 1) * angle;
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
                    if (loopIndex >= 0 && loopIndex <= 48 && cellData[currentPage][loopIndex][0] != null) {
                        cellData[currentPage][loopIndex][5] = line.substring(4);
                        if (currentPage == 4) {
                            // Map units are indexed by identifier as 400 + cell, using the same
                            // slot*100 + cell form as cellNameIndex.
                            cacheTable.put(cellData[currentPage][loopIndex][5], new Integer(loopIndex + 400));
                            if (!active) {
                                // If the identifier was last seen in another slot, that stale copy
                                // is cleared and its sprite released. This stops one unit from
                                // appearing twice.
                                lastMatchId = (Integer) cellNameIndex.get(cellData[currentPage][loopIndex][5]);
                                if (lastMatchId != null) {
                                    cellNameIndex.remove(cellData[currentPage][loopIndex][5]);
                                    deltaX = lastMatchId;
                                    // The index value is slot*100 + cell, so 912 gives slot 9 and
                                    // cell 12.
                                    angle = deltaX % 100;
                                    deltaX /= 100;
                                    if (cellData[deltaX][angle][0] != null) {
                                        drawX2 = 0;
                                        while (drawX2 < entriesPerCell) {
                                            cellData[deltaX][angle][drawX2] = null;
                                            drawX2++;
                                        }
                                        drawY3 = cellSprite[deltaX][angle];
                                        if (drawY3 >= 0) {
                                            cellSprite[deltaX][angle] = -1;
                                            removeSprite(drawY3);
                                        }
                                        return;
                                    }
                                    appendLog("#id_bug_1");
                                }
                            }
                        } else {
                            // Units outside the current map are indexed by identifier so they can
                            // be found when they reappear.
                            cellNameIndex.put(cellData[currentPage][loopIndex][5], new Integer(currentPage * 100 + loopIndex));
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
                                errorStep = 0;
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
                                        if (battleMode > 0 && heroBattleSlot != -1) {
                                            appendLog("#BAM1");
                                            battleSlots[heroBattleSlot][0] = activeCell;
                                        }
                                        drawX2 = 0;
                                        while (drawX2 < entriesPerCell) {
                                            cellData[4][activeCell][drawX2] = cellData[4][loopIndex][drawX2];
                                            cellData[4][loopIndex][drawX2] = null;
                                            drawX2++;
                                        }
                                        emoteCodes[activeCell] = emoteCodes[loopIndex];
                                        emoteTicks[activeCell] = emoteTicks[loopIndex];
                                        emoteCodes[loopIndex] = null;
                                        emoteTicks[loopIndex] = 0;
                                        blocked[4][activeCell] = blocked[4][loopIndex];
                                        blocked[4][loopIndex] = 0;
                                        cellSprite[4][activeCell] = cellSprite[4][loopIndex];
                                        cellSprite[4][loopIndex] = -1;
                                        sprites[cellSprite[4][activeCell]][1] = activeCell;
                                        bubbleTicks[activeCell] = bubbleTicks[loopIndex];
                                        bubbleOffset[activeCell] = bubbleOffset[loopIndex];
                                        effectKinds[activeCell] = effectKinds[loopIndex];
                                        effectTicks[activeCell] = effectTicks[loopIndex];
                                        bubbleTicks[loopIndex] = 0;
                                        bubbleOffset[loopIndex] = 0;
                                        effectKinds[loopIndex] = 0;
                                        effectTicks[loopIndex] = 0;
                                        return;
                                    }
                                    // A move onto an occupied cell is ignored.
                                    if (cellData[4][angle][0] == null) {
                                        if (loopIndex == pushedCell) {
                                            pushedCell = angle;
                                        }
                                        // An existing sprite is reused. Otherwise the next free
                                        // sprite index is taken and starts at the old cell's grid
                                        // position.
                                        if (cellSprite[4][loopIndex] >= 0) {
                                            drawY2 = cellSprite[4][loopIndex];
                                            cellSprite[4][loopIndex] = -1;
                                        } else {
                                            // A battle unit carries its marker along, and its
                                            // battle slot is updated to the new cell. It takes no
                                            // sprite, which would replace the marker.
                                            if (cellSprite[4][loopIndex] <= -10) {
                                                appendLog("#BAM2");
                                                battleSlots[-cellSprite[4][loopIndex] % 10][0] = angle;
                                                cellSprite[4][angle] = cellSprite[4][loopIndex];
                                                cellSprite[4][loopIndex] = -1;
                                            }
                                            drawY2 = spriteCount;
                                            sprites[drawY2][2] = columnX[loopIndex % 7];
                                            sprites[drawY2][3] = rowY[loopIndex / 7];
                                        }

                                        sprites[drawY2][0] = 4;
                                        sprites[drawY2][1] = angle;
                                        sprites[drawY2][4] = columnX[angle % 7];  // 目标
                                        sprites[drawY2][5] = rowY[angle / 7];
                                        sprites[drawY2][6] = ticksPerSecond;
                                        sprites[drawY2][10] = 0;

                                        // The facing follows the larger axis of the move in cells:
                                        // 5 right, 3 left, 7 down and 1 up. On a tie, the vertical
                                        // axis decides.
                                        deltaX = angle % 7 - loopIndex % 7;  // 移动方向
                                        drawX2 = angle / 7 - loopIndex / 7;
                                        if (Math.abs(deltaX) > Math.abs(drawX2)) {
                                            if (deltaX > 0) {
                                                sprites[drawY2][7] = 5;
                                            } else {
                                                sprites[drawY2][7] = 3;
                                            }
                                        } else if (drawX2 > 0) {
                                            sprites[drawY2][7] = 7;
                                        } else {
                                            sprites[drawY2][7] = 1;
                                        }
                                        sprites[drawY2][8] = 0;

                                        drawX2 = 0;
                                        while (drawX2 < entriesPerCell) {
                                            cellData[4][angle][drawX2] = cellData[4][loopIndex][drawX2];
                                            cellData[4][loopIndex][drawX2] = null;
                                            drawX2++;
                                        }
                                        emoteCodes[angle] = emoteCodes[loopIndex];
                                        emoteTicks[angle] = emoteTicks[loopIndex];
                                        emoteCodes[loopIndex] = null;
                                        emoteTicks[loopIndex] = 0;
                                        if (cellSprite[4][angle] > -10) {
                                            cellSprite[4][angle] = drawY2;
                                        }
                                        blocked[4][angle] = blocked[4][loopIndex];
                                        blocked[4][loopIndex] = 0;
                                        bubbleTicks[angle] = bubbleTicks[loopIndex];
                                        bubbleOffset[angle] = bubbleOffset[loopIndex];
                                        effectKinds[angle] = effectKinds[loopIndex];
                                        effectTicks[angle] = effectTicks[loopIndex];
                                        bubbleTicks[loopIndex] = 0;
                                        bubbleOffset[loopIndex] = 0;
                                        effectKinds[loopIndex] = 0;
                                        effectTicks[loopIndex] = 0;

                                        if (actionType == 4 && pendingSlot == loopIndex) {
                                            pendingSlot = angle;
                                        }
                                        // Only a newly taken sprite falls through to increment
                                        // spriteCount. A reused sprite or a battle unit returns
                                        // here.
                                        if (drawY2 != spriteCount || cellSprite[4][angle] <= -10) {
                                            return;
                                        }
                                    } else {
                                        return;
                                    }
                                } else if (cellCode != '1') {
                                    // 移出本格
                                    if (loopIndex == activeCell) {
                                        return;
                                    }
                                    if (loopIndex == pushedCell) {
                                        pushedCell = -1;
                                    }
                                    if (cellSprite[4][loopIndex] >= 0) {
                                        drawY3 = cellSprite[4][loopIndex];
                                        // The unit's sprite is replaced by the new sprite taken
                                        // below, and the old one is released at the end of the
                                        // branch.
                                        sprites[spriteCount][2] = sprites[drawY3][2];
                                        sprites[spriteCount][3] = sprites[drawY3][3];
                                        errorStep = loopIndex + 200;
                                        cellSprite[4][loopIndex] = -1;
                                    } else {
                                        sprites[spriteCount][2] = columnX[loopIndex % 7];
                                        sprites[spriteCount][3] = rowY[loopIndex / 7];
                                    }

                                    // Direction 9 with a target on the board animates toward that
                                    // cell, but only if the target's code starts with 'a' and has
                                    // a second character from 'a' to 'k'. Any other target leaves
                                    // the animation fields unset.
                                    if (deltaX == 9) {
                                        if (angle >= 0 && angle < cellsPerPage) {
                                            if (cellData[4][angle][0].charAt(0) == 'a' && cellData[4][angle][0].charAt(1) < 'l'
                                                    && cellData[4][angle][0].charAt(1) >= 'a') {
                                                sprites[spriteCount][4] = columnX[angle % 7];
                                                sprites[spriteCount][5] = rowY[angle / 7];
                                                sprites[spriteCount][6] = ticksPerSecond;
                                                sprites[spriteCount][10] = 0;
                                                angle = sprites[spriteCount][4] - sprites[spriteCount][2];
                                                drawX2 = sprites[spriteCount][5] - sprites[spriteCount][3];
                                                if (Math.abs(angle) > Math.abs(drawX2)) {
                                                    if (angle > 0) {
                                                        sprites[spriteCount][7] = 5;
                                                    } else {
                                                        sprites[spriteCount][7] = 3;
                                                    }
                                                } else if (drawX2 > 0) {
                                                    sprites[spriteCount][7] = 7;
                                                } else {
                                                    sprites[spriteCount][7] = 1;
                                                }
                                                // Status 1 adds 10 to the direction value.
                                                if (pageStatus[currentPage] == 1) {
                                                    sprites[spriteCount][7] += 10;
                                                }
                                            }
                                        } else {
                                            // Direction 9 with no on-board target plays a short
                                            // animation in place at half the frame delay.
                                            sprites[spriteCount][4] = sprites[spriteCount][2];
                                            sprites[spriteCount][5] = sprites[spriteCount][3];
                                            sprites[spriteCount][6] = ticksPerSecond / 2;
                                            sprites[spriteCount][7] = 9;
                                            sprites[spriteCount][9] = 0;
                                            sprites[spriteCount][10] = 0;
                                        }
                                        sprites[spriteCount][8] = 0;
                                    } else {
                                        // The sprite heads for the board edge on the direction's
                                        // side. Flag '1' at position 6 aims for the middle of that
                                        // edge rather than the unit's own row or column.
                                        switch (deltaX) {
                                            case 1:
                                                if (line.charAt(6) == '1') {
                                                    sprites[spriteCount][4] = pageWidth / 2;
                                                } else {
                                                    sprites[spriteCount][4] = columnX[loopIndex % 7];
                                                }
                                                sprites[spriteCount][5] = 0;
                                                break;
                                            case 3:
                                                sprites[spriteCount][4] = 0;
                                                if (line.charAt(6) == '1') {
                                                    sprites[spriteCount][5] = pageHeight / 2;
                                                    break;
                                                }
                                                sprites[spriteCount][5] = rowY[loopIndex / 7];
                                                break;
                                            case 5:
                                                sprites[spriteCount][4] = pageWidth - 10;
                                                if (line.charAt(6) == '1') {
                                                    sprites[spriteCount][5] = pageHeight / 2;
                                                    break;
                                                }
                                                sprites[spriteCount][5] = rowY[loopIndex / 7];
                                                break;
                                            case 7:
                                                if (line.charAt(6) == '1') {
                                                    sprites[spriteCount][4] = pageWidth / 2;
                                                } else {
                                                    sprites[spriteCount][4] = columnX[loopIndex % 7];
                                                }
                                                sprites[spriteCount][5] = pageHeight;
                                                break;
                                            default:
                                                break;
                                        }
                                        sprites[spriteCount][6] = ticksPerSecond;
                                        sprites[spriteCount][10] = 0;
                                        sprites[spriteCount][7] = deltaX;
                                        if (angle >= 0 && angle < cellsPerPage) {
                                            sprites[spriteCount][8] = 0;
                                        } else {
                                            // A target off the board sends the unit to the slot-9
                                            // buffer. Field 8 records 10 for direction 1 and 9
                                            // otherwise.
                                            if (deltaX == 1) {
                                                sprites[spriteCount][8] = 10;
                                            } else {
                                                sprites[spriteCount][8] = 9;
                                            }
                                            deltaX = 9;
                                        }
                                    }

                                    if (deltaX == 9) {
                                        // 找一个空位作缓存
                                        angle = 0;
                                        // The first free entry in buffer slot 9 is used. If all 49
                                        // are taken, the unit is dropped from the map.
                                        while (angle < cellsPerPage && cellData[9][angle][0] != null) {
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

                                    sprites[spriteCount][0] = deltaX;
                                    sprites[spriteCount][1] = angle;

                                    // If the destination already holds a live sprite, that sprite
                                    // is released after this branch finishes.
                                    if (cellData[deltaX][angle][0] != null && cellSprite[deltaX][angle] >= 0) {
                                        errorStep = 3;
                                        drawY3 = cellSprite[deltaX][angle];
                                    }
                                    cellSprite[deltaX][angle] = spriteCount;

                                    drawX2 = 0;
                                    while (drawX2 < entriesPerCell) {
                                        cellData[deltaX][angle][drawX2] = cellData[4][loopIndex][drawX2];
                                        cellData[4][loopIndex][drawX2] = null;
                                        drawX2++;
                                    }
                                    emoteCodes[loopIndex] = null;
                                    emoteTicks[loopIndex] = 0;
                                    blocked[deltaX][angle] = blocked[4][loopIndex];
                                    blocked[4][loopIndex] = 0;
                                    effectKinds[loopIndex] = 0;
                                    effectTicks[loopIndex] = 0;
                                    // A pending action on the departed unit closes the menu.
                                    if (screenState == 1 && actionType == 4 && pendingSlot == loopIndex) {
                                        screenState = 0;
                                    }
                                } else {
                                    // 移入本格
                                    sprites[spriteCount][0] = 4;
                                    sprites[spriteCount][1] = loopIndex;
                                    cellSprite[4][loopIndex] = spriteCount;
                                    sprites[spriteCount][4] = columnX[loopIndex % 7];
                                    sprites[spriteCount][5] = rowY[loopIndex / 7];
                                    sprites[spriteCount][10] = 0;
                                    if (deltaX == 9) {
                                        if (angle >= 0 && angle <= 48) {
                                            sprites[spriteCount][2] = columnX[angle % 7];
                                            sprites[spriteCount][3] = rowY[angle / 7];
                                            sprites[spriteCount][6] = ticksPerSecond;
                                            angle = sprites[spriteCount][4] - sprites[spriteCount][2];
                                            drawX2 = sprites[spriteCount][5] - sprites[spriteCount][3];
                                            // When the move goes downward, the start is nudged one
                                            // pixel lower.
                                            if (drawX2 > 0) {
                                                sprites[spriteCount][3]++;
                                            }
                                            if (Math.abs(angle) > Math.abs(drawX2)) {
                                                if (angle > 0) {
                                                    sprites[spriteCount][7] = 5;
                                                } else {
                                                    sprites[spriteCount][7] = 3;
                                                }
                                            } else if (drawX2 > 0) {
                                                sprites[spriteCount][7] = 7;
                                            } else {
                                                sprites[spriteCount][7] = 1;
                                            }
                                        } else {
                                            sprites[spriteCount][2] = sprites[spriteCount][4];
                                            sprites[spriteCount][3] = sprites[spriteCount][5];
                                            sprites[spriteCount][6] = ticksPerSecond / 2;
                                            sprites[spriteCount][7] = 9;
                                            // Appearing in place: field 9 is set to twice the move
                                            // speed.
                                            sprites[spriteCount][9] = moveSpeed * 2;
                                        }
                                        sprites[spriteCount][8] = 0;
                                    } else {
                                        switch (deltaX) {
                                            case 1:
                                                if (line.charAt(6) == '1') {
                                                    sprites[spriteCount][2] = pageWidth / 2;
                                                } else {
                                                    sprites[spriteCount][2] = columnX[loopIndex % 7];
                                                }
                                                sprites[spriteCount][3] = 0;
                                                break;
                                            case 3:
                                                sprites[spriteCount][2] = 0;
                                                if (line.charAt(6) == '1') {
                                                    sprites[spriteCount][3] = pageHeight / 2;
                                                    break;
                                                }
                                                sprites[spriteCount][3] = rowY[loopIndex / 7];
                                                break;
                                            case 5:
                                                sprites[spriteCount][2] = pageWidth - 10;
                                                if (line.charAt(6) == '1') {
                                                    sprites[spriteCount][3] = pageHeight / 2;
                                                    break;
                                                }
                                                sprites[spriteCount][3] = rowY[loopIndex / 7];
                                                break;
                                            case 7:
                                                if (line.charAt(6) == '1') {
                                                    sprites[spriteCount][2] = pageWidth / 2;
                                                } else {
                                                    sprites[spriteCount][2] = columnX[loopIndex % 7];
                                                }
                                                sprites[spriteCount][3] = pageHeight;
                                                break;
                                            default:
                                                break;
                                        }
                                        if (angle >= 0 && angle <= 48) {
                                            sprites[spriteCount][6] = ticksPerSecond;
                                            // 8 - deltaX reverses the edge direction, swapping 1
                                            // with 7 and 3 with 5, so the unit enters facing away
                                            // from the edge it came from.
                                            sprites[spriteCount][7] = 8 - deltaX;
                                            sprites[spriteCount][8] = 0;
                                            // The unit's copy in the source slot is cleared, and
                                            // its live sprite is released below.
                                            if (cellData[deltaX][angle][0] != null) {
                                                cellData[deltaX][angle][0] = null;
                                                if (cellSprite[deltaX][angle] >= 0) {
                                                    errorStep = 1;
                                                    drawY3 = cellSprite[deltaX][angle];
                                                    cellSprite[deltaX][angle] = -1;
                                                }
                                            }
                                        } else {
                                            sprites[spriteCount][6] = ticksPerSecond / 2;
                                            if (deltaX == 7) {
                                                sprites[spriteCount][7] = 10;
                                            } else {
                                                sprites[spriteCount][7] = 9;
                                            }
                                            sprites[spriteCount][8] = 8 - deltaX;
                                            sprites[spriteCount][9] = moveSpeed * 2;
                                        }
                                    }
                                }
                                // Every path that reaches here has used the sprite at spriteCount.
                                spriteCount++;
                                // The replaced sprite is released only after the new one is fully
                                // set up.
                                if (drawY3 >= 0) {
                                    removeSprite(drawY3);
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
                            loopMusic = true;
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
                        loopMusic = false;
                        playMusic();
                    }
                }
            }

            // **振动
            else if (line.startsWith("XV")) {
                loopIndex = Integer.parseInt(line.substring(2));
                // vibrateMode 3 suppresses vibration.
                if (vibrateMode != 3) {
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
                            layoutFrozen = true;
                            menuMode = 0;
                            panelText = null;
                            linkUrl = null;
                            loopIndex = 0;
                            while (loopIndex < 10) {
                                menuIcons[loopIndex] = null;
                                loopIndex++;
                            }
                            loopIndex = 0;
                            while (loopIndex < 11) {
                                menuLabels[loopIndex] = null;
                                itemIcons[loopIndex] = null;
                                itemCounts[loopIndex] = 0;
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
                            if (menuLabels[actionStep] == null) {
                                actionStep = 4;
                                skipEmptyItems();
                            }
                            actionType = -1;
                            menuShownTick = frameCount;
                            if (screenState != 1) {
                                animStep = 5;
                                screenState = 1;
                            }
                            playSound(openSound);
                            busyTicks = 0;
                            layoutFrozen = false;
                        }
                    }
                } else {
                    screenState = 0;
                }
                clickedId = -1;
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
                    itemIcons[loopIndex] = tempText;
                    // The number after the icon, from position 6, is stored as the item's counter.
                    itemCounts[loopIndex] = Integer.parseInt(line.substring(6));
                } catch (Exception e) {
                }
            }

            // **菜单指令
            else if (line.startsWith("MI")) {
                try {
                    // Modes 1, 2, 8 and 9 carry icons. An unknown digit shows the unsupported-mode
                    // text. A non-digit at position 2 makes the whole line a message.
                    menuMode = Integer.parseInt(line.substring(2, 3));
                    switch (menuMode) {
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
                            actionStep = 0;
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
                            panelText = "尚未支持的模式";
                            break;
                    }
                } catch (Exception e) {
                    panelText = line.substring(2);
                    // 提取其中的网址
                    loopIndex = panelText.indexOf("http://");
                    if (loopIndex == -1) {
                        loopIndex = panelText.indexOf("www.");
                    }
                    if (loopIndex != -1) {
                        deltaX = panelText.indexOf(' ', loopIndex);
                        if (deltaX == -1) {
                            linkUrl = panelText.substring(loopIndex);
                        } else {
                            linkUrl = panelText.substring(loopIndex, deltaX);
                        }
                    }
                }
                menuShownTick = frameCount;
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
                        menuHints[loopIndex] = panelText;
                        if (loopIndex == 3) {
                            buttonTexts[6][3] = titleText;
                        }
                        layoutFrozen = false;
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
                                itemGridSize = deltaX;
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
                    battleMenuOpen = false;
                    battleFlagB = false;
                    battleFlagA = false;
                    if (screenState == 1 && (actionType == 7 || actionType == 9)) {
                        screenState = 0;
                    }
                    heroBattleSlot = -1;
                    loopIndex = 0;
                    while (loopIndex < battleUnitCount) {
                        if (battleSlots[loopIndex][0] < 0) {
                            appendLog("#Bbta" + battleSlots[loopIndex][0] + "/" + loopIndex + "@3");
                        } else {
                            if (battleSlots[loopIndex][0] != activeCell) {
                                cellSprite[4][battleSlots[loopIndex][0]] = -2;
                            }
                            battleSlots[loopIndex][0] = -1;
                        }
                        loopIndex++;
                    }
                } else {
                    try {
                        battleMode = Integer.parseInt(line.substring(2));
                        // Modes above 2 are treated as 1. Mode 1 also sets battleMenuOpen.
                        if (battleMode > 2) {
                            battleMode = 1;
                        }
                        if (battleMode == 1) {
                            battleMenuOpen = true;
                        }
                        if (vibrateMode == 0 || vibrateMode == 1) {
                            vibrate(0);
                        }
                    } catch (Exception e) {
                    }
                }
                // Both ending and starting a battle empty the battle slot list.
                battleUnitCount = 0;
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
                            traceStep = 0;
                            // The number from position 7 is the unit's HP, stored in battle field
                            // 7.
                            angle = Integer.parseInt(line.substring(7));
                            if (line.charAt(6) == 'z') {
                                cellData[4][loopIndex][2] = null;
                            } else {
                                cellData[4][loopIndex][2] = line.substring(4, 7);
                            }
                            traceStep = 1;
                            if (loopIndex == activeCell) {
                                if (heroBattleSlot != -1) {
                                    return;
                                }
                            } else {
                                // A unit already in battle only has its HP refreshed.
                                if (cellSprite[4][loopIndex] <= -10) {
                                    battleSlots[-cellSprite[4][loopIndex] % 10][7] = angle;
                                    return;
                                }
                                if (cellSprite[4][loopIndex] != -2) {
                                    appendLog("#BI:E2-" + cellSprite[4][loopIndex]);
                                }
                            }
                            traceStep = 2;
                            battleSlots[battleUnitCount][0] = loopIndex;
                            battleSlots[battleUnitCount][1] = -1;
                            battleSlots[battleUnitCount][3] = viewHeight;
                            cellData[4][loopIndex][3] = null;
                            cellData[4][loopIndex][4] = null;
                            traceStep = 3;
                            if (loopIndex == activeCell) {
                                heroBattleSlot = battleUnitCount;
                            } else {
                                // Other units record their battle slot n as -10 - n. The player's
                                // slot is kept in heroBattleSlot instead.
                                cellSprite[4][loopIndex] = -10 - battleUnitCount;
                                battleSlots[battleUnitCount][7] = angle;
                            }
                            traceStep = 4;
                            battleUnitCount++;
                        } else {
                            appendLog("#BI:E1");
                        }
                    } catch (Exception e) {
                        appendLog("#BI:E3" + traceStep + "," + line + "," + battleUnitCount + "," + e.toString().substring(10));
                    }
                }
            }

            else if (line.startsWith("BA")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2, 4)) - 10;
                    if (cellData[4][loopIndex][0] != null) {
                        traceStep = 0;
                        if (loopIndex == activeCell) {
                            drawY3 = heroBattleSlot;
                        } else {
                            if (cellSprite[4][loopIndex] > -10) {
                                appendLog("#BA1");
                                return;
                            }
                            // The battle slot is recovered from the -10 - n marker.
                            drawY3 = -cellSprite[4][loopIndex] % 10;
                        }
                        if (battleSlots[drawY3][0] == -1) {
                            appendLog("#BA2");
                        } else {
                            traceStep = 1;
                            cellData[4][loopIndex][3] = line.substring(4, 7);
                            cellData[4][loopIndex][4] = line.substring(7);
                            effectKinds[loopIndex] = 1;
                            effectTicks[loopIndex] = 8;
                            traceStep = 2;
                            // The 'a'-relative letter at position 6 becomes battle field 1.
                            battleSlots[drawY3][1] = line.charAt(6) - 97;
                            battleSlots[drawY3][6] = 0;
                            traceStep = 3;
                            if (loopIndex == activeCell) {
                                battleSlots[drawY3][2] = sprites[cellSprite[4][activeCell]][2];
                                battleSlots[drawY3][3] = sprites[cellSprite[4][activeCell]][3];
                            } else {
                                battleSlots[drawY3][2] = columnX[loopIndex % 7];
                                battleSlots[drawY3][3] = rowY[loopIndex / 7];
                            }
                            traceStep = 4;
                            battleSlots[drawY3][4] = battleSlots[drawY3][2];
                            battleSlots[drawY3][5] = battleSlots[drawY3][3];
                        }
                    }
                } catch (Exception e) {
                    appendLog("#BA:E4-" + traceStep + "," + line + "," + e.toString().substring(10));
                }
            }

            else if (line.startsWith("BB")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2, 4)) - 10;
                    if (cellData[4][loopIndex][0] != null) {
                        deltaX = Integer.parseInt(line.substring(4, 6)) - 10;
                        if (cellData[4][deltaX][0] != null) {
                            traceStep = 0;
                            tempText = line.substring(6, 8);
                            if (loopIndex == activeCell) {
                                drawY3 = heroBattleSlot;
                            } else {
                                if (cellSprite[4][loopIndex] > -10) {
                                    appendLog("#BB1");
                                    return;
                                }
                                drawY3 = -cellSprite[4][loopIndex] % 10;
                            }
                            if (battleSlots[drawY3][0] == -1) {
                                appendLog("#BB2");
                            } else {
                                traceStep = 1;
                                if (loopIndex == activeCell) {
                                    battleSlots[drawY3][2] = sprites[cellSprite[4][activeCell]][2];
                                    battleSlots[drawY3][3] = sprites[cellSprite[4][activeCell]][3];
                                } else {
                                    battleSlots[drawY3][2] = columnX[loopIndex % 7];
                                    battleSlots[drawY3][3] = rowY[loopIndex / 7];
                                }
                                traceStep = 2;
                                if (deltaX == activeCell) {
                                    battleSlots[drawY3][4] = sprites[cellSprite[4][activeCell]][2];
                                    battleSlots[drawY3][5] = sprites[cellSprite[4][activeCell]][3];
                                } else {
                                    battleSlots[drawY3][4] = columnX[deltaX % 7];
                                    battleSlots[drawY3][5] = rowY[deltaX / 7];
                                }
                                traceStep = 3;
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
                                        cellFacing[4][loopIndex] = 1;
                                        cellFacing[4][deltaX] = 7;
                                        break;
                                    case 1:
                                        cellFacing[4][loopIndex] = 5;
                                        cellFacing[4][deltaX] = 3;
                                        break;
                                    case 2:
                                        cellFacing[4][loopIndex] = 5;
                                        cellFacing[4][deltaX] = 3;
                                        break;
                                    case 3:
                                        cellFacing[4][loopIndex] = 5;
                                        cellFacing[4][deltaX] = 3;
                                        break;
                                    case 4:
                                        cellFacing[4][loopIndex] = 7;
                                        cellFacing[4][deltaX] = 1;
                                        break;
                                    case 5:
                                        cellFacing[4][loopIndex] = 3;
                                        cellFacing[4][deltaX] = 5;
                                        break;
                                    case 6:
                                        cellFacing[4][loopIndex] = 3;
                                        cellFacing[4][deltaX] = 5;
                                        break;
                                    case 7:
                                        cellFacing[4][loopIndex] = 3;
                                        cellFacing[4][deltaX] = 5;
                                        break;
                                    default:
                                        break;
                                }
                                if (loopIndex == activeCell || deltaX == activeCell) {
                                    sprites[cellSprite[4][activeCell]][7] = cellFacing[4][activeCell];
                                }
                                // 取较短的一边
                                if (Math.abs(angle) > Math.abs(drawX2)) {
                                    angle = Math.abs(drawX2);
                                } else {
                                    angle = Math.abs(angle);
                                }
                                traceStep = 4;
                                // The sector is appended as a letter 'a' + 3 times the sector, so
                                // sector 2 is 'g'.
                                tempText += (char) (drawY2 * 3 + 97);
                                cellData[4][loopIndex][3] = tempText;
                                cellData[4][loopIndex][4] = null;
                                effectKinds[loopIndex] = 0;
                                effectTicks[loopIndex] = 0;
                                angle /= 10;
                                if (angle > 12) {
                                    angle = 12;
                                } else if (angle < 3) {
                                    angle = 3;
                                }
                                traceStep = 5;
                                battleSlots[drawY3][1] = angle;
                                battleSlots[drawY3][6] = -1;
                            }
                        }
                    }
                } catch (Exception e) {
                    appendLog("#BB:E5-" + traceStep + "," + line + "," + e.toString().substring(10));
                }
            }

            // **攻击结果
            else if (line.startsWith("BC")) {
                try {
                    loopIndex = Integer.parseInt(line.substring(2, 4)) - 10;
                    if (cellData[4][loopIndex][0] != null) {
                        deltaX = Integer.parseInt(line.substring(4, 6)) - 10;
                        if (cellData[4][deltaX][0] != null) {
                            traceStep = 0;
                            cellData[4][loopIndex][3] = line.substring(6, 9);
                            effectKinds[deltaX] = 2;
                            effectTicks[deltaX] = 8;

                            // Codes starting with 'v' pick the hit effect and sound from the
                            // second character, 'a' to 'd'. Any other code plays the plain hit
                            // sound.
                            if (cellData[4][loopIndex][3].charAt(0) == 'v') {
                                switch (cellData[4][loopIndex][3].charAt(1)) {
                                    case 'a':
                                        effectKinds[deltaX] = 4;
                                        effectTicks[deltaX] = 8;
                                        playSound(parrySound);
                                        break;
                                    case 'b':
                                        effectKinds[deltaX] = 4;
                                        effectTicks[deltaX] = 8;
                                        playSound(cutSound);
                                        break;
                                    case 'c':
                                        effectKinds[deltaX] = 4;
                                        effectTicks[deltaX] = 8;
                                        playSound(knockSound);
                                        break;
                                    case 'd':
                                        effectKinds[deltaX] = 3;
                                        effectTicks[deltaX] = 8;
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
                                drawY3 = heroBattleSlot;
                            } else {
                                if (cellSprite[4][loopIndex] > -10) {
                                    appendLog("#BC1");
                                    return;
                                }
                                drawY3 = -cellSprite[4][loopIndex] % 10;
                            }
                            if (battleSlots[drawY3][0] == -1) {
                                appendLog("#BC2");
                            } else {
                                traceStep = 1;
                                battleSlots[drawY3][1] = line.charAt(8) - 97;
                                battleSlots[drawY3][6] = 0;
                                traceStep = 2;
                                if (deltaX == activeCell) {
                                    battleSlots[drawY3][2] = sprites[cellSprite[4][activeCell]][2];
                                    battleSlots[drawY3][3] = sprites[cellSprite[4][activeCell]][3];
                                } else {
                                    battleSlots[drawY3][2] = columnX[deltaX % 7];
                                    battleSlots[drawY3][3] = rowY[deltaX / 7];
                                }
                                traceStep = 3;
                                battleSlots[drawY3][4] = battleSlots[drawY3][2];
                                battleSlots[drawY3][5] = battleSlots[drawY3][3];
                                traceStep = 4;
                                // An optional HP value follows from position 9. For another battle
                                // unit, the change from its last known HP is shown in field 4
                                // before the new value is stored.
                                if (colorIndex > 9) {
                                    angle = Integer.parseInt(line.substring(9));
                                    traceStep = 5;
                                    if (deltaX != activeCell && cellSprite[4][deltaX] <= -10) {
                                        drawX2 = -cellSprite[4][deltaX] % 10;
                                        cellData[4][deltaX][4] = "" + (angle - battleSlots[drawX2][7]);
                                        battleSlots[drawX2][7] = angle; // 同步HP值
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    appendLog("#BC:E6-" + traceStep + "," + line + "," + e.toString().substring(10));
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
                    centerLabel = line.substring(2);
                } else {
                    centerLabel = null;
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
                    countdownEnd = Integer.parseInt(line.substring(2));
                } catch (Exception e) {
                    countdownEnd = 0L;
                }
                countdownEnd += System.currentTimeMillis() / 1000L;
            }

            else if (line.startsWith("BW")) {
                try {
                    cooldownEnd = Integer.parseInt(line.substring(2));
                } catch (Exception e) {
                    cooldownEnd = 0L;
                }
                cooldownEnd += System.currentTimeMillis() / 1000L;
            }

            else if (line.startsWith("GZ")) {
                toastText = "不支持的模式，须下载新客户端。请按取消键";
                // A second is ticksPerSecond ticks, so this shows the message for two seconds of ticks.
                toastUntil = frameCount + ticksPerSecond * 2;
            }

            else if (line.startsWith("AP")) {
                if (colorIndex > 3) {
                    toastText = line.substring(2);
                    toastUntil = frameCount + ticksPerSecond * 2;
                }
            }

            // **聊天
            else if (line.startsWith("CT")) {
                if (colorIndex > 4) {
                    try {
                        // Positions 2 and 3 are the channel. Unknown channels go to channel 0,
                        // which also records the original number.
                        loopIndex = Integer.parseInt(line.substring(2, 4)); // 频道
                        if (loopIndex >= 0 && loopIndex < channelCount) {
                            deltaX = loopIndex;
                        } else {
                            deltaX = 0;
                        }

                        // The head advances before the write, so it always points at the newest
                        // entry. It wraps from historySize - 1 to 0; with 32 entries, 31 wraps
                        // to 0.
                        chatHead[deltaX]++;
                        if (chatHead[deltaX] == historySize) {
                            chatHead[deltaX] = 0;
                        }

                        if (deltaX == 0) {
                            lineColors[chatHead[deltaX]] = loopIndex;
                        }

                        chatHistory[deltaX][chatHead[deltaX]] = line.substring(4);

                        angle = chatHead[deltaX] - 1;
                        if (angle < 0) {
                            angle = historySize - 1;
                        }
                        // A reader sitting on the previous newest entry follows the new one. A
                        // reader scrolled further back stays in place.
                        if (chatChannel == deltaX && lineIndex == angle) {
                            lineIndex = chatHead[deltaX];
                        }

                        if (screenState == 2 && deltaX != chatChannel) {
                            channelUnread[deltaX] = true;
                        }

                        // Channel 1 shows the text as the player's speech bubble.
                        if (deltaX == 1) {
                            currentTitle = null;
                            cellData[4][activeCell][6] = line.substring(4);
                            bubbleTicks[activeCell] = 0;
                            bubbleOffset[activeCell] = 0;
                            // Lines containing "发|" do not vibrate.
                            if (line.indexOf("发|") == -1 && (vibrateMode == 0 || vibrateMode == 2)) {
                                vibrate(1);
                            }
                            playSound(messageSound);
                        } else {
                            stripLines[0] = stripLines[1];
                            stripColors[0] = stripColors[1];
                            // A '/' at position 4 means four more characters come before the name.
                            if (line.charAt(4) == '/') {
                                stripLines[1] = line.substring(8);
                            } else {
                                stripLines[1] = line.substring(4);
                            }
                            stripColors[1] = loopIndex;
                            statusTick = frameCount;

                            // A pending speaker set by "CG" shows the text after the first "：" in
                            // its own bubble, if it is a unit whose code starts with 'a'. The
                            // pending speaker is cleared either way.
                            if (pendingChat != -1) {
                                if (cellData[4][pendingChat][0].length() > 0 && cellData[4][pendingChat][0].charAt(0) == 'a'
                                        && (deltaX = line.indexOf("：")) >= 0) {
                                    cellData[4][pendingChat][6] = line.substring(deltaX + 1);
                                    bubbleTicks[pendingChat] = 0;
                                    bubbleOffset[pendingChat] = 0;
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
                toastUntil = frameCount + ticksPerSecond * 2;
            }

            // **属性
            else if (line.startsWith("PA")) {
                try {
                    // Position 2 picks the attribute and the number follows from position 3.
                    loopIndex = Integer.parseInt(line.substring(3));
                    switch (line.charAt(2)) {
                        case '0':
                            mana = loopIndex;
                            break;
                        case '1':
                            hp = loopIndex;
                            break;
                        case '2':
                            spirit = loopIndex;
                            break;
                        case '3':
                            stamina = loopIndex;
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
                                heroLevel = (int) Math.sqrt(exp / 100);
                                deltaX = heroLevel * heroLevel * 100;
                                angle = (heroLevel + 1) * (heroLevel + 1) * 100 - deltaX;
                                levelProgress = (exp - deltaX) * 100 / angle;
                                break;
                            }
                            // From 1,000,000 exp onward, the level and progress are fixed at 100.
                            heroLevel = 100;
                            levelProgress = 100;
                            break;
                        case '8':
                            water = loopIndex;
                            // water is capped at 100.
                            if (water > 100) {
                                water = 100;
                            }
                            break;
                        case '9':
                            qi = loopIndex;
                            break;
                        case 'A':
                            dantian = loopIndex;
                            // Zero is replaced by 1, so dantian is never zero.
                            if (dantian == 0) {
                                dantian = 1;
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
                        resetQuest();
                        if (colorIndex > 3) {
                            questText = line.substring(3);
                            currentTitle = questText;
                            playSound(getItemSound);
                        }
                        break;
                    case '1':
                        currentTitle = line.substring(3);
                        toastText = currentTitle;
                        toastUntil = frameCount + ticksPerSecond * 3;
                        break;
                    case '2':
                        if (colorIndex == 3) {
                            targetArea = "";
                        } else {
                            // The form is command_room_seat. Without both underscores the branch
                            // stops before touching focusIndex.
                            loopIndex = line.indexOf("_");
                            if (loopIndex == -1) {
                                break;
                            }
                            targetArea = line.substring(3, loopIndex);
                            String rest = line.substring(loopIndex + 1);
                            loopIndex = rest.indexOf("_");
                            if (loopIndex == -1) {
                                break;
                            }
                            try {
                                targetX = Integer.parseInt(rest.substring(0, loopIndex));
                                targetY = Integer.parseInt(rest.substring(loopIndex + 1));
                                rotateTowardTarget();
                            } catch (Exception e) {
                            }
                        }
                        // Focus -1 makes the cursor follow units by name, as in "AO" and "PQ3".
                        focusIndex = -1;
                        break;
                    case '3':
                        markedName = line.substring(3);
                        if (focusIndex == -1) {
                            loopIndex = 0;
                            // The first unit whose name equals the argument gets the cursor. Cells
                            // marked with "" by "AG" are skipped.
                            while (loopIndex < cellsPerPage) {
                                if (cellData[4][loopIndex][0] != null && cellData[4][loopIndex][0].length() > 0 && markedName.equals(cellData[4][loopIndex][1])) {
                                    markedCell = loopIndex;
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
                chatLine = line.substring(2);
                replyReady = true;
                activity.showInput();
            }

            else if (line.startsWith("IG")) {
                if (colorIndex > 2) {
                    centerPageOnly = true;
                } else {
                    centerPageOnly = false;
                }
                // The current screen is saved so that it can be restored after screen 4.
                savedScreen = screenState;
                screenState = 4;
            }
            else if (line.startsWith("NC")) {
                activity.firstLaunch = false;
            }
            else if (line.startsWith("RP")) {
                toastText = "请牢记你的账号和密码";
                toastUntil = frameCount + ticksPerSecond * 2;
                // 改写为一条聊天指令再处理一次
                line = "CT00您的账号 " + activity.accountId + "(" + activity.passwordText
                        + ")，请牢记，以便跨平台登录";
                continue;
            }
            else if (line.startsWith("LO")) {
                // The server text after "LO" becomes the error shown to the user.
                disconnect();
                connectionText = line.substring(2);
                activity.showLogin();
            }
            return;
        }
    }



    /**
     * Moves the active actor one step toward the board cell, which is numbered row * 7 + column on
     * a 7x7 board. Returns true only when the actor was moved. The page index heroPage selects
     * edge-stop rules on away pages, and any exception is logged with the last step reached and
     * then treated as no move.
     */
    private boolean walkTo(int cell, int dir)	{
    int step = 0;
    try {
      // Away from the home page: stop at the visible edge and shift by one page offset
      if(heroPage != seekIndex)	{
	    System.out.println("Keep walking in away cell " + heroPage + ", " + cell + ", " + dir);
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
        // On away pages a cell with any content blocks the walk, and interactWith is not called for
        // it.
        if(cellData[heroPage][cell][0] != null)
          return(false);

	    step = 2;
        currentCell = cell;
        homeCell = currentCell;
        // The actor row is looked up through cellSprite on the open page, so activeCell must hold a
        // valid actor index. Otherwise the array access throws and the catch returns false.
        sprites[cellSprite[centerPage][activeCell]][4] = columnX[cell % 7];
        sprites[cellSprite[centerPage][activeCell]][5] = rowY[cell / 7];
	    step = 3;
        // The position is shifted by one cell in the direction of the page the hero came from, so
        // the actor draws beside the board on that side.
        switch(heroPage)		{
          case 1 : sprites[cellSprite[centerPage][activeCell]][5] -= pageHeight;
                   break;

          case 3: sprites[cellSprite[centerPage][activeCell]][4] -= pageWidth;
                  break;

          case 5: sprites[cellSprite[centerPage][activeCell]][4] += pageWidth;
                  break;

          case 7: sprites[cellSprite[centerPage][activeCell]][5] += pageHeight;
                  break;
        }

	    step = 4;
        // The step timer is set to a fifth of ticksPerSecond, which is 1000 / timerInterval.
        sprites[cellSprite[centerPage][activeCell]][6] = ticksPerSecond / 5;
        sprites[cellSprite[centerPage][activeCell]][7] = dir;
        // A negative value in slot 10 is raised to 0 so that an idle actor starts its step. A
        // value that is already zero or positive is left as it stands.
        if(sprites[cellSprite[centerPage][activeCell]][10] < 0)
          sprites[cellSprite[centerPage][activeCell]][10] = 0;
        currentDir = dir;
        return(true);
      }
      else if(cellData[centerPage][cell][0] != null &&
                         cell != activeCell )			{
	    step = 7;
        // Only a non-empty entry whose cellSprite is negative counts as a target. Any other
        // occupied cell blocks the walk and sends no command.
        if(cellData[centerPage][cell][0].length() > 0 &&
                    cellSprite[centerPage][cell] < 0)	{
	      step = 8;
          // When avoidCollision is set the actor walks onto the occupied cell, nudged by a fixed pixel
          // offset per direction. Otherwise interactWith is sent for it and the walk fails.
          if(avoidCollision)                    {
            currentCell = cell;
            homeCell = currentCell;
            sprites[cellSprite[centerPage][activeCell]][4] = columnX[cell % 7];
            sprites[cellSprite[centerPage][activeCell]][5] = rowY[cell / 7];
		    step = 9;
            sprites[cellSprite[centerPage][activeCell]][6] = ticksPerSecond / 5;
            sprites[cellSprite[centerPage][activeCell]][7] = dir;
            if(sprites[cellSprite[centerPage][activeCell]][10] < 0)
              sprites[cellSprite[centerPage][activeCell]][10] = 0;
		    step = 10;
            currentDir = dir;
            switch(currentDir)		{
              case 1: sprites[cellSprite[centerPage][activeCell]][4] += 17;
                      break;

              case 3: sprites[cellSprite[centerPage][activeCell]][5] -= 13;
                      break;

              case 5: sprites[cellSprite[centerPage][activeCell]][5] += 13;
                      break;

              case 7: sprites[cellSprite[centerPage][activeCell]][4] -= 17;
                      break;
            }
            return(true);
          }
		  step = 11;
          interactWith(cell, 10);
        }
        return(false);
      }
      else                    {
		// This branch handles an empty cell on the home page. Unlike the other branches it leaves
		// slot 10 unchanged.
		step = 5;
        currentCell = cell;
        homeCell = currentCell;
        sprites[cellSprite[centerPage][activeCell]][4] = columnX[cell % 7];
        sprites[cellSprite[centerPage][activeCell]][5] = rowY[cell / 7];
		step = 6;
        sprites[cellSprite[centerPage][activeCell]][6] = ticksPerSecond / 5;
        sprites[cellSprite[centerPage][activeCell]][7] = dir;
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
   * Puts all nine pages and the chat history into their empty state.
   */
  private void initScene()		{
    for(int page = 0;page < 9;page++)
      resetPage(page);
    resetChannels();
  }

  /**
   * Clears every per-cell table for this page and marks the page idle. Only the open page also
   * clears emoteCodes and emoteTicks.
   */
  private void resetPage(int page)		{
    pageStatus[page] = idleStatus;
    // The loops use the fields angle and drawX2 as counters, so their earlier values are
    // overwritten.
    for(angle = 0;angle < cellLimit;angle++)
      pagePics[page][angle] = null;

    for(angle = 0;angle < 8;angle++)
      pageEdges[page][angle] = null;

    for(angle = 0;angle < 4;angle++)
	  cellExtra[page][angle] = null;

    altNamesA[page][0] = null;
    altNamesA[page][1] = null;

    altNamesB[page][0] = null;
    altNamesB[page][1] = null;

    for(angle = 0;angle < cellsPerPage;angle++)
    {
      for(drawX2 = 0;drawX2 < entriesPerCell;drawX2++)
        cellData[page][angle][drawX2] = null;
      cellSprite[page][angle] = -1;
      // effectKinds and effectTicks are shared by all pages, so resetting any page zeroes them.
      effectKinds[angle] = 0;
      effectTicks[angle] = 0;
    }

    if(page == centerPage)
    {
      for(angle = 0;angle < cellsPerPage;angle++)  {
        emoteCodes[angle] = "";
        emoteTicks[angle] = 0;
      }
    }
  }

    /**
     * Queues a "d <cell>" command when the screen is in one of three states and the cell is not
     * the active one. In battle with autoPlay on, only cells with cellSprite at or below -10
     * qualify. errStep shows in the log how far the method got.
     */
    private void interactWith(int cell, int errStep)		{
        try {
            if ((screenState == idleStatus || screenState == nextStatus || screenState == reserveIndex) && cell != activeCell &&
                    (battleMode <= 0 || autoPlay == false || cellSprite[centerPage][cell] <= -10)) {
                errStep += 1;
                anchorX = centerX + (cell % 7 - currentCell % 7) * cellWidth;
                anchorY = centerY + (cell / 7 - currentCell / 7) * cellHeight;
                // Entry 0 must be non-empty. An empty or null string throws, and the exception is
                // logged instead of a command being queued.
                if (cellData[centerPage][cell][0].charAt(0) == 'a')
                {
                    cellKind = cellData[centerPage][cell][0].charAt(1);
                    if (cellKind >= 'a' && cellKind <= 'k') {
                        // The trailing " 8" is added only when the cell is the open menu and
                        // focusIndex is -1.
                        if (focusIndex == -1 && markedCell == cell)
                            queueCommand(new StringBuilder().append("d ").append(cell).append(" 8\n").toString());
                        else
                            queueCommand(new StringBuilder().append("d ").append(cell).append("\n").toString());
                        errStep++;
                        // Face the target cell from the current one
                        if (pageStatus[centerPage] != 1) {
                            if (cell % 7 > currentCell % 7)
                                cellFacing[centerPage][cell] = 3;
                            else if (cell % 7 < currentCell % 7)
                                cellFacing[centerPage][cell] = 5;
                            else if (cell / 7 > currentCell / 7)
                                cellFacing[centerPage][cell] = 1;
                            else
                                cellFacing[centerPage][cell] = 7;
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
        textSize = baseTextSize + activity.fontSizeBonus;
        paint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        descentOffset = (int)fontMetrics.bottom;
	    lineSpacing = (int)(fontMetrics.bottom - fontMetrics.top);
	    // The bubble width is the measured width of a fixed six-character string at the current
	    // text size.
	    bubbleWidth = (int)(paint.measureText("\u4e7e\u5764\u7070\u673a\u4e7e\u5764"));
        // Three text lines are reserved below the board.
        boardBottom = viewHeight - lineSpacing * 3;
      }

/**
 * Keys already listed in downloadQueue, which holds failed loads, or in requestedKeys are never retried.
 */
private void cacheBitmap(String cacheKey)     {
        if(downloadQueue.indexOf(cacheKey) != -1)
            return;

        if(requestedKeys.indexOf(cacheKey) != -1)
            return;

        // Evict the oldest cached sprite when memory is low
        if(runtime.freeMemory() < 8 * 1024 && cacheKeys.length() > 0)	{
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
              downloadQueue = new StringBuilder().append(downloadQueue).append(cacheKey).append(",").toString();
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
	  spareColumns = centerX / cellWidth - 7;
	  spareRows = centerY / cellHeight - 7;

      if(viewWidth < viewHeight)	{
        if(activity.smallButtons == 1)	{
          // The "/ 2 * 2" rounds each size down to an even value, for example 725 / 10 = 72.
          buttonSize = viewWidth / 10 / 2 * 2;
          smallButtonSize = viewWidth / 12 / 2 * 2;
          cellPitch = viewWidth / 14 / 2 * 2;
        }
        else	{
          buttonSize = viewWidth / 5 / 2 * 2;
          smallButtonSize = viewWidth / 6 / 2 * 2;
          cellPitch = viewWidth / 7 / 2 * 2;
        }

        maxSize = viewWidth;
      }
      else	{
        if(activity.smallButtons == 1)	{
          buttonSize = viewHeight / 10 / 2 * 2;
          smallButtonSize = viewHeight / 12 / 2 * 2;
          cellPitch = viewHeight / 14 / 2 * 2;
        }
        else	{
          buttonSize = viewHeight / 5 / 2 * 2;
          smallButtonSize = viewHeight / 6 / 2 * 2;
          cellPitch = viewHeight / 7 / 2 * 2;
        }
        maxSize = viewHeight;
      }

      iconInset = buttonSize / 2 - buttonIconSize / 2;
      tabWidth = viewWidth / 7 / 2 * 2;
      borderSize = buttonSize / 10;
      // Both bitmaps are recreated at full view size on every call.
      boardBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
      canvas = new Canvas(boardBitmap);
      canvas.drawRGB(255, 255, 255);

      screenBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
      screenCanvas = new Canvas(screenBitmap);
      screenCanvas.drawBitmap(boardBitmap, 0, 0, null);
  }

  /**
   * This sends nothing while a command is pending. Channel 1 replies to the history line historyIndex,
   * and channels above 1 send "c <channel>".
   */
  private void openChatInput(int historyIndex)		{
    if(busyTicks <= 0) {
      if(chatChannel == 1)  {
        if(chatHistory[chatChannel][historyIndex].length() > 0)  {
          replyPrefix = new StringBuilder().append("b ").append(historyIndex).append("\n").toString();
          chatLine = new StringBuilder().append("\u56de\u590d => ").append(chatHistory[chatChannel][historyIndex]).toString();
          replyReady = true;
          activity.showInput();
        }
      }
      else  if(chatChannel > 0)
      {
        replyPrefix = new StringBuilder().append("c ").append(chatChannel).append("\n").toString();
        chatLine = channelNames[chatChannel];
        replyReady = true;
        activity.showInput();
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


  // Renders the board, the active panel and the overlays into the back buffer, then copies it to the screen.
  private void drawFrame() {
    // debugStep is updated through the frame so that its last value shows how far drawing got.
    // Some loops increment it once per slot.
    debugStep = 0;
    // The board origin is chosen so the player's sprite in the centre cell (index 4) lands on the
    // screen centre, shifted by that sprite's offsets (entries 2 and 3). activeCell must already be
    // a valid slot here, because its starting value of -1 would throw.
    gridOriginX = centerX - pageWidth - sprites[cellSprite[4][activeCell]][2];
    originY = centerY - pageHeight - sprites[cellSprite[4][activeCell]][3];
    debugStep = 1;
    canvas.drawRGB(0, 0, 0);
    nextSprite = 0;
    nextBattleUnit = 0;
    paint.setTextSize(textSize);
    paint.setTextAlign(Paint.Align.CENTER);
    cursorY = originY;
    loopIndex = 0;
    // Rows are painted top to bottom, and each row goes ground and base, then 7 layers, then top.
    // A lower row therefore covers sprites that stick down from the row above. Row 0 needs no
    // overlay check.
    while (loopIndex < 3) {
      cellX = gridOriginX + loopIndex % 3 * pageWidth;
      drawPageGround();
      drawBackWalls();
      loopIndex++;
    }
    deltaX = 0;
    // Each of the 7 layer passes covers all three cells of the row before the next layer starts.
    // Layer k of a neighbouring cell can then sit over layer k-1 of this cell.
    while (deltaX < 7) {
      loopIndex = 0;
      while (loopIndex < 3) {
        cellX = gridOriginX + loopIndex % 3 * pageWidth;
        drawCellRow();
        loopIndex++;
      }
      deltaX++;
    }
    loopIndex = 0;
    while (loopIndex < 3) {
      cellX = gridOriginX + loopIndex % 3 * pageWidth;
      drawFrontWall();
      loopIndex++;
    }
    pageRow = 1;
    while (pageRow < 3) {
      cursorY = originY + pageRow * pageHeight;
      loopIndex = pageRow * 3;
      while (loopIndex < (pageRow + 1) * 3) {
        // Bottom-row cells with a non-zero overlay are left out of this pass. They are drawn by
        // themselves after rows 1 and 2 are finished, so they end up on top of everything above
        // them.
        if (pageRow != 2 || pageDrop[loopIndex] == 0) {
          cellX = gridOriginX + loopIndex % 3 * pageWidth;
          drawPageGround();
        }
        loopIndex++;
      }
      pageRow++;
    }
    pageRow = 1;
    while (pageRow < 3) {
      cursorY = originY + pageRow * pageHeight;
      loopIndex = pageRow * 3;
      while (loopIndex < (pageRow + 1) * 3) {
        if (pageRow != 2 || pageDrop[loopIndex] == 0) {
          cellX = gridOriginX + loopIndex % 3 * pageWidth;
          drawBackWalls();
        }
        loopIndex++;
      }
      deltaX = 0;
      while (deltaX < 7) {
        loopIndex = pageRow * 3;
        while (loopIndex < (pageRow + 1) * 3) {
          if (pageRow != 2 || pageDrop[loopIndex] == 0) {
            cellX = gridOriginX + loopIndex % 3 * pageWidth;
            drawCellRow();
          }
          loopIndex++;
        }
        deltaX++;
      }
      loopIndex = pageRow * 3;
      while (loopIndex < (pageRow + 1) * 3) {
        if (pageRow != 2 || pageDrop[loopIndex] == 0) {
          cellX = gridOriginX + loopIndex % 3 * pageWidth;
          drawFrontWall();
        }
        loopIndex++;
      }
      pageRow++;
    }
    // This is the deferred pass for overlaid bottom-row cells. It keeps the ground, base, 7 layers
    // and top order that every other row uses.
    cursorY = originY + pageHeight * 2;
    loopIndex = 6;
    while (loopIndex < 9) {
      if (pageDrop[loopIndex] != 0) {
        cellX = gridOriginX + loopIndex % 3 * pageWidth;
        drawPageGround();
        drawBackWalls();
      }
      loopIndex++;
    }
    deltaX = 0;
    while (deltaX < 7) {
      loopIndex = 6;
      while (loopIndex < 9) {
        if (pageDrop[loopIndex] != 0) {
          cellX = gridOriginX + loopIndex % 3 * pageWidth;
          drawCellRow();
        }
        loopIndex++;
      }
      deltaX++;
    }
    loopIndex = 6;
    while (loopIndex < 9) {
      if (pageDrop[loopIndex] != 0) {
        cellX = gridOriginX + loopIndex % 3 * pageWidth;
        drawFrontWall();
      }
      loopIndex++;
    }
    // A pageStatus[4] of -1 darkens the whole board with a translucent tint before any panel is
    // drawn. The case 5 panel uses the same value to choose which corner button appears.
    if (pageStatus[4] == -1) {
      canvas.drawARGB(170, 0, 0, 96);
    }
    debugStep = 17;
    switch (screenState) {
      case 1:
        if (animStep > 0) {
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(colors[19]);
          loopIndex = 6 - animStep;
          // The panel opens by growing a rounded rect from (anchorX, anchorY) out to the
          // full screen over 6 steps. With animStep 6 the rect has zero size. With animStep 3 it
          // covers half the distance to each screen edge. While the animation runs, nothing else
          // of the panel is drawn.
          rect = new RectF(anchorX - anchorX * loopIndex / 6, anchorY - anchorY * loopIndex / 6,
              anchorX + (viewWidth - anchorX) * loopIndex / 6, anchorY + (viewHeight - anchorY) * loopIndex / 6);
          canvas.drawRoundRect(rect, 20.0F, 20.0F, paint);
          break;
        }
        // In portrait the panel uses the full width. In landscape it uses the left half (cellX
        // is the panel width), and cursorX marks where the right half starts for the buttons.
        if (viewHeight > viewWidth) {
          cellX = viewWidth;
          cursorX = 0;
        } else {
          cellX = viewWidth / 2;
          cursorX = cellX;
        }
        canvas.drawARGB(150, 255, 255, 255);
        debugStep = 171;
        cursorY = lineHeight;
        canvas.drawBitmap(panelBitmaps[1], cellX - panelBitmaps[1].getWidth(), 0.0F, null);
        canvas.drawBitmap(panelBitmaps[0], 0.0F, 0.0F, null);
        debugStep = 172;
        this.text = titleText;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(fontSizeUI);
        paint.setColor(colors[11]);
        canvas.drawText(this.text, cellX / 2, lineHeight - fontDescent, paint);
        debugStep = 173;
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(textSize);
        switch (menuMode) {
          case 1:
            debugStep = 174;
            if (menuIcons[0] != null && loadImage(menuIcons[0])) {
              canvas.drawBitmap(spriteBitmap, cellX / 2 - spriteBitmap.getWidth() / 2, cursorY, null);
              cursorY += spriteBitmap.getHeight();
            }
            break;
          case 2:
            iterK = 0;
            // Case 2 draws two rows of 5 slots: icons 0 to 4 on top and 5 to 9 below. The row
            // starts 2.5 slot widths left of the panel centre so that it is centred. With
            // slotWidth 30 it starts 75 px left of the centre.
            gridOriginX = cellX / 2 - slotWidth * 2 - slotWidth / 2;
            while (iterK < 5) {
              if (menuIcons[iterK] != null && loadImage(menuIcons[iterK])) {
                canvas.drawBitmap(spriteBitmap, gridOriginX, cursorY, null);
              }
              if (menuIcons[iterK + 5] != null && loadImage(menuIcons[iterK + 5])) {
                canvas.drawBitmap(spriteBitmap, gridOriginX, cursorY + slotHeight, null);
              }
              gridOriginX += slotWidth;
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
              drawX = cellX / 2 + slotPositions[iterK][0] * buttonSize - buttonSize / 2;
              drawY = centerY + slotPositions[iterK][1] * buttonSize - buttonSize;
              rect = new RectF(drawX, drawY, drawX + buttonSize, drawY + buttonSize);
              paint.setStyle(Paint.Style.FILL);
              if (iterK != actionStep && iterK != clickedId) {
                paint.setColor(colors[16]);
              } else {
                paint.setColor(colors[17]);
              }
              canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
              if (menuIcons[iterK] != null && loadImage(menuIcons[iterK])) {
                // In panel kind 9, a slot whose timer is 20 or less flashes a double ring on 2 of
                // every 3 blink ticks. The ring uses a second colour once the timer reaches 10 or
                // less.
                if (menuMode == 9 && buffTimes[iterK] <= 20 && animFrame % 3 > 0) {
                  paint.setStyle(Paint.Style.STROKE);
                  if (buffTimes[iterK] <= 10) {
                    paint.setColor(colors[1]);
                  } else {
                    paint.setColor(colors[15]);
                  }
                  canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
                  rect = new RectF(drawX + 2, drawY + 2, drawX + buttonSize - 2, drawY + buttonSize - 2);
                  canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
                }
                canvas.drawBitmap(spriteBitmap, drawX + buttonSize / 2 - spriteBitmap.getWidth() / 2,
                    drawY + buttonSize / 2 - spriteBitmap.getHeight() / 2, null);
              } else {
                // An empty slot falls back to its fixed placeholder bitmap, offset by iconInset.
                canvas.drawBitmap(slotBitmaps[iterK], drawX + iconInset, drawY + iconInset, null);
              }
              debugStep++;
              iterK++;
            }
            // In landscape the description text starts below the slot cluster, not under the
            // title.
            if (viewWidth > viewHeight) {
              cursorY = centerY + buttonSize;
            }
            break;
          default:
            break;
        }
        debugStep = 1740;
        if (actionType == 10) {
          // Minutes since midnight are taken from epoch milliseconds shifted by timeOffset, and
          // not from the device time zone. For example, 605 minutes gives "10:", and because 5 is
          // under 10 a "0" is added, giving "10:05". 800 minutes gives "13:20".
          loopIndex = (int) ((System.currentTimeMillis() + timeOffset) / 60000L % 1440L);
          this.text = new StringBuilder(String.valueOf(loopIndex / 60)).append(":").toString();
          loopIndex %= 60;
          if (loopIndex < 10) {
            this.text = new StringBuilder(this.text).append("0").toString();
          }
          this.text = new StringBuilder(String.valueOf(panelText)).append("\u3002\u5f53\u524d\u65f6\u95f4 ")
              .append(this.text).append(loopIndex).toString();
        } else {
          this.text = panelText;
        }
        if (this.text != null && this.text.length() > 0) {
          paint.setColor(colors[0]);
          cursorY = cursorY + lineSpacing - descentOffset;
          loopIndex = 0;
          // At most 8 text rows are drawn in total. Text is split on "; ", but only when something
          // follows the separator; otherwise the rest is taken as one final segment.
          while (loopIndex < 8) {
            deltaX = this.text.indexOf("; ");
            if (deltaX >= 0 && deltaX + 2 < this.text.length()) {
              segment = this.text.substring(0, deltaX);
              this.text = this.text.substring(deltaX + 2);
            } else {
              segment = this.text;
              this.text = null;
            }
            iterK = segment.indexOf(", ");
            // A segment holding ", " with content after it is drawn as two columns on one row: the
            // left part at the margin and the right part at half the panel width. Any other
            // segment is wrapped to the panel width minus both margins.
            if (iterK < 0 || iterK + 2 >= segment.length()) {
              while (loopIndex < 8) {
                iterK = paint.breakText(segment, true, cellX - margin * 2, null);
                lineText = segment.substring(0, iterK);
                canvas.drawText(lineText, margin, cursorY, paint);
                cursorY += lineSpacing;
                loopIndex++;
                // Wrapping stops once breakText has used the whole remaining segment. The 8-row
                // cap counts wrapped rows as well.
                if (iterK >= segment.length()) {
                  break;
                }
                segment = segment.substring(iterK);
              }
            } else {
              canvas.drawText(segment.substring(0, iterK), margin, cursorY, paint);
              canvas.drawText(segment.substring(iterK + 2), cellX / 2, cursorY, paint);
              cursorY += lineSpacing;
              loopIndex++;
            }
            if (this.text == null) {
              break;
            }
          }
        }
        debugStep = 1750;
        paint.setStyle(Paint.Style.FILL);
        if (compactLayout) {
          panelY = viewHeight - smallButtonSize * 6;
        } else {
          panelY = viewHeight - smallButtonSize * 4;
        }
        if (linkUrl != null) {
          rect = new RectF(cursorX, panelY - smallButtonSize, cursorX + smallButtonSize, panelY);
          if (clickedId == 170) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          paint.setTextAlign(Paint.Align.LEFT);
          paint.setColor(colors[0]);
          canvas.drawText("\u8bbf\u95ee\u7f51\u5740 " + linkUrl, cursorX + smallButtonSize / 4,
              panelY - smallButtonSize / 2 + lineSpacing / 2 - descentOffset, paint);
        }
        // The button area is split into sixths, and the columns are centred at the 1st, 3rd and
        // 5th sixths. For example, 600 px of width gives a step of 100 and centres at 100, 300 and
        // 500.
        cellX = (viewWidth - cursorX) / 6;
        loopIndex = 0;
        while (loopIndex < 12) {
          this.text = menuLabels[loopIndex];
          // The compact layout shows only options 0 to 4, as one left-aligned column with a row
          // each, and options 9 to 11 as the usual three-across row.
          if (this.text != null && this.text.length() > 0 && (!compactLayout || loopIndex <= 4 || loopIndex >= 9)) {
            if (compactLayout && loopIndex < 9) {
              gridOriginX = cursorX + cellX;
              paint.setTextAlign(Paint.Align.LEFT);
            } else {
              gridOriginX = cursorX + (loopIndex % 3 * 2 + 1) * cellX;
              paint.setTextAlign(Paint.Align.CENTER);
            }
            rect = new RectF(gridOriginX - smallButtonSize / 2, panelY, gridOriginX + smallButtonSize / 2, panelY + smallButtonSize);
            if (loopIndex != actionStep && loopIndex != clickedId) {
              paint.setColor(colors[16]);
            } else {
              paint.setColor(colors[17]);
            }
            canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
            if (itemIcons[loopIndex] != null && loadImage(itemIcons[loopIndex])) {
              paint.setTextAlign(Paint.Align.LEFT);
              canvas.drawBitmap(spriteBitmap, gridOriginX - spriteBitmap.getWidth(),
                  panelY + smallButtonSize / 2 - spriteBitmap.getHeight(), null);
              // The count is outlined by drawing it four times, shifted 1 px each way in
              // colours[0], and then once in colours[11] on top. The same outline trick is used
              // for the other labels in this method.
              if (itemCounts[loopIndex] > 0) {
                segment = "" + itemCounts[loopIndex];
                iterK = panelY + lineSpacing;
                paint.setColor(colors[0]);
                canvas.drawText(segment, gridOriginX + 1, iterK, paint);
                canvas.drawText(segment, gridOriginX - 1, iterK, paint);
                canvas.drawText(segment, gridOriginX, iterK + 1, paint);
                canvas.drawText(segment, gridOriginX, iterK - 1, paint);
                paint.setColor(colors[11]);
                canvas.drawText(segment, gridOriginX, iterK, paint);
              }
              paint.setTextAlign(Paint.Align.CENTER);
              paint.setColor(colors[0]);
              // With an icon the label sits in the lower half of the button. Without one it is
              // centred vertically.
              canvas.drawText(this.text, gridOriginX, panelY + smallButtonSize / 2 + lineSpacing - descentOffset, paint);
            } else {
              paint.setColor(colors[0]);
              canvas.drawText(this.text, gridOriginX, panelY + smallButtonSize / 2 + lineSpacing / 2 - descentOffset, paint);
            }
          }
          // The row advances after every option in 0 to 4 in the compact layout. Otherwise it
          // advances after each group of three (indices 2, 5 and 8), whether or not the option was
          // drawn, so the grid positions stay fixed.
          if (compactLayout ? loopIndex < 5 : loopIndex == 2 || loopIndex == 5 || loopIndex == 8) {
            panelY += smallButtonSize;
          }
          debugStep++;
          loopIndex++;
        }
        break;
      case 2:
        debugStep = 176;
        if (pauseTicks > 0) {
          // While sliding, the chat panel's top edge is scrollStep times the remaining frames.
          // Otherwise it rests at dragOffsetY.
          panelTop = scrollStep * pauseTicks;
        } else {
          panelTop = dragOffsetY;
        }
        paint.setStyle(Paint.Style.FILL);
        if (dragOffsetY > 0) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[19]);
        }
        rect = new RectF(0.0F, panelTop, viewWidth, viewHeight);
        canvas.drawRoundRect(rect, 6.0F, 6.0F, paint);
        paint.setTextSize(textSize);
        loopIndex = 0;
        while (loopIndex < channelCount) {
          if (loopIndex != chatChannel) {
            if (loopIndex == clickedId) {
              paint.setColor(colors[17]);
            } else if (channelUnread[loopIndex] && animFrame % 3 == 0) {
              paint.setColor(colors[18]);
            } else {
              paint.setColor(colors[16]);
            }
            canvas.drawRect(tabWidth * loopIndex, panelTop, tabWidth * (loopIndex + 1) - 1, barHeight + panelTop, paint);
          }
          canvas.drawBitmap(tabIcons[loopIndex], tabWidth * loopIndex + tabWidth / 2 - tabIcons[loopIndex].getWidth() / 2,
              panelTop, null);
          loopIndex++;
        }
        debugStep = 177;
        // A press held for 200 ms or more, with no line picked yet, sets selectedLine to -2. The
        // chat loop below then picks the line under downY in this same frame.
        if (pressStartMs > 0L && selectedLine == -1 && System.currentTimeMillis() - pressStartMs >= 200L) {
          selectedLine = -2;
        }
        // The chat ring buffer is walked backwards from lineIndex, newest entry first. Reaching
        // index tail+2 (wrapped to historySize) jumps the walk to the tail, so tail+1 and tail+2
        // are never shown. For example, with historySize 32 and a tail of 31, the jump point is 1.
        loopIndex = lineIndex;
        deltaX = chatHead[chatChannel] + 2;
        if (deltaX >= historySize) {
          deltaX -= historySize;
        }
        cursorY = viewHeight - 2;
        paint.setTextAlign(Paint.Align.LEFT);
        debugStep = 1771;
        do {
          this.text = chatHistory[chatChannel][loopIndex];
          if (this.text.length() > 0) {
            // Lines that start with '/' are drawn as one line of text from index 4, followed by an
            // icon. Other lines get a ">" prefix and are word-wrapped to at most maxWrapLines
            // rows.
            if (this.text.charAt(0) != '/') {
              this.text = ">" + this.text;
              iterK = 0;
              while (iterK < maxWrapLines) {
                drawX = paint.breakText(this.text, true, viewWidth, null);
                wrapLines[iterK] = this.text.substring(0, drawX);
                iterK++;
                if (drawX >= this.text.length()) {
                  break;
                }
                this.text = this.text.substring(drawX);
              }
              // The chat is laid out from the bottom up. cursorY moves up by the whole wrapped
              // block, and the block is then drawn downward from there. Rows above barHeight are
              // skipped but still advance panelY.
              cursorY -= iterK * lineSpacing;
              panelY = cursorY;
              drawX = 0;
              while (drawX < iterK) {
                if (panelY >= barHeight) {
                  if (loopIndex == lineIndex || loopIndex == selectedLine) {
                    paint.setColor(colors[11]);
                    canvas.drawRect(0.0F, panelY, viewWidth, panelY + lineSpacing, paint);
                  }
                  if (chatChannel == 0) {
                    // Tab 0 colours each line by its own lineColors index. Every other tab uses
                    // one colour, indexed by the tab number.
                    paint.setColor(colors[lineColors[loopIndex]]);
                  } else {
                    paint.setColor(colors[chatChannel]);
                  }
                  canvas.drawText(wrapLines[drawX], 0.0F, panelY + lineSpacing - descentOffset, paint);
                }
                panelY += lineSpacing;
                drawX++;
              }
            } else {
              panelY = cursorY - lineSpacing;
              if (loopIndex == lineIndex || loopIndex == selectedLine) {
                paint.setColor(colors[11]);
                canvas.drawRect(0.0F, panelY, viewWidth, panelY + lineSpacing, paint);
              }
              if (chatChannel == 0) {
                paint.setColor(colors[lineColors[loopIndex]]);
              } else {
                paint.setColor(colors[chatChannel]);
              }
              canvas.drawText(">" + this.text.substring(4), 0.0F, panelY + lineSpacing - descentOffset, paint);
              // The icon starts after the measured text width plus one lineSpacing of gap.
              drawX = (int) (paint.measureText(this.text.substring(4)) + lineSpacing);
              // Animated emote: the fourth character advances with the tick counter.
              this.text = new StringBuilder(this.text.substring(1, 3))
                  .append((char) (this.text.charAt(3) + frameCount * 4 / ticksPerSecond % 4)).toString();
              // A tall emote icon pushes the next line up by the icon height instead of
              // lineSpacing, so lines never overlap it.
              panelY = cursorY;
              if (loadImage(this.text)) {
                drawY = spriteBitmap.getHeight();
                canvas.drawBitmap(spriteBitmap, drawX, cursorY - drawY, null);
                if (drawY > lineSpacing) {
                  cursorY -= drawY;
                } else {
                  cursorY -= lineSpacing;
                }
              } else {
                cursorY -= lineSpacing;
              }
            }
            // A divider line is drawn just above the entry at this tab's tail index.
            if (loopIndex == chatHead[chatChannel]) {
              paint.setColor(colors[1]);
              canvas.drawLine(0.0F, panelY - 1, viewWidth, panelY - 1, paint);
            }
            // The first line whose top lies above the touch point becomes the selection. It plays
            // sound 1 unless vibrateMode is 3, and it always vibrates.
            if (selectedLine == -2 && cursorY < downY) {
              if (vibrateMode != 3) {
                playSound(1);
              }
              vibrate(vibrateMillis);
              selectedLine = loopIndex;
            }
          }
          loopIndex--;
          if (loopIndex < 0) {
            loopIndex = historySize - 1;
          }
          if (loopIndex == deltaX) {
            loopIndex = chatHead[chatChannel];
          }
        } while (cursorY > barHeight + panelTop && loopIndex != lineIndex);
        debugStep = 1772;
        // If no line matched the touch, -3 marks the pick as done, so the 200 ms test above does
        // not fire again.
        if (selectedLine == -2) {
          selectedLine = -3;
        }
        break;
      case 3:
        canvas.drawARGB(150, 255, 255, 255);
        rect = new RectF(viewWidth - buttonSize, viewHeight - buttonSize, viewWidth, viewHeight);
        if (clickedId == 120) {
          paint.setColor(colors[17]);
          paint.setStyle(Paint.Style.FILL);
        } else {
          paint.setColor(colors[1]);
          paint.setStyle(Paint.Style.STROKE);
        }
        canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        paint.setTextSize(fontSizeUI);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(-16776961);
        canvas.drawText("\u5173\u95ed", viewWidth - buttonSize / 2,
            viewHeight - buttonSize / 2 + lineHeight / 2 - fontDescent, paint);
        if (mapIcon.length() > 0) {
          if (loadImage(mapIcon)) {
            // The map is drawn so that tile (mapX, mapY) sits at the centre plus the pan offset,
            // and each tile is mapScale pixels. With mapScale 3 and mapX 140, the icon shifts (150
            // - 140) * 3 = 30 px right.
            canvas.drawBitmap(spriteBitmap, (150 - mapX) * mapScale + centerX + offsetX - spriteBitmap.getWidth() / 2,
                (150 - mapY) * mapScale + centerY + offsetY - spriteBitmap.getHeight() / 2, null);
            // The player marker is hidden on 1 of every 3 blink ticks, which makes it flash.
            if (animFrame % 3 != 0) {
              canvas.drawBitmap(playerMarker, centerX + offsetX - playerMarker.getWidth() / 2,
                  centerY + offsetY - playerMarker.getHeight() / 2, null);
            }
            if (focusIndex != -2) {
              canvas.drawBitmap(targetMarker,
                  (targetX - mapX) * mapScale + centerX + offsetX - targetMarker.getWidth() / 2,
                  (targetY - mapY) * mapScale + centerY + offsetY - frameCount * 2 / ticksPerSecond % 2 * 2
                      - targetMarker.getHeight(), null);
            }
          } else {
            canvas.drawText("\u5730\u56fe\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7a0d\u5019", centerX, centerY + lineHeight, paint);
          }
        } else {
          canvas.drawText("\u6ca1\u6709\u5730\u56fe", centerX, centerY + lineHeight, paint);
        }
        canvas.drawBitmap(mapFrame, viewWidth - mapFrame.getWidth(), 0.0F, null);
        canvas.drawText(new StringBuilder(String.valueOf(mapName)).append(" ").append(mapX).append(",").append(mapY).toString(),
            centerX, lineHeight, paint);
        // The four direction buttons are drawn only while battleMode is 0 or less.
        if (battleMode <= 0) {
          paint.setStyle(Paint.Style.FILL);
          rect = new RectF(0.0F, viewHeight - buttonSize * 2, buttonSize * 2, viewHeight);
          paint.setColor(colors[16]);
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          if (clickedId == 121) {
            rect = new RectF(buttonSize / 2, viewHeight - buttonSize * 2, buttonSize + buttonSize / 2, viewHeight - buttonSize);
            paint.setColor(colors[17]);
            canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          }
          canvas.drawBitmap(buttonIcons[5], buttonSize / 2 + iconInset, viewHeight - buttonSize * 2 + iconInset, null);
          if (clickedId == 122) {
            rect = new RectF(0.0F, viewHeight - buttonSize - buttonSize / 2, buttonSize, viewHeight - buttonSize / 2);
            paint.setColor(colors[17]);
            canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          }
          canvas.drawBitmap(buttonIcons[6], iconInset, viewHeight - buttonSize - buttonSize / 2 + iconInset, null);
          if (clickedId == 124) {
            rect = new RectF(buttonSize, viewHeight - buttonSize - buttonSize / 2, buttonSize * 2, viewHeight - buttonSize / 2);
            paint.setColor(colors[17]);
            canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          }
          canvas.drawBitmap(buttonIcons[7], buttonSize + iconInset,
              viewHeight - buttonSize - buttonSize / 2 + iconInset, null);
          if (clickedId == 123) {
            rect = new RectF(buttonSize / 2, viewHeight - buttonSize, buttonSize + buttonSize / 2, viewHeight);
            paint.setColor(colors[17]);
            canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          }
          canvas.drawBitmap(buttonIcons[8], buttonSize / 2 + iconInset, viewHeight - buttonSize + iconInset, null);
        }
        break;
      case 4:
        if (centerPageOnly) {
          canvas.drawBitmap(highlightBitmap, gridOriginX + pageWidth, originY + pageHeight, null);
        }
        break;
      case 5:
        rect = new RectF(centerX - buttonSize / 2, centerY - buttonSize * 3 + buttonSize / 2, centerX + buttonSize / 2,
            centerY - buttonSize * 2 + buttonSize / 2);
        if (clickedId == 150) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        canvas.drawBitmap(directionIcons[0], centerX - buttonIconSize / 2, centerY - buttonSize * 2 - buttonIconSize / 2, null);
        rect = new RectF(centerX - buttonSize / 2, centerY - buttonSize * 2 + buttonSize / 2, centerX + buttonSize / 2,
            centerY - buttonSize + buttonSize / 2);
        if (clickedId == 151) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        canvas.drawBitmap(directionIcons[1], centerX - buttonIconSize / 2, centerY - buttonSize - buttonIconSize / 2, null);
        rect = new RectF(centerX - buttonSize / 2, centerY - buttonSize / 2, centerX + buttonSize / 2, centerY + buttonSize / 2);
        if (clickedId == 159) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        canvas.drawBitmap(directionIcons[6], centerX - buttonIconSize / 2, centerY - buttonIconSize / 2, null);
        rect = new RectF(centerX - buttonSize * 2 - buttonSize / 2, centerY - buttonSize / 2,
            centerX - buttonSize - buttonSize / 2, centerY + buttonSize / 2);
        if (clickedId == 152) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        canvas.drawBitmap(directionIcons[0], centerX - buttonSize * 2 - buttonIconSize / 2, centerY - buttonIconSize / 2, null);
        rect = new RectF(centerX - buttonSize - buttonSize / 2, centerY - buttonSize / 2, centerX - buttonSize / 2,
            centerY + buttonSize / 2);
        if (clickedId == 153) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        canvas.drawBitmap(directionIcons[1], centerX - buttonSize - buttonIconSize / 2, centerY - buttonIconSize / 2, null);
        rect = new RectF(centerX + buttonSize / 2, centerY - buttonSize / 2, centerX + buttonSize + buttonSize / 2,
            centerY + buttonSize / 2);
        if (clickedId == 155) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        canvas.drawBitmap(directionIcons[1], centerX + buttonSize - buttonIconSize / 2, centerY - buttonIconSize / 2, null);
        rect = new RectF(centerX + buttonSize + buttonSize / 2, centerY - buttonSize / 2,
            centerX + buttonSize * 2 + buttonSize / 2, centerY + buttonSize / 2);
        if (clickedId == 154) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        canvas.drawBitmap(directionIcons[0], centerX + buttonSize * 2 - buttonIconSize / 2, centerY - buttonIconSize / 2, null);
        rect = new RectF(centerX - buttonSize / 2, centerY + buttonSize / 2, centerX + buttonSize / 2,
            centerY + buttonSize + buttonSize / 2);
        if (clickedId == 157) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        canvas.drawBitmap(directionIcons[1], centerX - buttonIconSize / 2, centerY + buttonSize - buttonIconSize / 2, null);
        rect = new RectF(centerX - buttonSize / 2, centerY + buttonSize + buttonSize / 2, centerX + buttonSize / 2,
            centerY + buttonSize * 2 + buttonSize / 2);
        if (clickedId == 156) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        canvas.drawBitmap(directionIcons[0], centerX - buttonIconSize / 2, centerY + buttonSize * 2 - buttonIconSize / 2, null);
        rect = new RectF(centerX - buttonSize * 2 - buttonSize / 2, centerY + buttonSize + buttonSize / 2,
            centerX - buttonSize - buttonSize / 2, centerY + buttonSize * 2 + buttonSize / 2);
        if (clickedId == 158) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        canvas.drawBitmap(directionIcons[4], centerX - buttonSize * 2 - buttonIconSize / 2,
            centerY + buttonSize * 2 - buttonIconSize / 2, null);
        // Only one corner action is drawn. A pageStatus[4] of -1 wins over 1, and 1 wins over
        // cellLocked. The last two share one position and one press id.
        if (pageStatus[4] == -1) {
          rect = new RectF(centerX + buttonSize + buttonSize / 2, centerY - buttonSize * 3 + buttonSize / 2,
              centerX + buttonSize * 2 + buttonSize / 2, centerY - buttonSize * 2 + buttonSize / 2);
          if (clickedId == 160) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          canvas.drawBitmap(directionIcons[2], centerX + buttonSize * 2 - buttonIconSize / 2,
              centerY - buttonSize * 2 - buttonIconSize / 2, null);
          break;
        }
        if (pageStatus[4] == 1) {
          rect = new RectF(centerX + buttonSize + buttonSize / 2, centerY + buttonSize + buttonSize / 2,
              centerX + buttonSize * 2 + buttonSize / 2, centerY + buttonSize * 2 + buttonSize / 2);
          if (clickedId == 161) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          canvas.drawBitmap(directionIcons[3], centerX + buttonSize * 2 - buttonIconSize / 2,
              centerY + buttonSize * 2 - buttonIconSize / 2, null);
          break;
        }
        if (cellLocked) {
          rect = new RectF(centerX + buttonSize + buttonSize / 2, centerY + buttonSize + buttonSize / 2,
              centerX + buttonSize * 2 + buttonSize / 2, centerY + buttonSize * 2 + buttonSize / 2);
          if (clickedId == 161) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          canvas.drawBitmap(directionIcons[5], centerX + buttonSize * 2 - buttonIconSize / 2,
              centerY + buttonSize * 2 - buttonIconSize / 2, null);
        }
        break;
      case 6:
        canvas.drawARGB(150, 255, 255, 255);
        // pickerPage picks one of the 3x3 board cells: column pickerPage % 3 and row pickerPage / 3.
        switch (pickerPage) {
          case 0:
            canvas.drawBitmap(highlightBitmap, gridOriginX, originY, null);
            break;
          case 1:
            canvas.drawBitmap(highlightBitmap, gridOriginX + pageWidth, originY, null);
            break;
          case 2:
            canvas.drawBitmap(highlightBitmap, gridOriginX + pageWidth * 2, originY, null);
            break;
          case 3:
            canvas.drawBitmap(highlightBitmap, gridOriginX, originY + pageHeight, null);
            break;
          case 4:
            canvas.drawBitmap(highlightBitmap, gridOriginX + pageWidth, originY + pageHeight, null);
            break;
          case 5:
            canvas.drawBitmap(highlightBitmap, gridOriginX + pageWidth * 2, originY + pageHeight, null);
            break;
          case 6:
            canvas.drawBitmap(highlightBitmap, gridOriginX, originY + pageHeight * 2, null);
            break;
          case 7:
            canvas.drawBitmap(highlightBitmap, gridOriginX + pageWidth, originY + pageHeight * 2, null);
            break;
          case 8:
            canvas.drawBitmap(highlightBitmap, gridOriginX + pageWidth * 2, originY + pageHeight * 2, null);
            break;
          default:
            break;
        }
        paint.setTextAlign(Paint.Align.CENTER);
        loopIndex = 0;
        while (loopIndex < 7) {
          deltaX = 0;
          while (deltaX < 7) {
            // The cell view is a 7x7 grid indexed row * 7 + column, where loopIndex is the row and
            // deltaX the column. Empty entries and the player's own index are skipped.
            if (cellData[pickerPage][loopIndex * 7 + deltaX][0] != null
                && cellData[pickerPage][loopIndex * 7 + deltaX][0].length() > 0 && loopIndex * 7 + deltaX != activeCell) {
              iterK = cellPitch * deltaX;
              drawX = cellPitch * loopIndex;
              rect = new RectF(iterK, drawX, iterK + cellPitch, drawX + cellPitch);
              paint.setStyle(Paint.Style.FILL);
              if (loopIndex * 7 + deltaX == clickedId) {
                paint.setColor(colors[17]);
              } else {
                paint.setColor(colors[16]);
              }
              paint.setAlpha(150);
              canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
              entityKind = cellData[pickerPage][loopIndex * 7 + deltaX][0].charAt(0);
              iterK += cellPitch / 2;
              this.text = cellData[pickerPage][loopIndex * 7 + deltaX][1];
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
                drawX += cellPitch / 2 - descentOffset;
                drawY /= 2;
                paint.setColor(colors[0]);
                canvas.drawText(this.text.substring(0, drawY), iterK - 1, drawX, paint);
                canvas.drawText(this.text.substring(0, drawY), iterK + 1, drawX, paint);
                canvas.drawText(this.text.substring(0, drawY), iterK, drawX - 1, paint);
                canvas.drawText(this.text.substring(0, drawY), iterK, drawX + 1, paint);
                paint.setColor(labelColor);
                canvas.drawText(this.text.substring(0, drawY), iterK, drawX, paint);
                drawX += lineSpacing;
                paint.setColor(colors[0]);
                canvas.drawText(this.text.substring(drawY), iterK - 1, drawX, paint);
                canvas.drawText(this.text.substring(drawY), iterK + 1, drawX, paint);
                canvas.drawText(this.text.substring(drawY), iterK, drawX - 1, paint);
                canvas.drawText(this.text.substring(drawY), iterK, drawX + 1, paint);
                paint.setColor(labelColor);
                canvas.drawText(this.text.substring(drawY), iterK, drawX, paint);
              } else {
                drawX += cellPitch / 2 + lineSpacing / 2 - descentOffset;
                paint.setColor(colors[0]);
                canvas.drawText(this.text, iterK - 1, drawX, paint);
                canvas.drawText(this.text, iterK + 1, drawX, paint);
                canvas.drawText(this.text, iterK, drawX - 1, paint);
                canvas.drawText(this.text, iterK, drawX + 1, paint);
                paint.setColor(labelColor);
                canvas.drawText(this.text, iterK, drawX, paint);
              }
            }
            deltaX++;
          }
          loopIndex++;
        }
        break;
      case 7:
        canvas.drawARGB(150, 255, 255, 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0F);
        paint.setColor(colors[2]);
        rect = new RectF(0.0F, 0.0F, smallButtonSize * 3, smallButtonSize * 3);
        canvas.drawRoundRect(rect, 20.0F, 20.0F, paint);
        rect = new RectF(0.0F, 0.0F, smallButtonSize, smallButtonSize);
        rect = new RectF(smallButtonSize, 0.0F, smallButtonSize * 2, smallButtonSize);
        if (equipCursor == 0) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        loopIndex = smallButtonSize * 3 / 2;
        iterK = 0;
        while (iterK < 5) {
          drawX = loopIndex + slotPositions[iterK][0] * smallButtonSize - smallButtonSize / 2;
          drawY = loopIndex + slotPositions[iterK][1] * smallButtonSize - smallButtonSize;
          rect = new RectF(drawX, drawY, drawX + smallButtonSize, drawY + smallButtonSize);
          paint.setStyle(Paint.Style.FILL);
          if (iterK == equipCursor) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          if (menuIcons[iterK] != null && loadImage(menuIcons[iterK])) {
            if (menuMode == 9 && buffTimes[iterK] <= 20 && animFrame % 3 > 0) {
              paint.setStyle(Paint.Style.STROKE);
              if (buffTimes[iterK] <= 10) {
                paint.setColor(colors[1]);
              } else {
                paint.setColor(colors[15]);
              }
              canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
              rect = new RectF(drawX + 2, drawY + 2, drawX + smallButtonSize - 2, drawY + smallButtonSize - 2);
              canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
            }
            canvas.drawBitmap(spriteBitmap, drawX + smallButtonSize / 2 - spriteBitmap.getWidth() / 2,
                drawY + smallButtonSize / 2 - spriteBitmap.getHeight() / 2, null);
          }
          debugStep++;
          iterK++;
        }
        // In case 7 the item grid has 3 columns. In landscape it starts at the left edge halfway
        // down the screen; in portrait it starts at the top, in the right half.
        if (viewWidth > viewHeight) {
          loopIndex = 0;
          deltaX = centerY;
        } else {
          loopIndex = centerX;
          deltaX = 0;
        }
        iterK = 0;
        while (iterK < itemGridSize) {
          drawX = loopIndex + iterK % 3 * smallButtonSize;
          drawY = deltaX + iterK / 3 * smallButtonSize;
          rect = new RectF(drawX, drawY, drawX + smallButtonSize, drawY + smallButtonSize);
          if (iterK == equipCursor) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          if (itemIcons[iterK] != null && loadImage(itemIcons[iterK])) {
            paint.setTextAlign(Paint.Align.LEFT);
            drawX = drawX + smallButtonSize / 2 - spriteBitmap.getWidth() / 2;
            drawY = drawY + smallButtonSize / 2 - spriteBitmap.getHeight() / 2;
            canvas.drawBitmap(spriteBitmap, drawX, drawY, null);
            if (itemCounts[iterK] > 0) {
              segment = "" + itemCounts[iterK];
              paint.setColor(colors[0]);
              canvas.drawText(segment, drawX + 1, drawY, paint);
              canvas.drawText(segment, drawX - 1, drawY, paint);
              canvas.drawText(segment, drawX, drawY + 1, paint);
              canvas.drawText(segment, drawX, drawY - 1, paint);
              paint.setColor(colors[11]);
              canvas.drawText(segment, drawX, drawY, paint);
            }
          }
          iterK++;
        }
        break;
      default:
        debugStep = 178;
        paint.setStyle(Paint.Style.FILL);
        rect = new RectF(0.0F, 0.0F, buttonSize, buttonSize);
        if (clickedId == 100) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        // The Path objects are rebuilt each frame, so no shape is carried over from the previous
        // frame.
        path = new Path();
        path.moveTo(buttonSize / 2, buttonSize);
        // Health fills the left half of the round button. The sweep runs clockwise from the bottom
        // by percent * 18 / 10 degrees, so 50 gives 90 and 100 gives a full 180. Mana sweeps the
        // same way over the right half, using a negative angle.
        path.arcTo(rect, 90.0F, hp * 18 / 10);
        path.lineTo(buttonSize / 2, buttonSize / 2);
        path.close();
        paint.setColor(colors[1]);
        paint.setAlpha(100);
        canvas.drawPath(path, paint);
        path = new Path();
        path.moveTo(buttonSize / 2, buttonSize);
        path.arcTo(rect, 90.0F, mana * -18 / 10);
        path.lineTo(buttonSize / 2, buttonSize / 2);
        path.close();
        paint.setColor(colors[13]);
        paint.setAlpha(100);
        canvas.drawPath(path, paint);
        if (uiMode == 1 && blinkEnabled && animFrame % 3 > 0) {
          paint.setStyle(Paint.Style.STROKE);
          paint.setColor(colors[1]);
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          rect = new RectF(2.0F, 2.0F, buttonSize - 2, buttonSize - 2);
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          paint.setStyle(Paint.Style.FILL);
        }
        if (battleMode == 1 && counterA > 0) {
          paint.setColor(colors[15]);
          loopIndex = counterA;
          panelY = 2;
          while (loopIndex > 0) {
            loopIndex--;
            rect = new RectF(borderSize, panelY, borderSize + borderSize, panelY + borderSize);
            canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
            panelY += borderSize + 2;
          }
        }
        iconFlag = true;
        // The top-left icon depends on characters of the player's own entity strings. Entry 0 must
        // have at least 2 characters. Entries 7 and 8 are read only when they are not null.
        if (cellData[4][activeCell][0].charAt(1) > 'k') {
          if (cellData[4][activeCell][7] != null && cellData[4][activeCell][7].charAt(0) == 'a') {
            if (cellData[4][activeCell][7].charAt(1) > 'f') {
              iconFlag = false;
            }
          } else if (cellData[4][activeCell][8] != null && cellData[4][activeCell][8].charAt(0) == 'a'
              && cellData[4][activeCell][8].charAt(1) > 'f') {
            iconFlag = false;
          }
        } else if (cellData[4][activeCell][0].charAt(1) > 'f') {
          iconFlag = false;
        }
        if (iconFlag) {
          canvas.drawBitmap(buttonIcons[0], iconInset, iconInset, null);
        } else {
          canvas.drawBitmap(buttonIcons[1], iconInset, iconInset, null);
        }
        rect = new RectF(viewWidth - buttonSize, 0.0F, viewWidth, buttonSize);
        if (clickedId == 104) {
          paint.setColor(colors[17]);
        } else {
          paint.setColor(colors[16]);
        }
        canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        path = new Path();
        path.moveTo(viewWidth - buttonSize / 2, buttonSize);
        path.arcTo(rect, 90.0F, spirit * 18 / 10);
        path.lineTo(viewWidth - buttonSize / 2, buttonSize / 2);
        path.close();
        paint.setColor(colors[19]);
        paint.setAlpha(100);
        canvas.drawPath(path, paint);
        path = new Path();
        path.moveTo(viewWidth - buttonSize / 2, buttonSize);
        // maxStamina is the divisor and must not be 0; it starts at 1. With stamina 30 and
        // maxStamina 60, the sweep is -90 degrees.
        path.arcTo(rect, 90.0F, stamina * -180 / maxStamina);
        path.lineTo(viewWidth - buttonSize / 2, buttonSize / 2);
        path.close();
        paint.setColor(colors[15]);
        paint.setAlpha(100);
        canvas.drawPath(path, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(colors[13]);
        canvas.drawText(coordLabel, viewWidth - buttonSize / 2, buttonSize / 2 + lineSpacing / 2 - descentOffset, paint);
        // After 200 ms of holding, a large circle is drawn around the touch point. iconFlag is
        // reused here to mean that no long press is in progress.
        if (pressStartMs > 0L && System.currentTimeMillis() - pressStartMs >= 200L) {
          iconFlag = false;
          rect = new RectF(downX - buttonSize, downY - buttonSize, downX + buttonSize, downY + buttonSize);
          paint.setColor(colors[17]);
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
        } else {
          iconFlag = true;
        }
        if (uiMode == 0) {
          if (viewWidth > viewHeight) {
            cellX = buttonSize;
            cursorY = 0;
            loopIndex = viewHeight;
          } else {
            cellX = 0;
            cursorY = buttonSize;
            loopIndex = boardBottom;
          }
          // The bottom-left pad highlight appears only when no long press is showing.
          if (iconFlag) {
            rect = new RectF(0.0F, loopIndex - buttonSize * 2, buttonSize * 2, loopIndex);
            paint.setColor(colors[17]);
            canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          }
          rect = new RectF(cellX, cursorY, cellX + buttonSize, cursorY + buttonSize);
          if (clickedId == 101) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          if (blinkEnabled && animFrame % 3 > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(colors[1]);
            canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
            rect = new RectF(cellX + 2, cursorY + 2, cellX + buttonSize - 2, cursorY + buttonSize - 2);
            canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
            paint.setStyle(Paint.Style.FILL);
          }
          canvas.drawBitmap(buttonIcons[2], cellX + iconInset, cursorY + iconInset, null);
          if (viewWidth > viewHeight) {
            cellX = viewWidth - buttonSize * 2;
            cursorY = 0;
          } else {
            cellX = viewWidth - buttonSize;
            cursorY = buttonSize;
          }
          rect = new RectF(cellX, cursorY, cellX + buttonSize, cursorY + buttonSize);
          if (clickedId == 102) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          if (battleMode > 0) {
            canvas.drawBitmap(modeIcons[2], cellX + iconInset, cursorY + iconInset, null);
          } else {
            canvas.drawBitmap(buttonIcons[3], cellX + iconInset, cursorY + iconInset, null);
          }
        }
        // The status button is shown if any one of these conditions holds. The icon is chosen in a
        // fixed order: combat, then task or event, then message, then tracking target, then the
        // default.
        if (battleMode == 1 || confirmFlag || chatMuted || cancelFlag || questText != null || heroLevel < 40) {
          if (viewWidth > viewHeight) {
            cellX = viewWidth - buttonSize * 3;
          } else {
            cellX = viewWidth - buttonSize * 2;
          }
          rect = new RectF(cellX, 0.0F, cellX + buttonSize, buttonSize);
          if (clickedId == 105) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          if (battleMode == 1) {
            canvas.drawBitmap(modeIcons[0], cellX + iconInset, iconInset, null);
          } else if (!confirmFlag && !chatMuted) {
            if (cancelFlag) {
              canvas.drawBitmap(statusIcons[1], cellX + buttonSize / 2 - statusIcons[1].getWidth() / 2,
                  buttonSize / 2 - statusIcons[1].getHeight() / 2, null);
            } else if (questText != null) {
              // A focusIndex of -2 means no target. While a target id is negative, its icon flashes
              // on the blink ticks. The target's own icon is drawn only for ids of 0 or more, and
              // it is moved by targetIconDx and targetIconDy.
              if (focusIndex != -2) {
                if (focusIndex >= 0 || animFrame % 3 != 0) {
                  canvas.drawBitmap(statusIcons[2], cellX + buttonSize / 2 - statusIcons[0].getWidth() / 2,
                      buttonSize / 2 - statusIcons[0].getHeight() / 2, null);
                }
                if (focusIndex >= 0 && targetIcon != null && animFrame % 3 != 0) {
                  canvas.drawBitmap(targetIcon, cellX + buttonSize / 2 - targetIcon.getWidth() / 2 + targetIconDx,
                      buttonSize / 2 - targetIcon.getHeight() / 2 + targetIconDy, null);
                }
              } else {
                canvas.drawBitmap(statusIcons[2], cellX + buttonSize / 2 - statusIcons[2].getWidth() / 2,
                    buttonSize / 2 - statusIcons[2].getHeight() / 2, null);
              }
            } else {
              canvas.drawBitmap(statusIcons[2], cellX + buttonSize / 2 - statusIcons[2].getWidth() / 2,
                  buttonSize / 2 - statusIcons[2].getHeight() / 2, null);
            }
          } else {
            canvas.drawBitmap(statusIcons[0], cellX + buttonSize / 2 - statusIcons[0].getWidth() / 2,
                buttonSize / 2 - statusIcons[0].getHeight() / 2, null);
          }
        }
        if (battleMenuOpen) {
          if (viewWidth > viewHeight) {
            originY = buttonSize;
          } else {
            originY = buttonSize * 2;
          }
          paint.setTextAlign(Paint.Align.CENTER);
          loopIndex = 0;
          while (loopIndex < 10) {
            if (buttonTexts[9][loopIndex] != null) {
              this.text = buttonTexts[9][loopIndex];
              // Menu row 9 is laid out as two columns of 5: the column is index / 5 and the row is
              // index % 5. Press ids 300 to 309 match these indices.
              cellX = loopIndex / 5 * buttonSize + buttonSize / 2;
              cursorY = originY + loopIndex % 5 * smallButtonSize;
              rect = new RectF(cellX - smallButtonSize / 2, cursorY, cellX + smallButtonSize / 2, cursorY + smallButtonSize);
              if (clickedId == loopIndex + 300) {
                paint.setColor(colors[17]);
              } else {
                paint.setColor(colors[16]);
              }
              canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
              deltaX = this.text.length();
              if (deltaX > 3) {
                deltaX /= 2;
                cursorY += smallButtonSize / 2 - descentOffset;
                paint.setColor(colors[11]);
                canvas.drawText(this.text.substring(0, deltaX), cellX - 1, cursorY, paint);
                canvas.drawText(this.text.substring(0, deltaX), cellX + 1, cursorY, paint);
                canvas.drawText(this.text.substring(0, deltaX), cellX, cursorY - 1, paint);
                canvas.drawText(this.text.substring(0, deltaX), cellX, cursorY + 1, paint);
                paint.setColor(colors[13]);
                canvas.drawText(this.text.substring(0, deltaX), cellX, cursorY, paint);
                cursorY += lineSpacing;
                paint.setColor(colors[0]);
                canvas.drawText(this.text.substring(deltaX), cellX - 1, cursorY, paint);
                canvas.drawText(this.text.substring(deltaX), cellX + 1, cursorY, paint);
                canvas.drawText(this.text.substring(deltaX), cellX, cursorY - 1, paint);
                canvas.drawText(this.text.substring(deltaX), cellX, cursorY + 1, paint);
                paint.setColor(colors[1]);
                canvas.drawText(this.text.substring(deltaX), cellX, cursorY, paint);
              } else {
                cursorY += smallButtonSize / 2 + lineSpacing / 2 - descentOffset;
                paint.setColor(colors[0]);
                canvas.drawText(this.text, cellX - 1, cursorY, paint);
                canvas.drawText(this.text, cellX + 1, cursorY, paint);
                canvas.drawText(this.text, cellX, cursorY - 1, paint);
                canvas.drawText(this.text, cellX, cursorY + 1, paint);
                paint.setColor(colors[1]);
                canvas.drawText(this.text, cellX, cursorY, paint);
              }
            }
            loopIndex++;
          }
          loopIndex = 0;
          cellX = viewWidth - buttonSize / 2;
          while (loopIndex < 5) {
            if (buttonTexts[7][loopIndex] != null) {
              this.text = buttonTexts[7][loopIndex];
              cursorY = originY + smallButtonSize * loopIndex;
              rect = new RectF(cellX - smallButtonSize / 2, cursorY, cellX + smallButtonSize / 2, cursorY + smallButtonSize);
              // Press ids 200 to 204 map to the right-hand column of menu row 7. The current
              // battleChoice is tinted when it is not pressed.
              if (clickedId == loopIndex + 200) {
                paint.setColor(colors[17]);
              } else if (loopIndex == battleChoice) {
                paint.setColor(colors[13]);
                paint.setAlpha(150);
              } else {
                paint.setColor(colors[16]);
              }
              canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
              deltaX = this.text.length();
              if (deltaX > 3) {
                deltaX /= 2;
                cursorY += smallButtonSize / 2 - descentOffset;
                paint.setColor(colors[11]);
                canvas.drawText(this.text.substring(0, deltaX), cellX - 1, cursorY, paint);
                canvas.drawText(this.text.substring(0, deltaX), cellX + 1, cursorY, paint);
                canvas.drawText(this.text.substring(0, deltaX), cellX, cursorY - 1, paint);
                canvas.drawText(this.text.substring(0, deltaX), cellX, cursorY + 1, paint);
                paint.setColor(colors[1]);
                canvas.drawText(this.text.substring(0, deltaX), cellX, cursorY, paint);
                cursorY += lineSpacing;
                paint.setColor(colors[0]);
                canvas.drawText(this.text.substring(deltaX), cellX - 1, cursorY, paint);
                canvas.drawText(this.text.substring(deltaX), cellX + 1, cursorY, paint);
                canvas.drawText(this.text.substring(deltaX), cellX, cursorY - 1, paint);
                canvas.drawText(this.text.substring(deltaX), cellX, cursorY + 1, paint);
                paint.setColor(colors[1]);
                canvas.drawText(this.text.substring(deltaX), cellX, cursorY, paint);
              } else {
                cursorY += smallButtonSize / 2 + lineSpacing / 2 - descentOffset;
                paint.setColor(colors[0]);
                canvas.drawText(this.text, cellX - 1, cursorY, paint);
                canvas.drawText(this.text, cellX + 1, cursorY, paint);
                canvas.drawText(this.text, cellX, cursorY - 1, paint);
                canvas.drawText(this.text, cellX, cursorY + 1, paint);
                paint.setColor(colors[1]);
                canvas.drawText(this.text, cellX, cursorY, paint);
              }
            }
            loopIndex++;
          }
          rect = new RectF(centerX - buttonSize / 2, boardBottom - buttonSize, centerX + buttonSize / 2, boardBottom);
          if (clickedId == 110) {
            paint.setTextAlign(Paint.Align.LEFT);
            originY = boardBottom - buttonSize;
            cursorY = buttonSize / 2 + lineSpacing / 2;
            loopIndex = 0;
            while (loopIndex < 6) {
              if (buttonTexts[8][loopIndex] != null) {
                deltaX = (int) paint.measureText(buttonTexts[8][loopIndex]);
                // The popup labels for row 8 are placed beside the centre button: the first three
                // to its left, right-aligned by their measured width, and the last three to its
                // right. Rows are spaced half a button plus half a line apart.
                if (loopIndex < 3) {
                  cursorX = centerX - buttonSize / 2 - deltaX;
                } else {
                  cursorX = centerX + buttonSize / 2;
                }
                panelY = originY + loopIndex % 3 * cursorY;
                paint.setColor(colors[11]);
                rect = new RectF(cursorX, panelY - lineSpacing, cursorX + deltaX, panelY);
                canvas.drawRoundRect(rect, 6.0F, 6.0F, paint);
                paint.setColor(colors[0]);
                canvas.drawText(buttonTexts[8][loopIndex], cursorX, panelY - descentOffset, paint);
              }
              loopIndex++;
            }
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          canvas.drawBitmap(modeIcons[1], centerX - buttonIconSize / 2 + iconInset, boardBottom - buttonSize + iconInset, null);
          if (centerLabel != null) {
            panelY = centerY - buttonSize;
            rect = new RectF(centerX - buttonSize / 2, panelY - buttonSize / 2, centerX + buttonSize / 2, panelY + buttonSize / 2);
            if (clickedId == 111) {
              paint.setColor(colors[17]);
            } else {
              paint.setColor(colors[16]);
            }
            canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
            paint.setColor(colors[0]);
            panelY -= descentOffset;
            canvas.drawText(centerLabel, centerX - 1, panelY, paint);
            canvas.drawText(centerLabel, centerX + 1, panelY, paint);
            canvas.drawText(centerLabel, centerX, panelY - 1, paint);
            canvas.drawText(centerLabel, centerX, panelY + 1, paint);
            paint.setColor(colors[1]);
            canvas.drawText(centerLabel, centerX, panelY, paint);
          }
        } else if (uiMode == 0) {
          if (viewWidth > viewHeight) {
            cursorY = viewHeight;
          } else {
            cursorY = boardBottom;
          }
          rect = new RectF(viewWidth - buttonSize, cursorY - buttonSize, viewWidth, cursorY);
          if (clickedId == 103) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[16]);
          }
          canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
          canvas.drawBitmap(buttonIcons[4], viewWidth - buttonSize + iconInset, cursorY - buttonSize + iconInset, null);
        }
        // The status strip is hidden while the popup for press id 110 is open, because both use
        // the area above boardBottom.
        if (clickedId != 110) {
          if (viewWidth > viewHeight) {
            cellX = buttonSize * 2;
            gridOriginX = viewWidth - buttonSize * 3;
          } else {
            cellX = 0;
            gridOriginX = viewWidth;
          }
          if (clickedId == 106) {
            paint.setColor(colors[17]);
          } else {
            paint.setColor(colors[19]);
          }
          if (clickedId == 106) {
            // While pressed, the strip is pushed down by dragOffsetY. While sliding, it rises by
            // scrollStep per remaining frame.
            panelY = boardBottom + dragOffsetY;
          } else if (pauseTicks > 0) {
            panelY = boardBottom - scrollStep * pauseTicks;
          } else {
            panelY = boardBottom;
          }
          rect = new RectF(cellX, panelY, cellX + gridOriginX, viewHeight);
          canvas.drawRoundRect(rect, 6.0F, 6.0F, paint);
          paint.setColor(colors[stripColors[0]]);
          paint.setTextAlign(Paint.Align.LEFT);
          loopIndex = paint.breakText(stripLines[0], true, gridOriginX, null);
          panelY += lineSpacing;
          canvas.drawText(stripLines[0].substring(0, loopIndex), cellX, panelY - descentOffset, paint);
          // The first status line is highlighted for 2 seconds of ticks after statusTick.
          if (frameCount - statusTick < ticksPerSecond * 2) {
            paint.setColor(colors[11]);
            canvas.drawRect(cellX, panelY, cellX + gridOriginX, panelY + lineSpacing, paint);
          }
          paint.setColor(colors[stripColors[1]]);
          loopIndex = paint.breakText(stripLines[1], true, gridOriginX, null);
          panelY += lineSpacing;
          canvas.drawText(stripLines[1].substring(0, loopIndex), cellX, panelY - descentOffset, paint);
          if (currentTitle != null) {
            this.text = currentTitle;
          } else {
            // With no currentTitle, the strip shows the newest entry of chat tab 1.
            this.text = chatHistory[1][chatHead[1]];
          }
          panelY += lineSpacing;
          paint.setColor(colors[1]);
          loopIndex = paint.breakText(this.text, true, gridOriginX, null);
          canvas.drawText(this.text.substring(0, loopIndex), cellX, panelY - descentOffset, paint);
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
    if (toastUntil > frameCount) {
      paint.setColor(colors[19]);
      cursorY = centerY / 2;
      loopIndex = (int) paint.measureText(toastText);
      deltaX = viewWidth - buttonSize;
      if (loopIndex > deltaX) {
        debugStep = 181;
        this.text = toastText;
        loopIndex = 0;
        iterK = 0;
        while (iterK < maxWrapLines) {
          drawX = paint.breakText(this.text, true, deltaX, null);
          wrapLines[iterK] = this.text.substring(0, drawX);
          drawY = (int) paint.measureText(wrapLines[iterK]);
          if (drawY > loopIndex) {
            loopIndex = drawY;
          }
          iterK++;
          if (drawX >= this.text.length()) {
            break;
          }
          this.text = this.text.substring(drawX);
        }
        loopIndex += 6;
        deltaX = iterK * lineSpacing;
        if (deltaX > cursorY) {
          cursorY = 0;
        } else {
          cursorY -= deltaX;
        }
        rect = new RectF(centerX - loopIndex / 2, cursorY, centerX + loopIndex / 2, cursorY + deltaX);
        canvas.drawRoundRect(rect, 6.0F, 6.0F, paint);
        paint.setColor(colors[13]);
        cursorY += lineSpacing;
        loopIndex = 0;
        while (loopIndex < iterK) {
          canvas.drawText(wrapLines[loopIndex], centerX, cursorY - descentOffset, paint);
          cursorY += lineSpacing;
          loopIndex++;
        }
      } else {
        debugStep = 182;
        loopIndex += 6;
        rect = new RectF(centerX - loopIndex / 2, cursorY - lineSpacing, centerX + loopIndex / 2, cursorY);
        canvas.drawRoundRect(rect, 6.0F, 6.0F, paint);
        paint.setColor(colors[13]);
        canvas.drawText(toastText, centerX, cursorY - descentOffset, paint);
      }
    }
    cursorY = 0;
    // countdownEnd and cooldownEnd are in epoch seconds. A positive remainder is shown as a badge
    // at the top centre, and the cooldown badge stacks below the countdown badge when both are
    // shown.
    loopIndex = (int) (countdownEnd - System.currentTimeMillis() / 1000L);
    if (loopIndex > 0) {
      paint.setColor(colors[19]);
      this.text = "" + loopIndex;
      loopIndex = (int) paint.measureText(this.text) + 6;
      rect = new RectF(centerX - loopIndex / 2, cursorY, centerX + loopIndex / 2, cursorY + lineSpacing);
      canvas.drawRoundRect(rect, 6.0F, 6.0F, paint);
      paint.setColor(colors[1]);
      canvas.drawText(this.text, centerX, lineSpacing - descentOffset, paint);
      cursorY += lineSpacing;
    }
    loopIndex = (int) (cooldownEnd - System.currentTimeMillis() / 1000L);
    if (loopIndex > 0) {
      paint.setColor(colors[19]);
      this.text = "" + loopIndex;
      loopIndex = (int) paint.measureText(this.text) + 6;
      rect = new RectF(centerX - loopIndex / 2, cursorY, centerX + loopIndex / 2, cursorY + lineSpacing);
      canvas.drawRoundRect(rect, 6.0F, 6.0F, paint);
      paint.setColor(colors[13]);
      canvas.drawText(this.text, centerX, cursorY + lineSpacing - descentOffset, paint);
    }
    // A small dot at the top centre appears once busyTicks goes above 3, and it changes colour
    // once it goes above 10.
    if (busyTicks > 3) {
      if (busyTicks > 10) {
        paint.setColor(colors[1]);
      } else {
        paint.setColor(colors[15]);
      }
      rect = new RectF(centerX - 3, 0.0F, centerX + 3, 6.0F);
      canvas.drawArc(rect, 0.0F, 360.0F, false, paint);
    }
    debugStep = 19;
    // Everything is drawn into the back buffer first and copied to the screen once at the end, so
    // a partly drawn frame is never shown.
    screenCanvas.drawBitmap(boardBitmap, 0.0F, 0.0F, null);
  }


    private void drawPagePics() {
        // Stops at the first null slot or after cellLimit (7) entries, so a null ends the list.
        for (this.deltaX = 0; this.deltaX < this.cellLimit && this.pagePics[this.loopIndex][this.deltaX] != null; this.deltaX++) {
			this.tempText = this.pagePics[this.loopIndex][this.deltaX];
            if (this.pageStatus[this.loopIndex] == 1 && this.deltaX == 1) {
                // The third character is replaced by animFrame % 3, so the name cycles through
                // frames 0, 1 and 2. The name needs at least two characters.
                this.tempText = this.tempText.substring(0, 2) + this.animFrame % 3;
            }
            if (loadImage(this.tempText)) {
                // Each sprite is centred in the cell at pageY. pageY includes the drop from
                // pageDrop.
                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.pageWidth / 2)) - (this.spriteBitmap.getWidth() / 2), (this.pageY + (this.pageHeight / 2)) - (this.spriteBitmap.getHeight() / 2), null);
            }
        }
    }

    private void drawSideTiles() {
        if (this.pageEdges[this.loopIndex][4] != null && loadImage(this.pageEdges[this.loopIndex][4])) {
            // Names starting with 'l' are drawn with their top edge at cursorY. Other names are
            // centred on it.
            if (this.pageEdges[this.loopIndex][4].charAt(0) == 'l') {
                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.pageWidth / 2)) - (this.spriteBitmap.getWidth() / 2), this.cursorY, null);
            } else {
                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.pageWidth / 2)) - (this.spriteBitmap.getWidth() / 2), this.cursorY - (this.spriteBitmap.getHeight() / 2), null);
            }
        }
        if (this.pageEdges[this.loopIndex][5] != null && loadImage(this.pageEdges[this.loopIndex][5])) {
            this.canvas.drawBitmap(this.spriteBitmap, this.cellX - (this.spriteBitmap.getWidth() / 2), (this.cursorY + (this.pageHeight / 2)) - (this.spriteBitmap.getHeight() / 2), null);
        }
        if (this.pageEdges[this.loopIndex][6] != null && loadImage(this.pageEdges[this.loopIndex][6])) {
            this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + this.pageWidth) - (this.spriteBitmap.getWidth() / 2), (this.cursorY + (this.pageHeight / 2)) - (this.spriteBitmap.getHeight() / 2), null);
        }
        if (this.pageEdges[this.loopIndex][7] != null && loadImage(this.pageEdges[this.loopIndex][7])) {
            if (this.pageEdges[this.loopIndex][7].charAt(0) == 'l') {
                // Names starting with 'l' are drawn faceOffset pixels above the cell's bottom
                // edge. Other names are centred on that edge.
                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.pageWidth / 2)) - (this.spriteBitmap.getWidth() / 2), (this.cursorY + this.pageHeight) - this.faceOffset, null);
            } else {
                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.pageWidth / 2)) - (this.spriteBitmap.getWidth() / 2), (this.cursorY + this.pageHeight) - (this.spriteBitmap.getHeight() / 2), null);
            }
        }
    }

    private void drawPageGround() {
        // Drawing order sets the overlap. A blocked cell draws its top tiles, shifted down by
        // pageDrop * moveSpeed, first, so the side tiles cover them. An unblocked cell draws
        // its top tiles last, over the sides.
        if (this.pageDrop[this.loopIndex] > 0) {
			this.pageY = this.cursorY + (this.pageDrop[this.loopIndex] * this.moveSpeed);
            drawPagePics();
            drawSideTiles();
        } else {
			this.pageY = this.cursorY;
            drawSideTiles();
            drawPagePics();
        }
    }

    private void drawBackWalls() {
        if (this.pageEdges[this.loopIndex][0] != null && loadImage(this.pageEdges[this.loopIndex][0])) {
            if (this.pageEdges[this.loopIndex][0].charAt(0) == 'l') {
				this.deltaX = this.cellX + (this.pageWidth / 2);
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
				this.drawY2 = this.cellX + this.pageWidth;
                while (this.cursorX < this.drawY2) {
                    // Tiles are skipped inside [deltaX, angle). With no extra name, the two are
                    // equal, so no tile is skipped.
                    if (this.cursorX < this.deltaX || this.cursorX >= this.angle) {
                        this.canvas.drawBitmap(this.spriteBitmap, this.cursorX, this.panelY - this.spriteBitmap.getHeight(), null);
                    }
					this.cursorX += this.drawX2;
                }
				this.cursorX = this.cellX + (this.pageWidth / 2);
                if (this.cellExtra[this.loopIndex][0] != null && loadImage(this.cellExtra[this.loopIndex][0])) {
                    this.canvas.drawBitmap(this.spriteBitmap, this.cursorX - (this.spriteBitmap.getWidth() / 2), this.cursorY - (this.spriteBitmap.getHeight() / 2), null);
                }
                if (this.altNamesA[this.loopIndex][0] != null) {
					this.tempText = this.altNamesA[this.loopIndex][0];
                    // Names whose second character is 'u' or later are animated the same way.
                    if (this.tempText.charAt(1) >= 'u') {
						this.tempText = this.tempText.substring(0, 2) + this.animFrame % 3;
                    }
                    if (loadImage(this.tempText)) {
                        this.canvas.drawBitmap(this.spriteBitmap, this.cursorX - (this.spriteBitmap.getWidth() / 2), this.panelY - this.spriteBitmap.getHeight(), null);
                    }
                }
                if (this.altNamesB[this.loopIndex][0] != null) {
					this.tempText = this.altNamesB[this.loopIndex][0];
                    if (this.tempText.charAt(1) >= 'u') {
						this.tempText = this.tempText.substring(0, 2) + this.animFrame % 3;
                    }
                    if (loadImage(this.tempText)) {
                        this.canvas.drawBitmap(this.spriteBitmap, this.cursorX - (this.spriteBitmap.getWidth() / 2), this.panelY - this.spriteBitmap.getHeight(), null);
                    }
                }
            } else {
                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.pageWidth / 2)) - (this.spriteBitmap.getWidth() / 2), this.cursorY - (this.spriteBitmap.getHeight() / 2), null);
            }
        }
        // Blocked cells get their side tiles here, after slot 0. drawPageGround draws them for the
        // other case.
        if (this.pageDrop[this.loopIndex] > 0) {
            drawSideTiles();
        }
		// The left and right slots (1 and 2) and their extras are centred on the cell's vertical
		// middle. The extra is drawn over the slot.
		this.panelY = this.cursorY + (this.pageHeight / 2);
        if (this.pageEdges[this.loopIndex][1] != null && loadImage(this.pageEdges[this.loopIndex][1])) {
            this.canvas.drawBitmap(this.spriteBitmap, this.cellX - (this.spriteBitmap.getWidth() / 2), this.panelY - (this.spriteBitmap.getHeight() / 2), null);
            if (this.cellExtra[this.loopIndex][1] != null && loadImage(this.cellExtra[this.loopIndex][1])) {
                this.canvas.drawBitmap(this.spriteBitmap, this.cellX - (this.spriteBitmap.getWidth() / 2), this.panelY - (this.spriteBitmap.getHeight() / 2), null);
            }
        }
        if (this.pageEdges[this.loopIndex][2] != null && loadImage(this.pageEdges[this.loopIndex][2])) {
            this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + this.pageWidth) - (this.spriteBitmap.getWidth() / 2), this.panelY - (this.spriteBitmap.getHeight() / 2), null);
            if (this.cellExtra[this.loopIndex][2] != null && loadImage(this.cellExtra[this.loopIndex][2])) {
                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + this.pageWidth) - (this.spriteBitmap.getWidth() / 2), this.panelY - (this.spriteBitmap.getHeight() / 2), null);
            }
        }
    }

    /**
     * Columns repeat every three cells: loopIndex 0, 3 and 6 share cellX = gridOriginX, and
     * loopIndex 1 sits one pageWidth to the right. Cells wholly outside 0..viewWidth are skipped.
     */
    private void drawFrontWall() {
		this.cellX = this.gridOriginX + (this.loopIndex % 3) * this.pageWidth;
        if (this.cellX < this.viewWidth && this.cellX + this.pageWidth > 0) {
            if (this.pageDrop[this.loopIndex] > 0) {
				this.pageY = this.cursorY + (this.pageDrop[this.loopIndex] * this.moveSpeed);
            } else {
				this.pageY = this.cursorY;
            }
			this.debugStep = 16;
            if (this.pageEdges[this.loopIndex][3] != null) {
				this.panelY = this.cursorY + this.pageHeight;
                if (this.pageEdges[this.loopIndex][3].charAt(0) == 'l') {
					this.deltaX = this.cellX + (this.pageWidth / 2);
                    if (this.cellExtra[this.loopIndex][3] != null) {
                        if (loadImage(this.cellExtra[this.loopIndex][3])) {
                            this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.pageWidth / 2)) - (this.spriteBitmap.getWidth() / 2), this.panelY - (this.spriteBitmap.getHeight() / 2), null);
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
						// This centres the gap on the cell. With cellX 100, pageWidth 256 and code
						// 'c', the gap is 64, deltaX becomes 228 - 32 = 196 and angle becomes 260.
						// Tiles whose left x falls in [196, 260) are not drawn.
						this.deltaX -= this.angle / 2;
						this.angle = this.deltaX + this.angle;
                    } else {
						this.angle = this.deltaX;
                    }
                    if (loadImage(this.pageEdges[this.loopIndex][3])) {
						this.cursorX = this.cellX;
						this.drawX2 = this.spriteBitmap.getWidth();
						this.drawY2 = this.cellX + this.pageWidth;
                        // The edge bitmap is tiled by its own width from cellX to cellX +
                        // pageWidth. The last tile may overhang the right edge. A zero-width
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
								this.tempText = this.tempText.substring(0, 2) + this.animFrame % 3;
                            }
                            if (loadImage(this.tempText)) {
                                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.pageWidth / 2)) - (this.spriteBitmap.getWidth() / 2), this.panelY - this.spriteBitmap.getHeight(), null);
                            }
                        }
                        if (this.altNamesB[this.loopIndex][1] != null) {
							this.tempText = this.altNamesB[this.loopIndex][1];
                            if (this.tempText.charAt(1) >= 'u') {
								this.tempText = this.tempText.substring(0, 2) + this.animFrame % 3;
                            }
                            if (loadImage(this.tempText)) {
                                this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.pageWidth / 2)) - (this.spriteBitmap.getWidth() / 2), this.panelY - this.spriteBitmap.getHeight(), null);
                                // Both returns leave drawFrontWall straight after the slot-3 line
                                // branch. Nothing else follows in this method, so they only skip
                                // the non-line else.
                                return;
                            }
                        }
                        return;
                    }
                } else if (loadImage(this.pageEdges[this.loopIndex][3])) {
                    this.canvas.drawBitmap(this.spriteBitmap, (this.cellX + (this.pageWidth / 2)) - (this.spriteBitmap.getWidth() / 2), this.panelY - (this.spriteBitmap.getHeight() / 2), null);
                }
            }
        }
    }

    private void drawCellRow() {
        if (this.pageDrop[this.loopIndex] > 0) {
			this.pageY = this.cursorY + (this.pageDrop[this.loopIndex] * this.moveSpeed);
        } else {
			this.pageY = this.cursorY;
        }
		this.debugStep = 13;
        if (this.pagePics[this.loopIndex][0] != null) {
			this.debugStep = 132;
			// deltaX is the row index on entry, so it must be in 0..6 for rowY. Rows whose y is
			// off screen (above 1 or below viewHeight) draw nothing, not even the sprites.
			this.panelY = this.pageY + this.rowY[this.deltaX];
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
                    if (this.loopIndex == this.highlightPage && this.angle == this.highlightCell) {
                        this.canvas.drawBitmap(this.selectionBitmaps[this.animFrame % 3], (this.cellX + this.columnX[this.angle % 7]) - (this.selectionBitmaps[this.animFrame % 3].getWidth() / 2), this.panelY - (this.selectionBitmaps[this.animFrame % 3].getHeight() / 2), null);
                        //闪烁阶段中跳过该格的绘制
                        if (this.highlightTicks % 5 == 1 || this.highlightTicks % 5 == 2) {
                            continue;
                        }
                    }
					this.tempText = this.cellData[this.loopIndex][this.angle][0];
                    if (this.tempText != null && this.tempText.length() > 0) {
                        // Only cells with a negative state are drawn. In battle with autoPlay on,
                        // a cell is drawn only if row 4's state at the same column is -10 or
                        // lower.
                        if (this.cellSprite[this.loopIndex][this.angle] < 0 && (this.battleMode <= 0 || !this.autoPlay || this.cellSprite[4][this.angle] <= -10)) {
							this.drawX = this.cursorX;
							this.drawY = this.panelY;
							// drawCell reads its inputs from these fields, not from parameters.
							// All fields must be set before the call, and these methods are not
							// reentrant.
							this.drawnPage = this.loopIndex;
							this.drawnCell = this.angle;
							this.facing = this.cellFacing[this.drawnPage][this.drawnCell];
							this.walkFrame = -1;
							this.dropOffset = 0;
                            if (this.drawnPage == 4) {
								this.bonusX = this.effectKinds[this.drawnCell];
								this.bonusY = this.effectTicks[this.drawnCell];
                            } else {
								this.bonusX = 0;
								this.bonusY = 0;
                            }
							this.battleStance = 0;
                            // A state below -1 marks the cell blocked, except for the active cell
                            // of row 4.
                            if ((this.drawnPage != 4 || this.activeCell != this.drawnCell) && this.cellSprite[this.drawnPage][this.drawnCell] < -1) {
								this.battleStance = 1;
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

    private void drawSimpleUnit() {
		this.debugStep = 59;
        // A kind of 0 or above 8 reuses the first two characters of tempText, which must hold the
        // cell name set by the caller and be at least two characters long.
        if (this.facing == 0 || this.facing > 8) {
			this.tempText = this.tempText.substring(0, 2) + "l";
            // If the image fails to load, shwBitmap is drawn in its place, so the draw below
            // never uses a stale sprite.
            if (!loadImage(this.tempText)) {
				this.spriteBitmap = this.shwBitmap;
            }
			this.drawX2 = this.spriteBitmap.getHeight();
            this.canvas.drawBitmap(this.spriteBitmap, this.drawX - (this.spriteBitmap.getWidth() / 2), this.drawY - this.spriteBitmap.getHeight(), null);
			this.drawY2 = 7;
            // Entries from index 7 up to entriesPerCell (16) are scanned. The scan stops at the first
            // null. Only names starting with 'h' are drawn, stacked above the sprite by its
            // height.
            while (this.drawY2 < this.entriesPerCell) {
				this.tempText = this.cellData[this.drawnPage][this.drawnCell][this.drawY2];
                if (this.tempText == null) {
                    break;
                }
                if (this.tempText.charAt(0) == 'h' && loadImage(this.tempText)) {
                    this.canvas.drawBitmap(this.spriteBitmap, this.drawX - (this.spriteBitmap.getWidth() / 2), (this.drawY - this.drawX2) - (this.spriteBitmap.getHeight() / 2), null);
                }
				this.drawY2++;
            }
            this.canvas.drawBitmap(this.shwBitmap, this.drawX - (this.shwBitmap.getWidth() / 2), (this.drawY + 3) - (this.shwBitmap.getHeight() / 2), null);
            return;
        }
		// Kinds 1..8 map to "d0b".."d0i", since 97 is 'a'.
		this.tempText = "d0" + ((char) (this.facing + 97));
        if (!loadImage(this.tempText)) {
			this.spriteBitmap = this.shwBitmap;
        }
		this.drawX2 = this.spriteBitmap.getHeight();
        this.canvas.drawBitmap(this.spriteBitmap, this.drawX - (this.spriteBitmap.getWidth() / 2), this.drawY - this.spriteBitmap.getHeight(), null);
    }
// 默认图像

	/**
	 * Draws one grid cell at (drawX, drawY) from tempText, whose first char picks the branch: 'a'
	 * is a piece, 'b'-'h' and 'x' and above are single tiles, anything else is a layered image. It
	 * reads and overwrites many shared fields (tempText, drawX2, drawY3, colorIndex, drawY2,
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
				boolean overlayBehind = isOverlayBehind();
				// The face is drawn unless this row's pageStatus is 1 and the cell is not blocked
				// and facing is below 9. Row 4 at activeCell is judged by pageStatus[heroPage]
				// instead of its own row. Rows 9 and up always draw the face, which also keeps
				// pageStatus[drawnPage] from being read past its 9 entries.
				if ((drawnPage != 4 || drawnCell != activeCell || pageStatus[heroPage] != 1) && (drawnPage >= 9 || drawnPage == 4 && drawnCell == activeCell || pageStatus[drawnPage] != 1)
						|| blocked[drawnPage][drawnCell] == 1 || facing >= 9) {
					debugStep = 510;
					drawMode = 0;// 卡
					drawPiece(overlayBehind, cellData[drawnPage][drawnCell][1]);
					debugStep = 511;
					// Layers 7 up to lastCellSlot are drawn in order. The first null ends the
					// loop, so layers must be packed with no gaps.
					for (drawY3 = 7; drawY3 < lastCellSlot; drawY3++) {
						tempText = cellData[drawnPage][drawnCell][drawY3];
						if (tempText != null) {
							switch(tempText.charAt(0)) {
							case'h'://插在前面的专用图
								applyPose();
								if (tempText != null&&loadImage(tempText)) {
									canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawX2-spriteBitmap.getHeight()/2, null);
								}
								break;
							case't':// 按动画帧选取图像
								tempText = tempText.substring(0,2)+(char)(animFrame%(tempText.charAt(2)-96)+97);
								if(loadImage(tempText)){
									canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawX2/2-spriteBitmap.getHeight()/2, null);
								}
								break;
							default:// with head
								switch (facing) {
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
								// The direction suffix is only added for facing below 8. Kinds
								// 9 and 10 keep the three-char color name. Any other kind keeps
								// its original third char.
								if (facing<8) {
									switch (bonusX) {
									case 0:
										if (walkFrame==-1){
											if(battleStance==1){
												tempText += 'a';
											}else{	
												// This appends the digit '0', not a char code.
												tempText += 0;
											}
										}else{
											tempText += (char)(walkFrame+50);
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
									canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawX2, null);
								}
								break;
							}
						}else {
							break;
						}
					}
					if (!overlayBehind){
						altCode = getOverlayKey();
						if(loadImage(altCode)){
							canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawX2-spriteBitmap.getHeight()/2, null);
						}				
					}
				}else {
					drawSimpleUnit();	
				}
				// drawY3 is reused here as the top anchor for the HP bar, the bubble and the
				// labels that follow.
				drawY3 = drawY-drawX2-10;
			}else {
				debugStep = 52;
				boolean overlayBehind = isOverlayBehind();
				if (drawnPage >= 9 || pageStatus[drawnPage] != 1 || blocked[drawnPage][drawnCell] == 1 || facing >= 9) {
					debugStep = 520;
					// A layer starting with 'a' in slot 7 or 8 switches to continuous mode and
					// raises the label anchor by 50 instead of 10 (see the anchor set after this
					// branch).
					if (cellData[drawnPage][drawnCell][7]!=null&&cellData[drawnPage][drawnCell][7].charAt(0)=='a'||cellData[drawnPage][drawnCell][8]!=null&&cellData[drawnPage][drawnCell][8].charAt(0)=='a'){// 第7、8层有a开头的图层
						drawMode = 2;// 连续
					}else {
						drawMode = 1;// 槽
					}
					drawPiece(overlayBehind, cellData[drawnPage][drawnCell][1]);
					debugStep = 521;
					// drawY2 holds half the height of the last drawn 'a' layer, so the 'h'
					// layers and head layers after it stack above it. It stays 0 when no 'a' layer
					// is drawn.
					drawY2=0;
					for (drawY3 = 7; drawY3 < lastCellSlot; drawY3++) {
						tempText = cellData[drawnPage][drawnCell][drawY3];
						if (tempText != null) {
							switch(tempText.charAt(0)) {
							case'a':
								cellCode=tempText.charAt(1);
								if (facing < 9) {
									if (facing <=0) {
										colorIndex = 3;
									}else {
										// This maps kinds 1-2 to 0, 3-4 to 1, 5-6 to 2 and 7-8 to
										// 3. Kind 0 or below falls back to 3.
										colorIndex  = (facing-1)/2;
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
									drawY2=spriteBitmap.getHeight()/2;
									canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawX2/2-spriteBitmap.getHeight()/2, null);
								}
								break;
							case'h'://插在前面的专用图
								applyPose();
								if (tempText != null&&loadImage(tempText)) {
									canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawX2/2-drawY2-spriteBitmap.getHeight()/2, null);
								}
								break;
							case't':// 按动画帧选取图像
								tempText = tempText.substring(0,2)+(char)(animFrame%(tempText.charAt(2)-96)+97);
								if(loadImage(tempText)){
									canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawX2/2-spriteBitmap.getHeight()/2, null);
								}
								break;
							default:// with head
								switch (facing) {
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
									canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawX2/2-drawY2, null);
								}
								break;
							}
						}else {
							break;
						}
					}
					if (!overlayBehind){
						altCode = getOverlayKey();
						if(loadImage(altCode)){
							canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawX2/2-spriteBitmap.getHeight()/2, null);
						}	
					}
				}else {
					drawSimpleUnit();
				}
				debugStep = 521;
				if (cellData[drawnPage][drawnCell][7]!=null&&cellData[drawnPage][drawnCell][7].charAt(0)=='a'||cellData[drawnPage][drawnCell][8]!=null&&cellData[drawnPage][drawnCell][8].charAt(0)=='a'){
					drawY3 = drawY-drawX2/2-50;
				}else {
					drawY3 = drawY-drawX2/2-10;
				}
			}
			debugStep = 53;
			actionDone = true;// 尚未显示说话文字
			if (drawnPage == 4) {
				// A cellSprite value of -10 or less marks a battle piece. Its last digit indexes
				// battleSlots, and slot 7 is the bar width doubled. For example, -13 gives piece
				// 3.
				if (battleMode > 0&&cellSprite[4][drawnCell]<=-10){//血条
					debugStep = 531;
					drawY2 = -cellSprite[4][drawnCell]%10;// 棋子序号
					debugStep = 532;
					paint.setColor(colors[1]);  
					canvas.drawRect(drawX-25, drawY3+1, drawX-25+battleSlots[drawY2][7]/2, drawY3+4, paint);
					debugStep = 533;
					canvas.drawBitmap(hpBarBitmap, drawX-hpBarBitmap.getWidth()/2, drawY3, null);
					debugStep = 534;
					if (cellData[4][drawnCell][2] != null&&loadImage(cellData[4][drawnCell][2].substring(0,2)+(char)(animFrame%3+97))){
						canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY3-spriteBitmap.getHeight(), null);
					}
					debugStep = 535;
					if (cellData[4][drawnCell][4] != null){						
						debugStep = 536;
						canvas.drawText(cellData[4][drawnCell][4], drawX, drawY3-descentOffset, paint);
						debugStep = 537;
						// A speech line was shown, so the hint label below is suppressed for this
						// cell.
						actionDone  = false;  
					}   
					debugStep = 538;
				}else if (cellSprite[4][drawnCell]==-2){
					canvas.drawBitmap(bbfBitmap, drawX-bbfBitmap.getWidth()/2, drawY3-bbfBitmap.getHeight()/2, null);
				}
			}  
			debugStep = 54;//气泡用字数  
			if (drawnPage == 4&&cellData[drawnPage][drawnCell][6] != null && cellData[drawnPage][drawnCell][6].length() > 0) {
				paint.setColor(0xaaffffff);  
				paint.setStyle(Paint.Style.FILL);  
				drawY2 = (int)paint.measureText(cellData[4][drawnCell][6]);  
				// Text that fits bubbleWidth stays for about 10 frames and is then cleared. Longer
				// text shows two lines and scrolls one line every 10 frames until the rest fits.
				if(drawY2<=bubbleWidth) {  //一句话
					bubbleRect= new RectF(drawX-bubbleWidth/2-2, drawY3-1-lineSpacing, drawX+bubbleWidth/2+2, drawY3+1);
					canvas.drawRoundRect(bubbleRect, 6, 6, paint);
					paint.setColor(0xff000000);  
					paint.setStyle(Paint.Style.STROKE);  
					canvas.drawRoundRect(bubbleRect, 6, 6, paint);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawText(cellData[4][drawnCell][6], drawX, drawY3-descentOffset, paint);
					if (bubbleTicks[drawnCell]<10){    
						bubbleTicks[drawnCell]++;
					}else{
						cellData[4][drawnCell][6]=null;
						bubbleTicks[drawnCell]=0;
						bubbleOffset[drawnCell]=0;
					}
				}else{// 两行滚动显示
					bubbleRect= new RectF(drawX-bubbleWidth/2-2, drawY3-1-lineSpacing*2, drawX+bubbleWidth/2+2, drawY3+1);
					canvas.drawRoundRect(bubbleRect, 6, 6, paint);
					paint.setColor(0xff000000);  
					paint.setStyle(Paint.Style.STROKE);  
					canvas.drawRoundRect(bubbleRect, 6, 6, paint);
					paint.setStyle(Paint.Style.FILL);
					// bubbleOffset holds the character offset of the first visible line. Clearing
					// the text resets both counters so the next message starts from zero.
					tempText = cellData[4][drawnCell][6].substring(bubbleOffset[drawnCell]);   
					drawY2 =paint.breakText(tempText, true, bubbleWidth,null);  		    		
					canvas.drawText(tempText.substring(0,drawY2),drawX,drawY3-lineSpacing-descentOffset,paint);    
					tempText = tempText.substring(drawY2);  		    		    	    
					colorIndex =paint.breakText(tempText, true,bubbleWidth,null);  
					canvas.drawText(tempText.substring(0,colorIndex),drawX,drawY3-descentOffset,paint);  
					if (bubbleTicks[drawnCell]<10){    
						bubbleTicks[drawnCell]++;
					}else if (colorIndex<tempText.length()){
						bubbleOffset[drawnCell]+=drawY2;
						bubbleTicks[drawnCell]=0;
					}else{
						cellData[4][drawnCell][6]=null;
						bubbleTicks[drawnCell]=0;
						bubbleOffset[drawnCell]=0;
					}    
				}
			} else if (actionDone&&screenState!=6) {
				tempText = cellData[drawnPage][drawnCell][1];
				if (tempText != null) {
					switch (tempText.charAt(0)) {//提示语颜色
					// A leading marker char picks the palette color and is stripped. Unmarked text
					// uses the fixed color -9289.
					case'*': colorIndex = colors[2];tempText = tempText.substring(1);break;
					case'x': colorIndex = colors[1];tempText = tempText.substring(1);break;
					case'o': colorIndex = colors[13];tempText = tempText.substring(1);break;
					case'$': colorIndex = colors[15];tempText = tempText.substring(1);break;
					default: colorIndex = -9289;break;
					}   	    				
					// A '.' forces a line break. Without one, text longer than 5 chars is split at
					// its middle. For example, a 7-char string splits 3/4.
					drawY2 = tempText.indexOf('.');
					if (drawY2 != -1) {
						altCode  = tempText.substring(drawY2+1);
						tempText = tempText.substring(0, drawY2);
					} else {
						drawY2 = tempText.length();
						if (drawY2 > 5) {
							drawY2 /= 2;
							altCode  = tempText.substring(drawY2);
							tempText = tempText.substring(0, drawY2);
						} else {
							altCode = null;
						}
					}	 
					drawY3 -= descentOffset;
					if (altCode != null) {// 双排
						// drawY2 is not read again inside this branch.
						drawY2 /= 2;
						paint.setColor(colors[0]);
						// The four offset draws in palette[0] form a one-pixel outline behind the
						// colored text.
						canvas.drawText(tempText, drawX-1,drawY3-lineSpacing, paint);
						canvas.drawText(tempText, drawX+1,drawY3-lineSpacing, paint);
						canvas.drawText(tempText, drawX,drawY3-lineSpacing-1, paint);
						canvas.drawText(tempText, drawX,drawY3-lineSpacing+1, paint);
						paint.setColor(colorIndex);
						canvas.drawText(tempText, drawX,drawY3-lineSpacing, paint);

						paint.setColor(colors[0]);
						canvas.drawText(altCode, drawX-1,drawY3, paint);
						canvas.drawText(altCode, drawX+1,drawY3, paint);
						canvas.drawText(altCode, drawX,drawY3-1, paint);
						canvas.drawText(altCode, drawX,drawY3+1, paint);
						paint.setColor(colorIndex);
						canvas.drawText(altCode, drawX,drawY3, paint);
					}else {
						paint.setColor(colors[0]);
						canvas.drawText(tempText, drawX-1,drawY3, paint);
						canvas.drawText(tempText, drawX+1,drawY3, paint);
						canvas.drawText(tempText, drawX,drawY3-1, paint);
						canvas.drawText(tempText, drawX,drawY3+1, paint);
						paint.setColor(colorIndex);
						canvas.drawText(tempText, drawX,drawY3, paint);
					}  
					if (drawnPage == 4 && markedCell == drawnCell && animFrame % 3 > 0) {
						canvas.drawBitmap(mkpBitmap, drawX-mkpBitmap.getWidth()/2, drawY3-mkpBitmap.getHeight()+descentOffset, null);
					}
				}
			}
			if (drawnPage == 4 && drawnCell == activeCell && battleMode > 0) {//战斗提示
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
				spriteBitmap  =item0Bitmap;	
			}
			canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-spriteBitmap.getHeight()/2, null);
		}else  {
			debugStep = 143;
			if (kind=='u'||kind=='t'){
				tempText = tempText.substring(0,2)+(char)(animFrame%(tempText.charAt(2)-96)+97);
			}
			if (loadImage(tempText)) {
				debugStep = 144;
				drawX2 = spriteBitmap.getHeight();
				// drawX2 is set to this image's height so the layers and the label above align
				// with it. Layers up to the first null are drawn over it.
				canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawX2/4-spriteBitmap.getHeight()/2, null);
				debugStep = 145;  
				for (drawY2 = 7; drawY2 < lastCellSlot; drawY2++) {
					altCode = cellData[drawnPage][drawnCell][drawY2];
					if (altCode != null) {
						cellCode=altCode.charAt(0);
						if (cellCode=='u'||cellCode=='t'){
							altCode = altCode.substring(0,2)+(char)(animFrame%(altCode.charAt(2)-96)+97);
						}
						if(loadImage(altCode)){
							canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-drawX2/4-spriteBitmap.getHeight()/2, null);
						}
					}else {
						break;
					}
				}
				debugStep = 146;
			}else {
				debugStep = 147;
				drawX2 = item0Bitmap.getHeight();
				canvas.drawBitmap(item0Bitmap, drawX-item0Bitmap.getWidth()/2, drawY-drawX2, null);
			}
			// This test sees tempText after any frame suffix was applied. Only "s0" cells get the
			// name label above the image.
			if (tempText.startsWith("s0")) {
				tempText = cellData[drawnPage][drawnCell][1];
				if (tempText != null) {
					paint.setColor(colors[0]);
					canvas.drawText(tempText, drawX-1,drawY-drawX2-descentOffset, paint);
					canvas.drawText(tempText, drawX+1,drawY-drawX2-descentOffset, paint);
					canvas.drawText(tempText, drawX,drawY-drawX2-1-descentOffset, paint);
					canvas.drawText(tempText, drawX,drawY-drawX2+1-descentOffset, paint);
					paint.setColor(-9289);
					canvas.drawText(tempText, drawX,drawY-drawX2-descentOffset, paint);
				}   	    				
			}
		}	
		debugStep = 57;  
		if (drawnPage == 4) {
			if (emoteTicks[drawnCell] > 0){
				debugStep = 571;
				tempText = emoteCodes[drawnCell].substring(0,2);
				// The frame count is the third char minus 'a', and the frame advances every 3
				// ticks of emoteTicks. The suffix '0' is then appended. A third char of 'a' or
				// lower leaves a zero or negative modulus.
				tempText = tempText+(char)(emoteTicks[drawnCell]/3%(emoteCodes[drawnCell].charAt(2)-97)+97)+'0';
				debugStep = 572;
				if(loadImage(tempText)){
					canvas.drawBitmap(spriteBitmap, drawX-spriteBitmap.getWidth()/2, drawY-spriteBitmap.getHeight(), null);
				}				
				debugStep = 573;
			}
			// Markers blink by skipping every frame where animFrame%3 is 0.
			if (pushedCell == drawnCell&&animFrame % 3 > 0){
				canvas.drawBitmap(mkpBitmap, drawX-mkpBitmap.getWidth()/2, drawY-mkpBitmap.getHeight(), null);
			}
		} 
		debugStep = 58;  
	}


	/**
	 * Answers true only when the current cell has a non-empty last slot. The first branch reads
	 * charAt(1) of slot 0 and charAt(0) of slots 7 and 8, so those entries must be non-empty
	 * whenever the last slot is set.
	 */
	private boolean isOverlayBehind() {
		boolean r = false;
		if (cellData [drawnPage][drawnCell][lastCellSlot] != null &&
				cellData [drawnPage][drawnCell][lastCellSlot].length () != 0) {
			if (cellData [drawnPage][drawnCell][0].charAt (1) > 'k' &&
					(cellData [drawnPage][drawnCell][7].charAt (0) == 'a' ||
					cellData [drawnPage][drawnCell][8].charAt (0) == 'a')) {
				switch (facing) {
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
				// With no bonus (bonusX 0), a set walkFrame wins over battleStance. Bonus kinds 1 to 4
				// all allow the same piece kinds, 1 and 3.
				switch (bonusX) {
				case 0:
					if (walkFrame != -1) {
						switch (facing) {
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
					if (battleStance == 1) {
						switch (facing) {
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
					switch (facing) {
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
					switch (facing) {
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
					switch (facing) {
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
					switch (facing) {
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
					switch (facing) {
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
	private String getOverlayKey() {
		String r;
		if (cellData [drawnPage][drawnCell][lastCellSlot] == null) {
			r = "";
		} else if (cellData [drawnPage][drawnCell][lastCellSlot].length () == 0) {
			r = "";
		} else {
			r = cellData [drawnPage][drawnCell][lastCellSlot];
			switch (facing) {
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
					if (walkFrame == -1) {
						if (battleStance == 1) {
							r += "a";
						} else {
							r += "0";
						}
					} else {
						// A walkFrame of 0 adds '2' and a walkFrame of 3 adds '5'. A walkFrame of -1 falls
						// back to 'a' or '0'.
						r += (char) (walkFrame + 50);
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
		// nextSprite and nextBattleUnit are not reset here. Each call resumes where the last one
		// stopped and draws only while the sprite's y stays above panelY, so callers draw in
		// bands.
		while (nextSprite < spriteCount) {
			drawY = pageY + sprites [nextSprite][3];
			if (drawY >= panelY) {
				break;
			}
			drawX = cellX + sprites [nextSprite][2];
			debugStep = 21;
			drawnPage = sprites [nextSprite][0];
			drawnCell = sprites [nextSprite][1];
			facing = sprites [nextSprite][7];
			walkFrame = sprites [nextSprite][10];
			dropOffset = sprites [nextSprite][9];
			battleStance = 0;
			// The bonus and blocked state applies only to the active cell of board row 4. Every
			// other cell draws with no bonus.
			if (drawnPage == 4 && drawnCell == activeCell) {
				bonusX = effectKinds [drawnCell];
				bonusY = effectTicks [drawnCell];
				if (battleMode == 1) {
					battleStance = 1;
				}
			} else {
				bonusX = 0;
				bonusY = 0;
			}
			tempText = cellData [drawnPage][drawnCell][0];
			if (tempText == null) {
				appendLog ("#PMON1");
			} else if (tempText.length () <= 0) {
				appendLog ("#PMON2");
			} else {
				drawCell ();
			}
			nextSprite ++;
		}
		debugStep = 27;
		// The loop also stops at the first battle slot whose field 1 is negative.
		while (nextBattleUnit < battleUnitCount && battleSlots [nextBattleUnit][1] >= 0) {
			angle = pageY + battleSlots [nextBattleUnit][3];
			if (angle >= panelY) {
				break;
			}
			debugStep = 270;
			drawX2 = battleSlots [nextBattleUnit][0];
			if (drawX2 < 0) {
				appendLog ("#Bbta" + drawX2 + "/" + nextBattleUnit + "@1");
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
					if (battleSlots [nextBattleUnit][6] < 0) {
						// Adds frameCount % 3 (0, 1 or 2) to the stored frame character, giving
						// three frames in turn. A non-negative frame n maps to the letter 'a' + n.
						drawY3 = tempText.charAt (2) + frameCount % 3;
					} else {
						drawY3 = battleSlots [nextBattleUnit][6] + 97;
					}
					tempText = tempText.substring (0, 2) + ((char) drawY3);
					if (loadImage (tempText)) {
						// The sprite is centred on its x and rests its bottom edge on the row's y.
						canvas.drawBitmap (spriteBitmap,
								cellX + battleSlots [nextBattleUnit][2] - spriteBitmap.getWidth () / 2,
								angle - spriteBitmap.getHeight (), null);
					}
				}
			}
			nextBattleUnit ++;
		}
	}
	/**
	 * Rewrites tempText in place. For kind 1 with a second character of 'k' or 'l' it sets
	 * tempText to null and returns early, so callers must check for null.
	 */
	private void applyPose() {
		switch (facing) {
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
			// Kinds 8 and above get no bonus or walkFrame suffix outside mode 2.
			if (facing < 8) {
				switch (bonusX) {
				case 0:
					if (walkFrame == -1) {
						if (battleStance == 1) {
							tempText += "a";
						} else {
							tempText += "0";
						}
					} else {
						tempText += (char) (walkFrame + 50);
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
		heroSprite = cellSprite [4][activeCell];
		// Move code 9 puts the piece straight onto its target cell: the drawn position equals the
		// target and the speed is doubled. Other codes run the stepping below.
		if (pendingDir == 9) {
			sprites [heroSprite][4] = columnX [currentCell % 7];
			sprites [heroSprite][5] = rowY [currentCell / 7];
			sprites [heroSprite][2] = sprites [heroSprite][4];
			sprites [heroSprite][3] = sprites [heroSprite][5];
			sprites [heroSprite][6] = ticksPerSecond / 2;
			sprites [heroSprite][7] = 9;
			sprites [heroSprite][9] = moveSpeed * 2;
			sprites [heroSprite][10] = 0;
			pendingDir = 0;
		} else {
			if (dragCell >= 0) {
				if (cellData [4][dragCell][0] != null &&
						cellData [4][dragCell][0].charAt (0) == 'a') {
					// Only a cell whose slot 0 starts with 'a' records the move direction in
					// cellFacing.
					cellFacing [4][dragCell] = pendingDir;
				}
				// step one cell on the 7x7 board, staying inside its edges
				switch (pendingDir) {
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
			sprites [heroSprite][4] = columnX [currentCell % 7];
			sprites [heroSprite][5] = rowY [currentCell / 7];
			// When the target cell is occupied and is not the start cell, the target point is
			// nudged half an offset, so the piece stops short of the occupant.
			if (currentCell != activeCell &&
					cellData [4][currentCell][0] != null) {
				switch (pendingDir) {
				case 1:
					sprites [heroSprite][5] += cellHeight / 2;
					sprites [heroSprite][4] += cellWidth / 2;
					break;
				case 3:
					sprites [heroSprite][4] += cellWidth / 2;
					break;
				case 5:
					sprites [heroSprite][4] -= cellWidth / 2;
					break;
				case 7:
					sprites [heroSprite][5] -= cellHeight / 2;
					sprites [heroSprite][4] -= cellWidth / 2;
					break;
				default:
					break;
				}
			}
			if (pendingDir == 3) {
				// The drawn position (fields 2 and 3) starts two board offsets away from the
				// target (fields 4 and 5) along the move axis. Field 6 holds the remaining frames.
				sprites [heroSprite][2] = sprites [heroSprite][4] + cellWidth * 2;
			} else if (pendingDir == 5) {
				sprites [heroSprite][2] = sprites [heroSprite][4] - cellWidth * 2;
			} else {
				sprites [heroSprite][2] = sprites [heroSprite][4];
			}
			if (pendingDir == 1) {
				sprites [heroSprite][3] = sprites [heroSprite][5] + cellHeight * 2;
			} else if (pendingDir == 7) {
				sprites [heroSprite][3] = sprites [heroSprite][5] - cellHeight * 2;
			} else {
				sprites [heroSprite][3] = sprites [heroSprite][5];
			}
			sprites [heroSprite][6] = ticksPerSecond / 2;
			sprites [heroSprite][7] = pendingDir;
			sprites [heroSprite][10] = 0;
			pendingDir = 0;
		}
		} catch (Exception ex) {
			// Any failure inside the move, for example a cell index of -1, is only logged. The
			// substring(10) call assumes the exception text is at least 10 characters long.
			appendLog ("#SSA-" + ex.toString ().substring (10));
		}
	}
	private void rotateTowardTarget() {
		if (mapName.equals (targetArea)) {
			deltaX = targetX - mapX;
			deltaY = targetY - mapY;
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
						angle = (int) (Math.atan ((double) deltaY / deltaX) * 180 / Math.PI) + 360;
					} else {
						angle = (int) (Math.atan ((double) deltaY / deltaX) * 180 / Math.PI);
					}
				} else {
					angle = (int) (Math.atan ((double) deltaY / deltaX) * 180 / Math.PI) + 180;
				}
				Matrix matrix = new Matrix ();
				matrix.postRotate (angle);
				targetIcon = Bitmap.createBitmap (
						baseBitmap, 0, 0, baseBitmap.getWidth (), baseBitmap.getHeight (), matrix, true);
				// distance scaled by 100
				angle = (int) Math.sqrt ((deltaX * deltaX + deltaY * deltaY) * 10000.0);
				targetIconDx = deltaX * focusIndex * 200 / angle;
				targetIconDy = deltaY * focusIndex * 200 / angle;
			}
		} else {
			focusIndex = -2;
		}
	}
	private void resetQuest() {
		questText = null;
		targetArea = "";
		markedName = "";
		currentTitle = null;
		targetX = 0;
		targetY = 0;
		focusIndex = -2;
		markedCell = -1;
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
			if (phase == 2) {
				// Once logged in, lines go into a ring of bufferSize entries. receivedCount keeps
				// counting, and the modulo wraps the slot, so entry 512 overwrites entry 0.
				messageBuffer [receivedCount % bufferSize] = lineText;
				receivedCount ++;
			} else {
				// login succeeded
				if (lineText.startsWith ("LS")) {
					// Everything below resets the session state before phase becomes 2, so
					// the first line after login is already buffered as a message.
					connectionText = "\u767b\u5f55\u6210\u529f\uff01";
					chatHead [1] = 0;
					deltaX = 0;
					while (deltaX < historySize) {
						chatHistory [1][deltaX] = "";
						deltaX ++;
					}
					deltaX = 0;
					while (deltaX < 10) {
						battleSlots [deltaX][0] = -1;
						buttonTexts [7][deltaX] = null;
						buttonTexts [8][deltaX] = null;
						buttonTexts [9][deltaX] = null;
						deltaX ++;
					}
					buttonTexts [7][10] = null;
					buttonTexts [8][10] = null;
					buttonTexts [9][10] = null;
					screenState = 0;
					battleUnitCount = 0;
					menuShownTick = 0;
					busyTicks = 0;
					battleMode = 0;
					chatChannel = 5;
					stripLines [0] = "";
					stripLines [1] = "";
					toastUntil = 0;
					downloadQueue = "";
					pendingDir = 0;
					homeCell = 24;
					pushedCell = -1;
					dragCell = -1;
					cancelFlag = false;
					confirmFlag = false;
					chatMuted = false;
					battleMenuOpen = false;
					resetQuest ();
					mapIcon = "";
					logCount = 0;
					countdownEnd = System.currentTimeMillis () / 1000L;
					cooldownEnd = System.currentTimeMillis () / 1000L;
					active = true;
					phase = 2;
					activity.onLoginSuccess ();
					return;
				}
				// login failed
				if (lineText.startsWith ("LF")) {
					connectionText = lineText.substring (2);
					if (connectionText.indexOf ("\u5bc6\u7801\u9519") != -1) {
						chatLine = connectionText;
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
		// Music is paused only when leaving the logged-in screen, and bgmFile is cleared so
		// it will be reloaded later.
		if (phase == 2 && musicOn) {
			if (mediaPlayer.isPlaying ()) {
				mediaPlayer.pause ();
			}
			if (bgmFile != null) {
				musicPlaying = false;
				bgmFile = null;
			}
		}
		active = false;
		clickedId = -1;
		if (replyReady) {
			activity.hideInput ();
			replyReady = false;
		}
		phase = 0;
	}
	private boolean moveUp () {
		boolean moved = false;
		// The top row (cells 0 to 6) moves onto the neighbouring board. Adding 42 gives the same
		// column on its bottom row.
		if (currentCell < 7) {
			if (heroPage == 4 && busyTicks <= 0 && screenState != 1) {
				if (pushedCell >= 0) {
					toastText = "\u4e0d\u8981\u8fdc\u79bb\u4f60\u63a8\u7684\u4e1c\u897f\uff0c\u6309\u901f\u79fb\u63a8\u7740\u8d70";
					toastUntil = frameCount + ticksPerSecond * 2;
				} else {
					homeCell = currentCell + 42;
					if (cellData [1][homeCell][0] == null) {
						queueCommand ("2\n");
					} else {
						if (!avoidCollision) {
							// When avoidCollision is off, the send goes out, the slot is adjusted and
							// the method returns false without moving.
							queueCommand ("2 1" + homeCell + "\n");
							if (currentCell == 0) {
								homeCell ++;
								return moved;
							}
							homeCell --;
							return moved;
						}
						queueCommand ("2\n");
						if (currentCell == 0) {
							homeCell ++;
						} else {
							homeCell --;
						}
					}
					// The move runs now only when both queue entries are empty. Otherwise it is
					// left pending in blockedDir.
					if (pageEdges [4][0] == null && pageEdges [1][3] == null) {
						heroPage = 1;
						moved = walkTo (homeCell, 1);
					} else {
						blockedDir = 1;
					}
				}
			}
		} else {
			moved = walkTo (currentCell - 7, 1);
		}
		return moved;
	}

	public final void recalcLayout() {
		computeLayout ();
		boardBottom = viewHeight - lineSpacing * 3;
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
	public final void submitReply(String text) {
		// Empty text with no buffered command sends "n". Empty text with a buffered command only
		// clears busyTicks and drops that buffer.
		if (text.length () == 0) {
			if (replyPrefix == null) {
				command = "n\n";
			} else {
				busyTicks = 0;
			}
		} else {
			String prefix;
			if (replyPrefix != null) {
				prefix = replyPrefix;
			} else {
				prefix = "";
			}
			// one assignment: the socket thread sends and clears command as soon as it is set
			command = prefix + "\n<U>" + text + "\n";
			busyTicks = 1;
		}
		replyPrefix = null;
		replyReady = false;
	}

	/**
	 * @param fileName
	 * @param detail
	 */
	public final void reportError(String fileName, String detail) {
		if (fileName.length () == 4) {
			appendLog ("#I" + fileName + detail);
		} else {
			if (fileName.charAt (0) == 'm') {
				appendLog ("#Xm0-" + fileName);
			} else {
				appendLog ("#R0-" + fileName);
			}
		}
	}

	/**
	 * @param fileName
	 * @param data
	 * @param size
	 */
	public final void onDownloaded(String fileName, byte[] data, int size) {
		Bitmap bitmap;
		// Four-character names are decoded as images. Names starting 'i' to 'q' are also listed in
		// cacheKeys. Names starting '0' are cached but not written to disk.
		if (fileName.length () == 4) {
			try {
				bitmap = BitmapFactory.decodeByteArray (data, 0, size);
				if (bitmap == null) {
					appendLog ("#IDCF-" + fileName);
				} else {
					if (fileName.charAt (0) >= 'i' && fileName.charAt (0) <= 'q') {
						cacheKeys += fileName + ",";
					}
					bitmapCache.put (fileName, bitmap);
					// Only names without path separators, NUL or dot directories are written.
					if (fileName.charAt (0) != '0' && isPlainFileName (fileName)) {
						activity.writeFile (fileName, data);
					}
				}
			} catch (Exception ignored) {}
		} else {
			// A music file that matches the pending track starts it as soon as it arrives, unless
			// something is already playing.
			if (fileName.indexOf (".mp3") != -1 && isPlainFileName (fileName)) {
				activity.writeFile (fileName, data);
				if (fileName.equals (pendingMusic)) {
					if (!musicPlaying) {
						loadMusicFile ();
					}
				}
			}
		}
	}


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
					if (frameCount == ticksPerSecond * 20) {
						connection.active = false;
						connectionText = "连接超时，请检查网络";
					}
					// Repaints twice a second while connecting, which drives the dot animation in
					// onDraw.
					if (frameCount * 2 % ticksPerSecond == 0) {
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
				if (skippedTicks <= 0) {
					skippedTicks = 1;
					appendLog("#TB");
				} else if (skippedTicks > 9) {
					busy = false;
					skippedTicks = 0;
					appendLog("#TB-E");
				} else {
					skippedTicks++;
				}
				return;
			}

			skippedTicks = 0;
			busy = true;
			traceStep = 0;
			animFrame = frameCount / 2 / 3;

			if (!downloading && downloadQueue.length() > 0) {
				// downloadQueue holds 4-character keys separated by one character, so each pass takes
				// one key and drops five characters. A remainder shorter than four characters
				// throws, and the outer catch logs it.
				downloadKey = downloadQueue.substring(0, 4);
				new ImageDownloadThread(this, downloadKey);
				downloadQueue = downloadQueue.substring(5);
				requestedKeys = new StringBuilder(requestedKeys).append(downloadKey).append(",").toString();
			}

			// A press held longer than 200 ms becomes a drag, with vibration unless vibrateMode is
			// 3.
			if (pressStartMs > 0L && !dragging && System.currentTimeMillis() - pressStartMs > 200L) {
				dragging = true;
				if (vibrateMode != 3) {
					vibrate(4);
				}
			}

			traceStep = 1;
			// The network bookkeeping below runs once per second.
			if (frameCount % ticksPerSecond == 0) {
				if (busyTicks != 0) {
					// busyTicks counts seconds spent waiting for a reply. After more than 30 the
					// connection is rebuilt, and busy is cleared here because this path returns
					// early.
					if (busyTicks > 30) { // 连接超时
						disconnect();
						connect();
						connectionText = "重连中……";
						postInvalidate();

						busy = false;
						return;
					}

					if (!replyReady && screenState != 4) {
						busyTicks++;
					}
				} else {
					tickCount++;
					if (screenState == 1 && actionType == -1) {
						// On page 1 with no action, a full minute without sending queues "n" and
						// leaves the page.
						if (frameCount - menuShownTick > ticksPerSecond * 60) {
							queueCommand("n\n");
							screenState = 0;
						}
					} else {
						outgoingBuffer = "";
						if (logCount > 0 && tickCount % 3 == 0) {
							outgoingBuffer = new StringBuilder(outgoingBuffer).append("y W").append(logText).append("\n").toString();
							logText = "";
							logCount = 0;
						}
						// cellData[4][currentCell] is indexed before the check completes, so
						// currentCell must be a valid index whenever it differs from activeCell.
						if (currentCell != activeCell && tickCount % 6 == 0 && cellData[4][currentCell][0] == null) {
							outgoingBuffer = new StringBuilder(outgoingBuffer).append("d ").append(currentCell).append("\n").toString();
						}

						// "l" is sent about every 18 seconds, and tickCount restarts from 0
						// afterwards.
						if (tickCount > 17) {
							outgoingBuffer = new StringBuilder(outgoingBuffer).append("l\n").toString();
							tickCount = 0;
						}

						if (outgoingBuffer.length() > 0) {
							queueCommand(outgoingBuffer);
							// Starts busyTicks at 3 rather than 1, so after a send the rebuild
							// happens about 28 seconds later instead of 30.
							busyTicks = 3;
						}
					}
				}
			}

			traceStep = 2;
			if (!active) {
				try {
					debugStep = 1000;
					for (loopIndex = spriteCount; loopIndex > 0;) {
						loopIndex--;
						// Column 6 of sprites is a countdown: -2 means waiting for input, a
						// positive value means frames left in a move, and 0 means the move just
						// ended. Columns 2 and 3 hold the current X and Y, and columns 4 and 5
						// hold the target X and Y.
						if (sprites[loopIndex][0] == 4 && sprites[loopIndex][1] == activeCell) {
							debugStep = 1001;
							if (sprites[loopIndex][6] == -2) {
								if (pressStartMs <= 0L && freezeTicks <= 0) {
									sprites[loopIndex][6] = -1;
								} else if (System.currentTimeMillis() - pressStartMs >= 200L) {
									tempFlag = false;
									switch (currentDir) {
									case 1:
										tempFlag = moveUp();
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
										sprites[loopIndex][6] = ticksPerSecond / 5;// 重新等待
									}
								}
							// 向目标位置移动
							} else if (sprites[loopIndex][6] > 0) {
								debugStep = 1002;
								if (sprites[loopIndex][7] > 8) {
									if (sprites[loopIndex][0] == 4) {
										sprites[loopIndex][9] -= moveSpeed * 4 / ticksPerSecond;
									} else {
										sprites[loopIndex][9] += moveSpeed * 4 / ticksPerSecond;
									}
								} else {
									// Integer division covers the remaining distance in equal
									// shares, and this step is always taken while column 6 is
									// above 0, so it never divides by zero.
									sprites[loopIndex][2] += (sprites[loopIndex][4] - sprites[loopIndex][2]) / sprites[loopIndex][6];
									sprites[loopIndex][3] += (sprites[loopIndex][5] - sprites[loopIndex][3]) / sprites[loopIndex][6];
									if (frameCount % 2 == 0) {
										// Column 10 is an animation frame that cycles 0 to 5 every
										// two ticks.
										sprites[loopIndex][10]++;
										if (sprites[loopIndex][10] == 6) {
											sprites[loopIndex][10] = 0;
										}
									}
								}
								sprites[loopIndex][6]--;
							} else if (sprites[loopIndex][6] == 0) {
								if (pressStartMs <= 0L && freezeTicks <= 0) {
									sprites[loopIndex][10] = -1;
									if (pageStatus[4] == 1 && blocked[sprites[loopIndex][0]][sprites[loopIndex][1]] != 1 || sprites[loopIndex][7] > 8) {
										sprites[loopIndex][7] = 0;
									}
								} else {
									debugStep = currentDir;
									tempFlag = false;
									switch (currentDir) {
									case 1:
										tempFlag = moveUp();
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
										sprites[loopIndex][2] += (sprites[loopIndex][4] - sprites[loopIndex][2]) / sprites[loopIndex][6];
										sprites[loopIndex][3] += (sprites[loopIndex][5] - sprites[loopIndex][3]) / sprites[loopIndex][6];
									} else {
										sprites[loopIndex][6] = ticksPerSecond / 5;// 重新等待
									}
									if (frameCount % 2 == 0) {
										sprites[loopIndex][10]++;
										if (sprites[loopIndex][10] == 6) {
											sprites[loopIndex][10] = 0;
										}
									}
								}
								sprites[loopIndex][6]--;
							}
						} else { // 非我方的其它移动
							debugStep = 1005;
							if (sprites[loopIndex][6] > 0) {
								debugStep = 1006;
								if (sprites[loopIndex][7] > 8) {
									if (sprites[loopIndex][0] == 4) {
										sprites[loopIndex][9] -= moveSpeed * 4 / ticksPerSecond;
									} else {
										sprites[loopIndex][9] += moveSpeed * 4 / ticksPerSecond;
									}
								} else {
									tempFlag = false;
									deltaX = sprites[loopIndex][4] - sprites[loopIndex][2];
									// Moves at least 3 pixels per tick, and snaps to the target
									// once within 3 pixels. For example, a distance of 10 with 5
									// ticks left gives a step of 2, which is raised to 3.
									if (Math.abs(deltaX) > 3) {
										angle = deltaX / sprites[loopIndex][6];
										if (Math.abs(angle) < 3) {
											angle = (deltaX > 0 ? 3 : -3);
										}
										sprites[loopIndex][2] += angle;
									} else {
										tempFlag = true;
										sprites[loopIndex][2] = sprites[loopIndex][4]; // X到达目标位置
									}

									deltaX = sprites[loopIndex][5] - sprites[loopIndex][3];
									if (Math.abs(deltaX) > 3) {
										angle = deltaX / sprites[loopIndex][6];
										if (Math.abs(angle) < 3) {
											angle = (deltaX > 0 ? 3 : -3);
										}
										sprites[loopIndex][3] += angle;
									} else {
										if (tempFlag) { // X、Y均已到达目标位置
											// Once both axes have arrived, the countdown is set to
											// 1 so that the decrement below ends the move on this
											// tick.
											sprites[loopIndex][6] = 1;
										}
										sprites[loopIndex][3] = sprites[loopIndex][5]; // Y到达目标位置
									}

									if (frameCount % 2 == 0) {
										sprites[loopIndex][10]++;
										if (sprites[loopIndex][10] == 6) {
											sprites[loopIndex][10] = 0;
										}
									}
								}
								sprites[loopIndex][6]--;
							} else {
								// When column 8 is empty the move is finished: the board slot is
								// freed and the result is reported. Otherwise column 8 is queued
								// as the next move in column 7, and it runs faster, over half a
								// second, when its value is above 7.
								if (sprites[loopIndex][8] <= 0) {
									debugStep = 10080;
									errorStep = 10;
									deltaX = sprites[loopIndex][0];
									angle = sprites[loopIndex][1];
									if (deltaX == 9) {
										cellData[9][angle][0] = null;
									} else {
										cellSprite[deltaX][angle] = -1;
										if (sprites[loopIndex][7] <= 8 && pageStatus[deltaX] != 1) {
											cellFacing[deltaX][angle] = sprites[loopIndex][7];
										} else {
											cellFacing[deltaX][angle] = 0;
										}
									}

									removeSprite(loopIndex);
								} else {
									debugStep = 1007;
									if (sprites[loopIndex][8] > 7) {
										sprites[loopIndex][6] = ticksPerSecond / 2;
									} else {
										sprites[loopIndex][6] = ticksPerSecond;
									}

									sprites[loopIndex][7] = sprites[loopIndex][8];
									sprites[loopIndex][8] = 0;
									sprites[loopIndex][9] = 0;
									sprites[loopIndex][10] = 0;
								}
							}
						}
					}
					debugStep = 2000;
					for (loopIndex = 0; loopIndex < battleUnitCount; loopIndex++) {
						if (battleSlots[loopIndex][0] < 0) {
							// A negative owner in column 0 is only logged, and that slot is not
							// advanced.
							appendLog(new StringBuilder("#Bbta").append(battleSlots[loopIndex][0]).append("/").append(loopIndex).append("@2").toString());
						} else if (battleSlots[loopIndex][1] >= 0) {
							debugStep = 2001;
							if (battleSlots[loopIndex][1] <= 0) {
								battleSlots[loopIndex][3] = viewHeight;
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
					// movement helpers, since debugStep is set to currentDir just before the
					// move call.
					if (debugStep < 1000) {
						appendLog(new StringBuilder("#AS:").append(debugStep).append(",").append(currentDir).append(",").append(heroPage).append(",").append(currentCell).append(",").append(homeCell).append(",").append(e.toString().substring(10)).toString());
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
					highlightPage = -1;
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
			for (loopIndex = cellsPerPage; loopIndex > 0;) {
				loopIndex--;
				if (emoteTicks[loopIndex] > 0) {
					emoteTicks[loopIndex]--;
				}
				if (effectTicks[loopIndex] > 0) {
					effectTicks[loopIndex]--;
					if (effectTicks[loopIndex] == 0) {
						effectKinds[loopIndex] = 0;
					}
				}
			}

			traceStep = 3;
			if (phase == 2) {
				// queueStart and receivedCount only grow. Messages sit in a ring of bufferSize
				// slots, so a producer running more than bufferSize messages ahead overwrites ones
				// not yet handled.
				for (; queueStart < receivedCount; queueStart++) {
					try {
						handleCommand(messageBuffer[queueStart % bufferSize]);
					} catch (Exception e) {
						appendLog(new StringBuilder("#G").append(messageBuffer[queueStart % bufferSize]).append(",").append(e.toString().substring(10)).toString());
					}
				}
			}

			traceStep = 4;
			if (!active && !layoutFrozen) {
				// 按Y坐标冒泡排序
				for (loopIndex = spriteCount - 1; loopIndex > 0;) {
					tempFlag = true;
					for (deltaX = 1; deltaX <= loopIndex; deltaX++) {
						angle = deltaX - 1;
						if (sprites[angle][3] > sprites[deltaX][3]) {
							cellSprite[sprites[deltaX][0]][sprites[deltaX][1]] = angle;
							cellSprite[sprites[angle][0]][sprites[angle][1]] = deltaX;
							swapPieceRows(deltaX, angle);
							tempFlag = false;
						}
					}
					if (tempFlag) {
						break;
					}
					loopIndex--;
				}

				traceStep = 5;
				try {
					// 按Y坐标冒泡排序
					for (loopIndex = battleUnitCount - 1; loopIndex > 0;) {
						tempFlag = true;
						for (deltaX = 1; deltaX <= loopIndex; deltaX++) {
							angle = deltaX - 1;
							traceStep = 51;
							if (battleSlots[angle][3] > battleSlots[deltaX][3]) {
								traceStep = 52;
								if (battleSlots[angle][0] == activeCell) {
									traceStep = 53;
									cellSprite[4][battleSlots[deltaX][0]] = -10 - angle;
									traceStep = 54;
									heroBattleSlot = deltaX;
								} else if (battleSlots[deltaX][0] == activeCell) {
									traceStep = 55;
									heroBattleSlot = angle;
									cellSprite[4][battleSlots[angle][0]] = -10 - deltaX;
									traceStep = 56;
								} else {
									traceStep = 57;
									cellSprite[4][battleSlots[deltaX][0]] = -10 - angle;
									traceStep = 58;
									cellSprite[4][battleSlots[angle][0]] = -10 - deltaX;
								}
								traceStep = 59;
								swapBattleRows(deltaX, angle);
								traceStep = 591;
								tempFlag = false;
							}
						}
						if (tempFlag) {
							break;
						}
						loopIndex--;
					}
				} catch (Exception e) {
					appendLog(new StringBuilder("#BSort-").append(traceStep).append(",").append(battleUnitCount).append(",").append(loopIndex).append(",").append(deltaX).append("/").append(battleSlots[deltaX][0]).append("/").append(battleSlots[angle][0]).append(",").append(e.toString().substring(10)).toString());
				}

				traceStep = 6;
				// While waiting for a reply, the full frame is drawn only once per second.
				if (!drawingSuspended && (!replyReady || frameCount % ticksPerSecond <= 0)) {
					try {
						drawFrame();
					} catch (Exception e) {
						if (debugStep == 0) {
							appendLog(new StringBuilder("#P0,").append(activeCell).append(",").append(e.toString().substring(10)).toString());
						} else if (debugStep == 21) {
							appendLog(new StringBuilder("#P21,").append(active).append(",").append(activeCell).append(",").append(cellSprite[4][activeCell]).append(",").append(nextSprite).append(",").append(sprites[nextSprite][0]).append("|").append(sprites[nextSprite][1]).append(",").append(e.toString().substring(10)).toString());
						} else if (debugStep == 51) {
							appendLog(new StringBuilder("#P51,").append(drawnPage).append("|").append(drawnCell).toString());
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
			appendLog(new StringBuilder("#T").append(traceStep).append(",").append(busy).append(",").append(active).append(",").append(e.toString().substring(10)).toString());
		}
	}

	/**
	 * During play, a lost connection reconnects straight away. Otherwise the text is kept for the
	 * phase 0 screen, which asks the user to retry.
	 */
	public final void onConnectionFailed(String text) {
		boolean wasPlaying = (phase == 2);
		disconnect();
		if (wasPlaying) {
			connect();
		} else {
			connectionText = text;
		}
	}

	public final void resetChannels() {
		for (int i = 0; i < channelCount; i++) {
			channelUnread[i] = false;
			chatHead[i] = 0;
			for (int j = 0; j < historySize; j++) {
				chatHistory[i][j] = "";
			}
		}
	}

	public final void connect() {
		// Stops the old thread before a new one replaces it.
		if (connection != null && connection.running) {
			connection.active = false;
			connection.running = false;
		}

		phase = 1;
		// The handshake line is built as accountId_password_flag_deviceInfo_width_height, ending with
		// a newline. The flag is 6 after a load failure and 0 otherwise.
		selectedText = new StringBuilder(loginPrefix).append(activity.accountId).append("_").append(activity.passwordText).toString();
		if (activity.firstLaunch) {
			selectedText = new StringBuilder(selectedText).append("_6_").toString();
		} else {
			selectedText = new StringBuilder(selectedText).append("_0_").toString();
		}

		selectedText = new StringBuilder(selectedText).append(deviceInfo).append("_").append(viewWidth).append("_").append(viewHeight).append("\n").toString();
		connectionText = "连接中，请稍候";
		connection = new SocketThread(this, selectedText);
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
			canvas.drawBitmap(screenBitmap, 0.0F, 0.0F, null);
			switch (phase) {
			case 0:
				canvas.drawARGB(100, 0, 0, 0);
				paint.setColor(colors[15]);
				paint.setTextSize(fontSizeUI);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(connectionText, centerX, centerY - fontDescent, paint);
				canvas.drawText("重连：点击屏幕左半、或左方向键", centerX, centerY + lineHeight - fontDescent, paint);
				canvas.drawText("退出：点击屏幕右半、或右方向键", centerX, centerY + lineHeight * 2 - fontDescent, paint);
				break;
			case 1:
				canvas.drawARGB(100, 0, 0, 0);
				paint.setColor(colors[15]);
				paint.setTextSize(fontSizeUI);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(connectionText, centerX, centerY - fontDescent, paint);
				// 连接中的省略号动画
				dotsText = "...";
				// Draws 4 to 9 dots in total, with one dot added every half second.
				dotCount = frameCount * 2 / ticksPerSecond % 6 + 1;
				while (dotCount > 0) {
					dotCount--;
					dotsText = new StringBuilder(dotsText).append(".").toString();
				}
				canvas.drawText(dotsText, centerX, centerY + lineHeight - fontDescent, paint);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			appendLog("#p" + e.toString().substring(10));
		}
	}


	@Override public final boolean onKeyDown(int keyCode, KeyEvent event) { errorCode = keyCode + 5000;
		// Keys are swallowed while a touch, a pending reply, an active action, a held direction or
		// a held back key is in progress. This keeps key input from mixing with those states.
		try { if ((downX >= 0 && downY >= 0) || replyReady || active || currentDir != 0 || backDownTick > 0) return true; // busy: ignore keys
			switch (keyCode) {
				// Single-letter and menu commands are sent only on the board screen (0). The
				// movement keys also work on the items screen (3).
				case 33: if (screenState == 0) queueCommand("0 4\n"); return true; // E
				// The direction commands 2, 4, 6 and 8 follow numeric-keypad directions.
				// pendingDir is set just before each one is queued.
				case 51: if (screenState != 0 && screenState != 3) return true; pendingDir = 1; queueCommand("2\n"); return true; // W: up
				case 29: if (screenState != 0 && screenState != 3) return true; pendingDir = 3; queueCommand("4\n"); return true; // A: left
				case 32: if (screenState != 0 && screenState != 3) return true; pendingDir = 5; queueCommand("6\n"); return true; // D: right
				case 47: if (screenState != 0 && screenState != 3) return true; pendingDir = 7; queueCommand("8\n"); return true; // S: down
				case 37: if (screenState == 0) queueCommand("0 6\n"); return true; // I
				case 82: // menu key
					if (screenState == 0) { actionType = 11; actionStep = 4; openMenu(); } return true;
				case 45: if (screenState == 0 && questText != null) queueCommand("01\n"); return true; // Q
				case 44: // P
					if (screenState == 0) { actionType = 10; actionStep = 4; openMenu(); } return true;
				case 31: if (screenState == 2) { screenState = 0; return true; } // C: toggle chat
					if (screenState == 0) { screenState = 2; lineIndex = chatHead[chatChannel]; } return true;
				case 41: if (screenState == 3) { screenState = 0; return true; } // M: toggle items
					if (screenState == 0) { offsetX = 0; offsetY = 0; screenState = 3; } return true;
				case 23: confirmAction(); return true; // D-pad center
				// Enter opens chat input for the current channel. replyReady then blocks keys and
				// touches until the reply is handled.
				case 66: if (screenState == 0) { replyPrefix = "c " + chatChannel + "\n"; chatLine = channelNames[chatChannel]; replyReady = true; activity.showInput(); } return true; // Enter
				// D-pad and Delete reuse the touch handler by posing as button ids. clickedId goes
				// back to -1 so no stale id remains.
				case 21: clickedId = 16; processInput(); clickedId = -1; return true; // D-pad left
				case 20: clickedId = 15; processInput(); clickedId = -1; return true; // D-pad down
				case 22: clickedId = 17; processInput(); clickedId = -1; return true; // D-pad right
				case 19: clickedId = 14; processInput(); clickedId = -1; return true; // D-pad up
				case 67: clickedId = 11; processInput(); clickedId = -1; return true; // Del
				case KeyEvent.KEYCODE_1: if (screenState == 0 && buttonTexts[8][0] != null) queueCommand("g 1\n"); return true;
				case KeyEvent.KEYCODE_2: if (screenState == 0 && buttonTexts[8][1] != null) queueCommand("g 2\n"); return true;
				case KeyEvent.KEYCODE_3: if (screenState == 0 && buttonTexts[8][2] != null) queueCommand("g 3\n"); return true;
				case KeyEvent.KEYCODE_4: if (screenState == 0 && buttonTexts[8][3] != null) queueCommand("g 4\n"); return true;
				case KeyEvent.KEYCODE_5: if (screenState == 0 && buttonTexts[8][4] != null) queueCommand("g 5\n"); return true;
				case KeyEvent.KEYCODE_6: if (screenState == 0 && buttonTexts[8][5] != null) queueCommand("g 6\n"); return true;
				case KeyEvent.KEYCODE_BACK: clickedId = 13; processInput(); clickedId = -1;
					// Only the first press is recorded, because the back key repeats while held.
					// onKeyUp measures the hold from this tick.
					if (backDownTick == 0) backDownTick = frameCount; return true; // remember when back was pressed
			}
		} catch (Exception e) { appendLog("#CK-" + errorCode + "," + e.toString().substring(10)); }
		return false;
	}

	@Override public final boolean onKeyUp(int keyCode, KeyEvent event) { errorCode = keyCode + 8000;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: try {
				if (backDownTick > 0) {
					// If the key is held for more than 25 ticks, the view disconnects and leaves.
					// A shorter press acts only as the button-13 tap sent from onKeyDown.
					if (frameCount - backDownTick > 25) { disconnect(); connectionText = ""; activity.showLogin(); } backDownTick = 0;
				} // back held long enough quits
				break;
			} catch (Exception e) { appendLog("#CU-" + errorCode + "," + e.toString().substring(10)); }
		} resetInput(); return true;
	}

	// The D-pad centre confirms the highlighted choice, posing as button id 12 like its siblings.
	private void confirmAction() { clickedId = 12; processInput(); clickedId = -1; }

	@Override public final boolean onTouchEvent(MotionEvent e) { errorCode = 0;
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN: errorCode = 1;
				// A new touch is ignored while a previous one, a reply, an action or a hold timer
				// is still active.
				if ((downX >= 0 && downY >= 0) || replyReady || active || pressStartMs > 0) return true;	// only one touch at a time
				downX = (int) e.getX(); downY = (int) e.getY();
				try { if (phase == 2) {
					switch (screenState) {
						case 0: // board
							if (viewWidth > viewHeight) {
								if (downY < buttonSize) { if (downX < buttonSize) { clickedId = 100; break; } else if (downX > viewWidth-buttonSize) { clickedId = 104; break; } else if (downX > viewWidth-(buttonSize*3) && downX <= (viewWidth-(buttonSize*2))) { clickedId = 105; break; } else if (uiMode == 0) { if (downX < buttonSize*2) { clickedId = 101; break; } else if (downX > viewWidth-(buttonSize*2)) { clickedId = 102; break; } } }
								else if (battleMenuOpen) { if (downX < buttonSize*2) { clickedId = ((downY-buttonSize) / smallButtonSize); if (downX > buttonSize) clickedId += 5; errorCode = clickedId + 9000; if (clickedId < 10 && buttonTexts[9][clickedId] != null) { clickedId += 300; break; } else clickedId = -1; }
									else if (downX > viewWidth-buttonSize) { clickedId = ((downY-buttonSize) / smallButtonSize); errorCode = clickedId + 9100; if (clickedId < 10 && buttonTexts[7][clickedId] != null) { clickedId += 200; break; } else clickedId = -1; }
									else if (downY > boardBottom) { if (downX < (buttonSize*3)) clickedId = 108; else if (downX > (viewWidth-buttonSize*2)) clickedId = 109; else clickedId = 106; break; }
									else if (downY < boardBottom && downX > centerX-buttonSize/2 && downX < centerX+buttonSize/2) { if (downY > boardBottom-buttonSize) { clickedId = 110; break; } else if (downY > centerY-buttonSize/2) { if (downY < centerY+buttonSize/2) { clickedId = 107; break; } } else if (downY > centerY-buttonSize-buttonSize/2 && centerLabel != null) { clickedId = 111; break; } } }
								else if (downX > viewWidth-buttonSize) { if (uiMode == 0 && downY > viewHeight-buttonSize) { clickedId = 103; break; } }
									else if (downX > buttonSize*2) { if (downY > boardBottom) { if (downX < (buttonSize*3)) clickedId = 108; else if (downX > (viewWidth-buttonSize*2)) clickedId = 109; else clickedId = 106; break; } }
									else if (uiMode == 0 && downY < viewHeight && downY > viewHeight-(buttonSize*2)) { // on-screen direction pad
								// On the on-screen pad, cursorCol is the distance below the pad's
								// top edge and cursorRow the distance above the view bottom.
								// Comparing each with downX picks the quadrant: left of both
								// diagonals gives 3 (left), left of only the rising one 7 (down),
								// left of only the falling one 1 (up), otherwise 5 (right).
								cursorCol = (downY - (viewHeight-(buttonSize*2))); cursorRow = (viewHeight - downY);
								if (cursorCol > downX) { if (cursorRow > downX) currentDir = 3; else currentDir = 7; } else { if (cursorRow > downX) currentDir = 1; else currentDir = 5; }
								// The anchor moves to the pad center so that ACTION_MOVE measures
								// drags from the middle of the pad rather than from the first
								// touch point.
								downX = buttonSize; downY = viewHeight-buttonSize;
								// Backdating by 201 ms makes the hold look already past a 200 ms
								// threshold, so a pad press repeats at once instead of waiting
								// like a board hold.
								pressStartMs = System.currentTimeMillis()-201; dragging = true;
								switch (currentDir) { case 1: moveUp(); break; case 3: moveLeft(); break; case 5: moveRight(); break; case 7: moveDown(); break; } break; }
							} else if (downY < buttonSize) { if (downX < buttonSize) { clickedId = 100; break; } else if (downX > viewWidth-buttonSize) { clickedId = 104; break; } else if (downX > viewWidth-(buttonSize*2)) { clickedId = 105; break; } }
							else if (downY < buttonSize*2) { if (uiMode == 0) { if (downX < buttonSize) { clickedId = 101; break; } else if (downX > viewWidth-buttonSize) { clickedId = 102; break; } } }
							else {
								if (downY > boardBottom) { if (downX < buttonSize) clickedId = 108; else if (downX > viewWidth-buttonSize) clickedId = 109; else clickedId = 106; break; }
								if (battleMenuOpen) { if (downX < buttonSize*2) { clickedId = ((downY-buttonSize*2) / smallButtonSize); if (downX > buttonSize) clickedId += 5; errorCode = clickedId + 9200; if (clickedId < 10 && buttonTexts[9][clickedId] != null) { clickedId += 300; break; } else clickedId = -1; }
									else if (downX > viewWidth-buttonSize) { clickedId = ((downY-buttonSize*2) / smallButtonSize); errorCode = clickedId + 9300; if (clickedId < 10 && buttonTexts[7][clickedId] != null) { clickedId += 200; break; } else clickedId = -1; }
									else if (downX > centerX-buttonSize/2 && downX < centerX+buttonSize/2) { if (downY > boardBottom-buttonSize) { clickedId = 110; break; } else if (downY > centerY-buttonSize/2) { if (downY < centerY+buttonSize/2) { clickedId = 107; break; } } else if (downY > centerY-buttonSize-buttonSize/2 && centerLabel != null) { clickedId = 111; break; } } }
								else if (downY > boardBottom-buttonSize && downX > viewWidth-buttonSize) { if (uiMode == 0 && downY > boardBottom-buttonSize) { clickedId = 103; break; } }
								else if (uiMode == 0 && downY < boardBottom && downY > boardBottom-(buttonSize*2) && downX < buttonSize*2) { // on-screen direction pad
									// This is the same quadrant test as the landscape pad, with
									// boardBottom replacing viewHeight, because in portrait the
									// pad sits just above the bottom bar.
									cursorCol = (downY - (boardBottom-(buttonSize*2))); cursorRow = (boardBottom - downY);
									if (cursorCol > downX) { if (cursorRow > downX) currentDir = 3; else currentDir = 7; } else { if (cursorRow > downX) currentDir = 1; else currentDir = 5; }
									downX = buttonSize; downY = boardBottom-buttonSize;
									pressStartMs = System.currentTimeMillis()-201; dragging = true;
									switch (currentDir) { case 1: moveUp(); break; case 3: moveLeft(); break; case 5: moveRight(); break; case 7: moveDown(); break; } break; }
							}
							// The figure's hit box is cellWidth by cellHeight, centered on
							// the view.
							if (downX >= centerX-cellWidth/2 && downX <= centerX+cellWidth/2 && downY >= centerY-cellHeight/2 && downY <= centerY+cellHeight/2) { clickedId = 107; break; } // tap on own figure
							// This runs only when no button matched above. The -1 in column 6
							// means the figure is idle, and -2 marks a hold so another tap can't
							// restart it. It throws, and is caught below, while activeCell is
							// still -1.
							if (sprites[cellSprite[4][activeCell]][6] == -1) { // start moving towards the tapped side while held
							pressStartMs = System.currentTimeMillis();
							// The tap is scaled to 0..1000 on both axes so the diagonal test works
							// on non-square views. For example, on a 800x480 view a tap at
							// (600,120) gives x=750, y=250 and inverted y=750. x is not below y,
							// and x equals the inverted y, so the direction is 1 (up).
							cursorCol = downX * 1000 / viewWidth;
							if (cursorCol < downY * 1000 / viewHeight) { if (cursorCol < (viewHeight - downY) * 1000 / viewHeight) currentDir = 3; else currentDir = 7; } else if (cursorCol > (viewHeight - downY) * 1000 / viewHeight) currentDir = 5; else currentDir = 1;
							sprites[cellSprite[4][activeCell]][6] = -2; dragging = true; sprites[cellSprite[4][activeCell]][7] = currentDir; } break;
						case 1: // menu
							if (viewHeight > viewWidth) { dragDx = viewWidth; dragDy = 0; }
							else { dragDx = viewWidth/2; dragDy = viewWidth/2; }
							cursorCol = -1;
							if (menuMode == 9 || menuMode == 8) {
								if (downY < centerY+buttonSize && downY > centerY-(buttonSize*2)) { if (downY < centerY-buttonSize) { if (downX > (dragDx/2)-buttonSize/2 && downX < (dragDx/2)+buttonSize/2) cursorCol = 3; }
									else if (downY < centerY) { if (downX > (dragDx/2)-buttonSize-buttonSize/2) { if (downX < (dragDx/2)-buttonSize/2) cursorCol = 0; else if (downX < (dragDx/2)+buttonSize/2) cursorCol = 1; else if (downX < (dragDx/2)+buttonSize+buttonSize/2) cursorCol = 2; } }
									else if (downX > (dragDx/2)-buttonSize/2 && downX < (dragDx/2)+buttonSize/2) cursorCol = 4; } // buttons 0-4 arranged around the center
								// This is the grid to the right of dragDy, with three columns and
								// rows counted up from the bottom in smallButtonSize steps. The row
								// above the bottom one is row 2, so its first cell is index 6.
								// Indexes below 5 belong to the center buttons and are dropped.
								if (cursorCol < 0 && downX > dragDy) { cursorCol = (3 - ((viewHeight - downY)/smallButtonSize))*3 + ((downX-dragDy)/((viewWidth-dragDy)/3));
									if (cursorCol < 5) cursorCol = -1; }
							} else { if (downX > dragDy) { if (compactLayout && downY < viewHeight-smallButtonSize) cursorCol = 5-((viewHeight - downY)/smallButtonSize); else cursorCol = (3 - ((viewHeight - downY)/smallButtonSize))*3 + ((downX-dragDy)/((viewWidth-dragDy)/3)); } }
							// Only indexes 0..11 with a label count as a hit. actionStep keeps the
							// choice for the later action.
							if (cursorCol >= 0 && cursorCol < 12 && menuLabels[cursorCol] != null) { clickedId = cursorCol; actionStep = cursorCol; }
							else if (linkUrl != null && downX > dragDy) { if (compactLayout) { if (downY < viewHeight-(smallButtonSize*6) && downY > viewHeight-(smallButtonSize*7)) clickedId = 170; }
								else { if (downY < viewHeight-(smallButtonSize*4) && downY > viewHeight-(smallButtonSize*5)) clickedId = 170; }
							} break;
						case 2: // chat
							// A tab index past the last channel slot is read as the close button
							// (131), so a tap right of the tabs still closes chat.
							if (downY < barHeight) { clickedId = downX/tabWidth; if (clickedId >= channelCount) clickedId = 131; } // tabs
							else if (downY > viewHeight-buttonSize) { if (downX < buttonSize) clickedId = 130;
							else if (downX > viewWidth-buttonSize) clickedId = 131; }
							// A tap that hits no button starts a scroll. ACTION_MOVE only scrolls
							// while clickedId stays -1.
							if (clickedId < 0) pressStartMs = System.currentTimeMillis(); break; // scrolling the log
						case 3: // items
							if (downX > viewWidth-buttonSize) { if (downY > viewHeight-buttonSize) clickedId = 120; }
							else if (downX < buttonSize*2 && downY > viewHeight-(buttonSize*2)) { if (downX < downY-(viewHeight-(buttonSize*2))) { if (downX < viewHeight-downY) { clickedId = 122; pressStartMs = System.currentTimeMillis(); }
																			else { clickedId = 123; pressStartMs = System.currentTimeMillis(); } }
									else { if (downX < viewHeight-downY) { clickedId = 121; pressStartMs = System.currentTimeMillis(); } else { clickedId = 124; pressStartMs = System.currentTimeMillis(); } } } break;
						case 5: // buttons laid out around the center
							if (downX >= centerX-(buttonSize*2)-buttonSize/2 && downY >= centerY-(buttonSize*3)+buttonSize/2) {
								if (downX < centerX-buttonSize-buttonSize/2) { if (downY > centerY-buttonSize/2 && downY < centerY+buttonSize/2) clickedId = 152; else if (downY > centerY+buttonSize+buttonSize/2 && downY < centerY+(buttonSize*2)+buttonSize/2) clickedId = 158; }
								else if (downX < centerX-buttonSize/2) { if (downY > centerY-buttonSize/2 && downY < centerY+buttonSize/2) clickedId = 153; }
								else if (downX < centerX+buttonSize/2) { if (downY < centerY-buttonSize-buttonSize/2) clickedId = 150; else if (downY < centerY-buttonSize/2) clickedId = 151;
									else if (downY < centerY+buttonSize/2) clickedId = 159; else if (downY < centerY+buttonSize+buttonSize/2) clickedId = 157; else if (downY < centerY+(buttonSize*2)+buttonSize/2) clickedId = 156; }
								else if (downX < centerX+buttonSize+buttonSize/2) { if (downY > centerY-buttonSize/2 && downY < centerY+buttonSize/2) clickedId = 155; }
								else if (downX < centerX+(buttonSize*2)+buttonSize/2) { if (downY < centerY-buttonSize-buttonSize/2) clickedId = 160;
									else if (downY > centerY-buttonSize/2 && downY < centerY+buttonSize/2) clickedId = 154; else if (downY > centerY+buttonSize+buttonSize/2 && downY < centerY+(buttonSize*2)+buttonSize/2) clickedId = 161; } }
							break;
						// The grid cell is the row times 7 plus the column. With cellPitch 40, a
						// tap at (90,130) gives row 3 and column 2, so the cell is 23. Taps beyond
						// column 6 wrap into the next row's index.
						case 6: cursorCol = downY / cellPitch * 7 + downX / cellPitch; // 7x7 grid
							if (cursorCol < cellsPerPage && cellData[pickerPage][cursorCol][0] != null) clickedId = cursorCol; break;
					} } } catch (Exception f) { appendLog("#CTD-" + errorCode + "," + screenState + "," + clickedId + "," + f.toString().substring(10)); }
				if (clickedId != -1) playSound(selectSound);
				return true;

			case MotionEvent.ACTION_MOVE:
				try { if (screenState == 0) {
					if (pressStartMs > 0) { // holding: dragging along one axis changes the direction
						dragDx = (int) e.getX()-downX; dragDy = (int) e.getY()-downY; cursorCol = Math.abs(dragDx); cursorRow = Math.abs(dragDy);
						// Moves within half a cell of the anchor keep the current direction, which
						// acts as a dead zone.
						if (cursorCol <= cellPitch/2 && cursorRow <= cellPitch/2) break;
						// A mainly vertical drag switches to up or down, and a mainly horizontal
						// one to left or right. A diagonal past the dead zone on both axes leaves
						// the direction unchanged.
						if (cursorCol < cellPitch/2) { if (dragDy < 0) currentDir = 1; else currentDir = 7; return true; }
						if (cursorRow < cellPitch/2) { if (dragDx < 0) currentDir = 3; else currentDir = 5; return true; }
						break;
					}
					dragOffsetX = ((int) e.getX() - downX); dragOffsetY = ((int) e.getY() - downY); break; } // pan the board
				else if (screenState == 2) {
					if (clickedId == -1) { dragDy = (int) e.getY(); cursorCol = dragDy-downY;
						// This scans the circular history backwards for the next non-empty line
						// and stops after one full lap, so an all-empty channel doesn't loop
						// forever.
						if (Math.abs(cursorCol) > lineSpacing) { if (cursorCol < 0) { cursorCol = lineIndex; do {
								if (lineIndex == 0) lineIndex = historySize-1; else lineIndex--;
							} while (chatHistory[chatChannel][lineIndex].length() == 0 && lineIndex != cursorCol); }
							else { cursorCol = lineIndex; do {
								if (lineIndex == historySize-1) lineIndex = 0; else lineIndex++;
							} while (chatHistory[chatChannel][lineIndex].length() == 0 && lineIndex != cursorCol); }
							// Setting downX off-screen means the release is not treated as a
							// tap on anything. Resetting downY to the current Y means each
							// further lineSpacing of drag moves one more line.
							downX = viewWidth*2; downY = dragDy; // skip to the next non-empty line
						} break; }
					dragOffsetY = ((int) e.getY() - downY);
				} } catch (Exception f) { appendLog("#CTM-" + errorCode + "," + screenState + "," + clickedId + "," + f.toString().substring(10)); }
				break;

			case MotionEvent.ACTION_UP: errorCode = 2;
				// downX and downY at 0 or above mark a touch in progress. resetInput runs
				// even when the release is ignored, so the next ACTION_DOWN is not blocked.
				if (downX >= 0 && downY >= 0) {
					if (!replyReady && !active) {
						dragDx = (int) e.getX()-downX; dragDy = (int) e.getY()-downY;
						try { handleTouch(); } catch (Exception f) { appendLog("#CTU-" + errorCode + "," + screenState + "," + clickedId + "," + f.toString().substring(10)); }
					}
					resetInput();
				}
				return true;
		}
		return false;
	}
}
