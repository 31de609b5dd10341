package ace.game;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;

/**
 * 核心游戏视图
 */
public final class GameView extends View {
	File dataFile;
	int width;
	int height;

	/** 定时器实例 */
	Timer timer = new Timer();
	TimeZone timeZone = TimeZone.getDefault();
	Runtime runtime = Runtime.getRuntime();
	int cursorIndex = 0;
	int selectedIndex = 0;
	int scrollOffset = 0;
	int pageIndex = 0;
	int touchX = 0;
	int touchY = 0;
	int velX = 35;
	int velY = 8;

	/** 帧更新间隔（毫秒） */
	int timerInterval = 50;

	/** 界面模式：1 为精简，其余为完整 */
	int uiMode = 0;

	/** 震动模式 */
	int vibrationMode = 0;
	int menuState = 0;
	int menuCursor = 0;
	int lineLimit = 80;

	/** 字体下沿 */
	int fontDescent = 0;

	/** 行高 */
	int lineHeight = 0;

	/** 字符缓冲区大小 */
	int bufferSize = 512;
	int actionSlots = 7;
	int logWidthLimit = 16;

	/** 菜单种类数量 */
	int menuTypeCount = 13;

	/** 图形缓冲区大小 */
	int graphBufferSize = 5120;

	/** 每个频道保存的消息行数 */
	int maxLogs = 32;

	/** 聊天频道数量 */
	int channelCount = 7;

	/** 时区偏移（毫秒） */
	int timeZoneOffset = 0;

	/** 格子中心坐标 */
	int[] cellCenterX = new int[7];
	int[] cellCenterY = new int[7];

	/** 7x7 格子数据 */
	int[] cellKind = new int[49];
	int[] cellColor = new int[49];
	int[] cellItem = new int[49];
	int[] cellMark = new int[49];

	/** 调色板 */
	int[] palette = new int[20];
	int[][] sceneKinds;
	int[][] sceneColors;
	int[][] sceneItems;

	/** 地图方向定义 */
	int[][] dirs;
	int[][] cellDetails;
	int[][] slotInfo;
	long startTime;
	long lastTime;
	long pauseTime;
	String lastCommand;
	String lastInput;
	String cmdBuffer;
	String repeatCmd;
	String statusText;
	String titleText;
	String promptText;

	/** 服务器地址 */
	String serverHost;
	String inputText;
	String hintText;
	String sceneName;
	String playerName;
	String targetName;
	String noticeText;
	String timeText;

	/** 选中项标题 */
	String selectionTitle;

	/** 待播放音乐 */
	String pendingMusic;
	String pendingCommand;
	String baseUrl;

	/** 设备信息 */
	String deviceInfo;
	String[] pageNames;

	/** 消息数组 */
	String[] messages;

	/** 数字键输入内容 */
	String[] keyInputs;

	/** 频道名称 */
	String[] channelNames;
	String[] buttonTexts;
	String[] confirmLabels;
	String[] statusLines;
	String[] FN_ITEM_icon;
	String[] FN_ITEM_name;

	/** 菜单标题 */
	String[] menuTitles;

	/** 菜单说明 */
	String[] menuHints;
	String[] dialogTexts;

	/** 方向标签 */
	String[] dirLabels;
	String[] cellNames;
	String[] infoTexts;
	String[][] groupLabels;
	String[][] groupEntries;
	String[][] groupHeaders;
	String[][] groupFooters;
	String[][] groupStats;

	/** 各频道的消息 */
	String[][] channelLogs;

	/** 菜单选项 */
	String[][] menuOptions;
	String[][][] sceneTexts;
	boolean loaded;
	boolean connected;
	boolean paused;
	boolean menuOpen;
	boolean inputActive;
	boolean infoFullScreen;
	boolean mapShown;
	boolean needRedraw;
	boolean busy;
	boolean waitingReply;
	boolean vibrating;
	boolean typing;
	boolean scrolling;
	boolean dragging;
	boolean popupShown;

	/** 音效开关 */
	boolean soundEnabled;

	/** 音乐开关 */
	boolean musicEnabled;
	boolean musicPlaying;
	boolean keyboardShown;
	boolean selecting;

	/** 避碰开关 */
	boolean avoidCollision;
	boolean exiting;
	boolean initialized;
	boolean dialogOpen;
	boolean touchDown;
	boolean[] channelFlags;

	/** 图形缓冲区 */
	byte[] graphBuffer;
	Hashtable textCache;
	Hashtable colorCache;
	Hashtable nameCache;
	int spanX;
	int spanY;
	boolean pendingRedraw;
	boolean pendingSend;
	Random random;
	int shakeX;
	int shakeY;
	private MediaPlayer mediaPlayer;
	Paint paint;
	Bitmap[] chImages;
	Bitmap[] beImages;
	Bitmap[] bbImages;
	Bitmap[] bdImages;
	Bitmap[] baImages;
	Bitmap[] mdImages;
	Bitmap[] snImages;
	Bitmap[] shImages;
	Bitmap[] buImages;

	/** 震动节奏 */
	long[] SYS_sleeps1;
	long[] SYS_sleeps2;
	long[] SYS_sleeps3;
	long[] SYS_sleeps4;
	long[] SYS_sleeps5;

	/** 游戏应用实例 */
	Ace activity;

	/** 心跳任务 */
	HeartbeatTask controller;
	AssetManager assets;
	int loopIndex;
	InputStream is;
	Bitmap misImage;
	Bitmap bbdImage;
	Bitmap bbeImage;
	Bitmap bbfImage;
	Bitmap shbImage;
	Bitmap shnImage;
	Bitmap shwImage;
	Bitmap mspImage;
	Bitmap mdnImage;
	Bitmap mmpImage;
	Bitmap mkpImage;
	Bitmap healthBarImage;
	Bitmap itemImage;
	Bitmap frameImage;
	private SoundPool soundPool;
	int dodgeSound;
	int parrySound;
	int hitSound;
	int cutSound;
	int knockSound;
	int questGetSound;
	int questFinishSound;
	int levelUpSound;
	int messageSound;
	int openSound;
	int selectSound;

	/** 地图区域尺寸 */
	int mapWidth;
	int mapHeight;

	/** 格子尺寸 */
	int cellWidth;
	int cellHeight;
	int textIndent;
	int rowHeight;

	/** 字体大小 */
	int fontSizeUI;

	public GameView(Ace activity) {
		super(activity);
		sceneKinds = new int[10][49];
		sceneColors = new int[10][49];
		sceneItems = new int[10][49];
		dirs = new int[5][2];
		cellDetails = new int[49][11];
		slotInfo = new int[10][8];
		startTime = 0L;
		lastTime = 0L;
		pauseTime = 0L;
		lastCommand = "";
		lastInput = "";
		cmdBuffer = "";
		repeatCmd = "";
		statusText = "";
		titleText = "";
		promptText = "";
		serverHost = null;
		inputText = "";
		hintText = "";
		sceneName = "";
		playerName = "";
		targetName = "";
		noticeText = "";
		timeText = "";
		selectionTitle = null;
		pendingMusic = null;
		pendingCommand = null;
		baseUrl = "Ac6WXePJH1_";
		deviceInfo = "";
		pageNames = new String[10];
		messages = new String[bufferSize];
		keyInputs = new String[12];
		channelNames = new String[channelCount];
		buttonTexts = new String[12];
		confirmLabels = new String[12];
		statusLines = new String[6];
		FN_ITEM_icon = new String[15];
		FN_ITEM_name = new String[15];
		menuTitles = new String[menuTypeCount];
		menuHints = new String[menuTypeCount];
		dialogTexts = new String[2];
		dirLabels = new String[5];
		cellNames = new String[49];
		infoTexts = new String[6];
		groupLabels = new String[9][actionSlots];
		groupEntries = new String[9][8];
		groupHeaders = new String[9][2];
		groupFooters = new String[9][2];
		groupStats = new String[9][4];
		// The array sizes are taken from the counts declared on the fields, so those counts must
		// be set before this constructor runs, or the arrays and the counts disagree.
		channelLogs = new String[channelCount][maxLogs];
		menuOptions = new String[menuTypeCount][11];
		// This holds 10 x 49 x 16 strings: one text array per cell for each of 10 scenes, each
		// line capped at logWidthLimit entries.
		sceneTexts = new String[10][49][logWidthLimit];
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
		musicEnabled = false;
		musicPlaying = false;
		keyboardShown = false;
		selecting = false;
		avoidCollision = false;
		exiting = false;
		initialized = false;
		dialogOpen = false;
		touchDown = false;
		channelFlags = new boolean[channelCount];
		graphBuffer = new byte[graphBufferSize];
		textCache = new Hashtable<>();
		colorCache = new Hashtable<>();
		nameCache = new Hashtable<>();
		spanX = 4;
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
		chImages = new Bitmap[channelCount];
		beImages = new Bitmap[5];
		bbImages = new Bitmap[3];
		bdImages = new Bitmap[9];
		baImages = new Bitmap[7];
		mdImages = new Bitmap[2];
		snImages = new Bitmap[3];
		shImages = new Bitmap[3];
		buImages = new Bitmap[3];
		// These are vibration patterns. The first value is the delay before starting, and the rest
		// alternate on and off durations in milliseconds, for example 300 on, 100 off, 300 on.
		SYS_sleeps1 = new long[] { 0L, 300L, 100L, 300L };
		SYS_sleeps2 = new long[] { 0L, 150L };
		SYS_sleeps3 = new long[] { 0L, 500L, 200L, 500L, 200L, 500L };
		SYS_sleeps4 = new long[] { 0L, 1000L };
		SYS_sleeps5 = new long[] { 0L, 50L };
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
		deviceInfo = String.valueOf(this.activity.clientVersion) + "_" + this.activity.clientId + "_" + Build.MODEL
				+ "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE + "_"
				+ runtime.freeMemory() / 1024L + "_" + runtime.totalMemory() / 1024L;

		// 加载图片素材
		loopIndex = 0;
		// A missing or unreadable image leaves its slot null, because the exception is swallowed.
		// Drawing code must allow for null bitmaps. If decoding throws, the stream is not closed.
		while (loopIndex < channelCount) {
			try {
				is = this.assets.open("sys/ch" + loopIndex + ".png");
				chImages[loopIndex] = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {}
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 5) {
			try {
				is = this.assets.open("sys/be" + loopIndex + ".png");
				beImages[loopIndex] = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {}
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 9) {
			try {
				is = this.assets.open("sys/bd" + loopIndex + ".png");
				bdImages[loopIndex] = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {}
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 7) {
			try {
				is = this.assets.open("sys/ba" + loopIndex + ".png");
				baImages[loopIndex] = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {}
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 2) {
			try {
				is = this.assets.open("sys/md" + loopIndex + ".png");
				mdImages[loopIndex] = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {}
			loopIndex++;
		}
		try {
			is = this.assets.open("sys/mis0.png");
			misImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {}
		loopIndex = 0;
		// The bb, sn, sh and bu sets all have 3 entries, so they share one loop index. Each file
		// still fails on its own.
		while (loopIndex < 3) {
			try {
				is = this.assets.open("sys/bb" + loopIndex + ".png");
				bbImages[loopIndex] = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {}
			try {
				is = this.assets.open("sys/sn" + loopIndex + ".png");
				snImages[loopIndex] = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {}
			try {
				is = this.assets.open("sys/sh" + loopIndex + ".png");
				shImages[loopIndex] = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {}
			try {
				is = this.assets.open("sys/bu" + loopIndex + ".png");
				buImages[loopIndex] = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {}
			loopIndex++;
		}
		try {
			is = this.assets.open("sys/bbd.png");
			bbdImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {}
		try {
			is = this.assets.open("sys/bbe.png");
			bbeImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {}
		try {
			is = this.assets.open("sys/bbf.png");
			bbfImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {}
		try {
			is = this.assets.open("sys/shb.png");
			shbImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {}
		try {
			is = this.assets.open("sys/shn.png");
			shnImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {}
		try {
			is = this.assets.open("sys/shw.png");
			shwImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {}
		try {
			is = this.assets.open("sys/msp.png");
			mspImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {}
		try {
			is = this.assets.open("sys/mdn.png");
			mdnImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {}
		try {
			is = this.assets.open("sys/mmp.png");
			mmpImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {}
		try {
			is = this.assets.open("sys/mkp.png");
			mkpImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {}
		try {
			is = this.assets.open("sys/h_bar.png");
			healthBarImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {}
		try {
			is = this.assets.open("sys/item0.png");
			itemImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {}
		try {
			is = this.assets.open("sys/frame.png");
			frameImage = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception e) {}

		// 加载音效
		soundPool = new SoundPool(4, 3, 100);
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
			questGetSound = soundPool.load(this.assets.openFd("sound/getq.ogg"), 1);
		} catch (Exception e) {}
		try {
			questFinishSound = soundPool.load(this.assets.openFd("sound/finq.ogg"), 1);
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
		mediaPlayer.setOnCompletionListener(new MusicCompletionListener(this));

		// 按屏幕模式设定布局尺寸
		switch (this.activity.screenMode) {
			case 1:
				mapWidth = 238;
				mapHeight = 182;
				cellWidth = 34;
				cellHeight = 26;
				// Centres step by the cell width, 17 + 34 * i. The y centres step by 26 from 20
				// rather than from half a cell (13), so the rows sit 7 pixels lower.
				cellCenterX[0] = 17;
				cellCenterX[1] = 51;
				cellCenterX[2] = 85;
				cellCenterX[3] = 119;
				cellCenterX[4] = 153;
				cellCenterX[5] = 187;
				cellCenterX[6] = 221;
				cellCenterY[0] = 20;
				cellCenterY[1] = 46;
				cellCenterY[2] = 72;
				cellCenterY[3] = 98;
				cellCenterY[4] = 124;
				cellCenterY[5] = 150;
				cellCenterY[6] = 176;
				// This branch only changes the text indent and row height; both widths keep the
				// same font size of 18.
				if (width >= 480) {
					textIndent = 18;
					rowHeight = 23;
					fontSizeUI = 18;
					break;
				}
				textIndent = 15;
				rowHeight = 20;
				fontSizeUI = 18;
				break;
			case 2:
				mapWidth = 448;
				mapHeight = 336;
				cellWidth = 64;
				cellHeight = 48;
				loopIndex = 0;
				while (loopIndex < 7) {
					// Cell centres sit half a cell into each cell, for example index 3 gives x = 3
					// * 64 + 32 = 224 and y = 3 * 48 + 24 = 168. The last centre is 6 * 64 + 32 =
					// 416 inside a 448 wide map.
					cellCenterX[loopIndex] = loopIndex * 64 + 32;
					cellCenterY[loopIndex] = loopIndex * 48 + 24;
					loopIndex++;
				}
				velX = 45;
				velY = 12;
				textIndent = 22;
				rowHeight = 25;
				fontSizeUI = 25;
				break;
			default:
				break;
		}
		// This runs after the screen-mode switch, so the map and cell sizes are already set. In
		// the default mode they are all still 0.
		initLayout();
		initScene();
		paint.setAntiAlias(true);
		paint.setTextSize(fontSizeUI);
		// Must follow setTextSize, because the metrics depend on the current text size.
		// fontDescent is the distance below the baseline, and lineHeight is bottom minus top,
		// truncated to int.
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		fontDescent = (int) fontMetrics.bottom;
		lineHeight = (int) (fontMetrics.bottom - fontMetrics.top);
		refreshScreen();
		loopIndex = 0;
		while (loopIndex < 9) {
			// Keys 0 to 8 send "1\n" to "9\n", and entries 9 to 11 are filled further down. Each
			// entry ends in a newline so it is sent as a complete line.
			keyInputs[loopIndex] = Integer.toString(loopIndex + 1) + "\n";
			loopIndex++;
		}
		loopIndex = 0;
		while (loopIndex < 10) {
			// Only the first column of each of the 10 slot rows starts at -1. The other 7 columns
			// stay 0.
			slotInfo[loopIndex][0] = -1;
			loopIndex++;
		}
		loopIndex = 0;
		// loopIndex is not reset between these two loops. The first 32 cells clear only kind and
		// colour, and cells 32 to 48 also clear item and mark.
		while (loopIndex < 32) {
			cellKind[loopIndex] = 0;
			cellColor[loopIndex] = 0;
			loopIndex++;
		}
		while (loopIndex < 49) {
			cellKind[loopIndex] = 0;
			cellColor[loopIndex] = 0;
			cellItem[loopIndex] = 0;
			cellMark[loopIndex] = 0;
			loopIndex++;
		}
		keyInputs[9] = "y\n";
		keyInputs[10] = "0\n";
		keyInputs[11] = "n\n";
		// The colours are packed ARGB ints, as Paint.setColor expects, which is why opaque colours
		// show up as negative values.
		palette[0] = -16777216;
		palette[1] = -65536;
		palette[2] = -6939136;
		palette[3] = -15115726;
		palette[4] = -13487436;
		palette[5] = -16748896;
		palette[6] = -10288954;
		palette[7] = -8910316;
		palette[8] = -4967876;
		palette[9] = -3959246;
		palette[10] = -10215414;
		palette[11] = -1;
		palette[12] = -16711936;
		palette[13] = -16776961;
		palette[14] = -10420225;
		palette[15] = -256;
		palette[16] = 1352197610;
		palette[17] = 1358946143;
		palette[18] = -2130771968;
		palette[19] = -1593835521;
		// Each row is a dx, dy offset pair. Row 1 is the zero offset, and rows 0, 2, 3 and 4 move
		// one step along a single axis.
		dirs[0][0] = -1;
		dirs[0][1] = 0;
		dirs[1][0] = 0;
		dirs[1][1] = 0;
		dirs[2][0] = 1;
		dirs[2][1] = 0;
		dirs[3][0] = 0;
		dirs[3][1] = -1;
		dirs[4][0] = 0;
		dirs[4][1] = 1;
		channelNames[0] = "\u7efc\u5408";
		channelNames[1] = "\u79c1\u804a";
		channelNames[2] = "\u573a\u666f";
		channelNames[3] = "\u95e8\u6d3e";
		channelNames[4] = "\u5730\u533a";
		channelNames[5] = "\u516c\u5f00";
		channelNames[6] = "\u961f\u4f0d";
		buttonTexts[11] = "\u53d6\u6d88";
		menuTitles[0] = "\u5411\u56db\u5468\u79fb\u52a8";
		menuHints[0] = "\u4e0d\u8fdb\u5165\u6b64\u83dc\u5355\uff0c\u76f4\u63a5\u6309 2 4 6 8 \u6570\u5b57\u952e\uff0c\u529f\u80fd\u76f8\u540c";
		// Options sit at keypad positions 1, 3, 5 and 7, and the other indexes stay null.
		menuOptions[0][1] = "\u5317";
		menuOptions[0][3] = "\u897f";
		menuOptions[0][5] = "\u4e1c";
		menuOptions[0][7] = "\u5357";
		menuTitles[1] = "\u9000\u51fa\u786e\u8ba4";
		menuHints[1] = "\u5411\u670d\u52a1\u5668\u53d1\u51fa\u9000\u51fa\u6307\u4ee4\u5e76\u7b49\u5f85\u56de\u5e94\uff0c\u53ef\u786e\u4fdd\u5b8c\u5168\u9000\u51fa\u3002\u4e5f\u53ef\u5f3a\u884c\u9000\u51fa\uff08\u53ef\u80fd\u9020\u6210\u65ad\u7ebf\uff09";
		menuOptions[1][6] = "\u5f3a\u884c\u9000\u51fa";
		menuOptions[1][9] = "\u53d1\u51fa\u9000\u51fa\u6307\u4ee4";
		menuTitles[2] = "\u8df3\u8dc3\u6500\u722c";
		menuHints[2] = "\u9009\u62e9\u8df3\u5f80\u7684\u65b9\u5411";
		menuOptions[2][0] = "\u4e0a\u6d6e";
		menuOptions[2][1] = "\u5317";
		menuOptions[2][3] = "\u897f";
		menuOptions[2][5] = "\u4e1c";
		menuOptions[2][6] = "\u4e0b\u6c89";
		menuOptions[2][7] = "\u5357";
		menuTitles[5] = "\u5899\u548c\u95e8";
		menuHints[5] = "\u8c03\u67e5\u5899\u58c1\uff0c\u64cd\u4f5c\u95e8\u7a97";
		menuOptions[5][1] = "\u5317";
		menuOptions[5][3] = "\u897f";
		menuOptions[5][5] = "\u4e1c";
		menuOptions[5][7] = "\u5357";
		menuTitles[6] = "\u7cfb\u7edf\u9009\u9879";
		menuHints[6] = "\u8bf7\u9009\u62e9\u5206\u83dc\u5355";
		menuOptions[6][1] = "\u9000\u51fa";
		menuOptions[6][2] = "\u8df3\u8dc3";
		menuOptions[6][3] = "\u7efc\u5408";
		menuOptions[6][4] = "\u9009\u666f\u7269";
		menuOptions[6][6] = "\u5899\u548c\u95e8";
		menuOptions[6][7] = "\u4fe1\u606f\u7a97\u5168\u5c4f";
		menuOptions[6][8] = "\u5730\u56fe";
		menuTitles[7] = "\u62db\u5f0f";
		menuHints[7] = "\u9009\u62e9\u4e0b\u4e00\u6b21\u53d1\u62db\u65f6\u8981\u4f7f\u7528\u7684\u62db\u5f0f";
		menuTitles[8] = "\u6b66\u529f";
		menuHints[8] = "\u5feb\u901f\u5207\u6362\u6b66\u529f\uff08\u6b66\u5668\u4f1a\u81ea\u52a8\u66f4\u6362\uff09\u3002\u53ef\u5230\u201c\u7279\u6b8a\u529f\u80fd\u201d\u4e2d\u53bb\u8bbe\u5b9a";
		menuTitles[9] = "\u7279\u6b8a";
		menuHints[9] = "\u9009\u62e9\u8981\u4f7f\u7528\u7684\u7279\u6b8a\u529f\u80fd";
		menuTitles[10] = "\u7cfb\u7edf";
		menuHints[10] = "\u8bf7\u9009\u62e9";
		menuOptions[10][1] = "\u9000\u51fa";
		vibrationMode = this.activity.vibrationMode;
		// Any mode other than 1, 2 or 3, including 0, shows the "all vibration" label.
		switch (vibrationMode) {
			case 1:
				menuOptions[10][2] = "\u6218\u6597\u9707\u52a8";
				break;
			case 2:
				menuOptions[10][2] = "\u79c1\u804a\u9707\u52a8";
				break;
			case 3:
				menuOptions[10][2] = "\u4e0d\u9707\u52a8";
				break;
			default:
				menuOptions[10][2] = "\u5168\u90e8\u9707\u52a8";
				break;
		}
		// 关闭的选项后面加 " X"
		soundEnabled = this.activity.soundOn;
		menuOptions[10][3] = "\u97f3\u6548";
		if (!soundEnabled) {
			menuOptions[10][3] = menuOptions[10][3] + " X";
		}
		musicEnabled = this.activity.musicOn;
		menuOptions[10][4] = "\u97f3\u4e50";
		if (!musicEnabled) {
			menuOptions[10][4] = menuOptions[10][4] + " X";
		}
		avoidCollision = this.activity.avoidCollisionOn;
		menuOptions[10][6] = "\u907f\u78b0";
		if (!avoidCollision) {
			menuOptions[10][6] = menuOptions[10][6] + " X";
		}
		menuOptions[10][7] = "\u5b57\u4f53 ";
		// The font bonus is shown only when it is positive. Zero or a negative value leaves just
		// the base label with its trailing space.
		if (this.activity.fontSizeBonus > 0) {
			menuOptions[10][7] = menuOptions[10][7] + "+" + this.activity.fontSizeBonus;
		}
		menuOptions[10][8] = "\u5c4f\u5411";
		// Orientation values other than 1 or 2 fall through to the "none" label.
		switch (this.activity.screenOrientation) {
			case 1:
				menuOptions[10][8] = menuOptions[10][8] + " \u7eb5";
				break;
			case 2:
				menuOptions[10][8] = menuOptions[10][8] + " \u6a2a";
				break;
			default:
				menuOptions[10][8] = menuOptions[10][8] + " \u65e0";
				break;
		}
		uiMode = this.activity.uiMode;
		menuOptions[10][9] = "\u754c\u9762";
		// Only uiMode 1 selects the compact label, and every other value shows the full one.
		switch (uiMode) {
			case 1:
				menuOptions[10][9] = menuOptions[10][9] + "\u7cbe\u7b80";
				break;
			default:
				menuOptions[10][9] = menuOptions[10][9] + "\u5b8c\u6574";
				break;
		}
		menuTitles[11] = "\u4e2a\u4eba";
		menuHints[11] = "";
		menuOptions[11][0] = "\u8be6\u60c5";
		menuOptions[11][1] = "\u6280\u80fd";
		menuOptions[11][2] = "\u6b66\u529f";
		menuOptions[11][3] = "\u94b1\u8d22";
		menuOptions[11][4] = "\u884c\u56ca";
		menuOptions[11][5] = "\u901a\u8baf";
		menuOptions[11][6] = "\u88c5\u5907";
		menuOptions[11][7] = "\u7cfb\u7edf";
		menuOptions[11][8] = "\u529f\u80fd";
		menuOptions[11][9] = "\u5e2e\u52a9";
		menuTitles[12] = "";
		menuHints[12] = "\u8bf7\u9009\u62e9\u5bf9\u6b64\u73a9\u5bb6\u7684\u64cd\u4f5c";
		menuOptions[12][2] = "\u52a0\u53cb";
		menuOptions[12][5] = "\u79c1\u804a";
		menuOptions[12][8] = "\u4e3e\u62a5";
		// getRawOffset leaves out daylight saving, so this offset does not change when summer time
		// starts.
		timeZoneOffset = timeZone.getRawOffset();
	}
}
