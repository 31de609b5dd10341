/*
 * Sets up the whole app in onCreate. It sizes the screen, parses acecon into the account and
 * settings fields, then builds every widget once and afterwards only swaps which root is the
 * content view. The game layout holds the GameView; the chat overlay widgets and their layout
 * rules are prepared beside it, and hideChatViews takes those widgets off again. The settings
 * fields are what saveSettings serialises back, so a change to them needs a saveSettings call to
 * survive a restart.
 */
package ace.game;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The activity: builds the login, game, newbie guide and agreement screens in code and keeps the
 * account and settings, stored in the file acecon as account,serverId,password|settingsFlags.
 */
public final class Ace extends Activity
{
	ScrollView loginLayout;
	EditText accountField;
	EditText passwordField;
	EditText serverField;
	Button loginButton;
	TextView hintView;
	/**
	 * Holds the GameView filling the screen; the chat overlay views are its children only while
	 * the overlay is shown.
	 */
	RelativeLayout gameLayout;
	GameView gameView;
	EditText chatInput;
	TextView promptView;
	Button sendButton;
	Button cancelButton;
	Button clearButton;
	Button previousButton;
	/**
	 * centerParams centres a full-width view; the chat input has id 1, the prompt sits above it
	 * and the buttons hang below it in a row.
	 */
	RelativeLayout.LayoutParams centerParams;
	RelativeLayout.LayoutParams promptParams;
	RelativeLayout.LayoutParams sendParams;
	RelativeLayout.LayoutParams cancelParams;
	RelativeLayout.LayoutParams clearParams;
	RelativeLayout.LayoutParams previousParams;
	ScrollView newbieScroll;
	ScrollView agreementScroll;
	/**
	 * Takes the codes 1, 2 and 3 posted by showLogin, showInput and hideInput.
	 */
	UiHandler handler;

	// valid server numbers are minServerId to maxServerId
	int minServerId = 0;
	int maxServerId = 9;
	/**
	 * Stays 0 unless acecon holds an id from minServerId to maxServerId, or saveAccount parses
	 * one.
	 */
	int serverId = 0;
	String accountId = "";
	String passwordText = "";
	String previousText = "";
	/**
	 * True while the input overlay is on gameLayout; hideChatViews resets it.
	 */
	boolean chatShown = false;
	boolean firstLaunch = false;
	final int clientVersion = 1;
	final String clientId = "ace";
	String channelTag = "";
	int screenWidth;
	int screenHeight;
	/**
	 * 2 for the large layout, 1 otherwise; set once in onCreate.
	 */
	int screenMode;
	int smallButtons = 0;
	Vibrator vibrator;
	ClipboardManager clipboard;

	// the settings, stored in settingsFlags in this order
	int vibrationMode = 0;
	boolean soundOn = true;
	boolean musicOn = true;
	boolean avoidCollisionOn = false;
	int fontSizeBonus = 0;
	int screenOrientation = 0;
	int uiMode = 0;
	/**
	 * Equals the seven defaults above in order; after loading it holds the text after the bar in
	 * acecon as read.
	 */
	String settingsFlags = "0,1,1,0,0,0,0";

	protected final void onCreate(Bundle state)
	{
		super.onCreate(state);
		// Must come first, because the screenMode test below reads screenWidth and screenHeight.
		readScreenSize();
		// the large layout needs its 448 x 336 map to fit either way round
		screenMode = Math.min(screenWidth, screenHeight) >= 448 ? 2 : 1;
		vibrator = (Vibrator)getSystemService("vibrator");
		clipboard = (ClipboardManager)getSystemService("clipboard");
		File file = new File(getFilesDir(), "acecon");
		// Decided before the read, which throws for a missing file and so leaves every default.
		firstLaunch = !file.exists();
		try
		{
			// a bad or short entry leaves the defaults
			String text = new String(Files.readAllBytes(file.toPath())).trim();
			// Without a bar indexOf gives -1, substring throws, and nothing is taken from the
			// file.
			int bar = text.indexOf('|');
			// The limit -1 keeps trailing empty fields, so a saved ",0," splits into three fields
			// and account[2] is the empty password; a plain split would give two and the indexing
			// would throw.
			String[] account = text.substring(0, bar).split(",", -1);
			// Parsed before the assignments, so a non-numeric server leaves account and password
			// at their defaults as well.
			int id = Integer.parseInt(account[1]);
			accountId = account[0];
			passwordText = account[2];
			// An out-of-range id is ignored, but the account and password read above are kept.
			if (id >= minServerId && id <= maxServerId)
			{
				serverId = id;
			}
			String[] flags = text.substring(bar + 1).split(",");
			// Values are collected before any setting is assigned, so fewer than seven numbers or
			// a non-number throws and leaves all seven defaults, while the account fields are
			// already taken.
			int[] value = new int[7];
			for (int i = 0; i < 7; i++)
			{
				value[i] = Integer.parseInt(flags[i]);
			}
			vibrationMode = value[0];
			soundOn = value[1] != 0;
			musicOn = value[2] != 0;
			avoidCollisionOn = value[3] != 0;
			fontSizeBonus = value[4];
			screenOrientation = value[5];
			uiMode = value[6];
			// Kept as read, including any values past the seventh.
			settingsFlags = text.substring(bar + 1);
		}catch (Exception exception)
		{
			;
		}
		// Created after the file is read; LoginTest shows the loaded settings reaching GameView,
		// such as its uiMode.
		handler = new UiHandler(this);
		gameView = new GameView(this);

		gameLayout = new RelativeLayout(this);
		gameLayout.addView(gameView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		chatInput = new EditText(this);
		// Id 1 is what promptParams (ABOVE) and belowInput (BELOW) refer to.
		chatInput.setId(1);
		chatInput.setSingleLine(true);
		promptView = new TextView(this);
		promptView.setTextColor(Color.BLACK);
		promptView.setBackgroundColor(Color.WHITE);
		sendButton = button("发送", new LoginClickListener(this));
		// Ids 2 to 4 let cancel, clear and previous each sit RIGHT_OF the button before;
		// previousButton needs no id because nothing follows it.
		sendButton.setId(2);
		cancelButton = button("取消", new SendClickListener(this));
		cancelButton.setId(3);
		clearButton = button("清除", new ClearTextListener(this));
		clearButton.setId(4);
		previousButton = button("上一句", new RestoreTextListener(this));
		centerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		promptParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		promptParams.addRule(RelativeLayout.ABOVE, 1);
		// the buttons sit in a row under the input, each right of the one before (0: none)
		sendParams = belowInput(0);
		cancelParams = belowInput(2);
		clearParams = belowInput(3);
		previousParams = belowInput(4);

		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		// Child order matters: LoginTest finds the checkbox at index 4 and the buttons at 5 to 10
		// by position.
		accountField = field(column, "账号", accountId);
		passwordField = field(column, "密码", passwordText);
		passwordField.setInputType(129);
		serverField = field(column, "服务器编号", String.valueOf(serverId));
		serverField.setInputType(InputType.TYPE_CLASS_NUMBER);
		hintView = new TextView(this);
		column.addView(hintView);
		CheckBox showPassword = new CheckBox(this);
		showPassword.setText("显示密码");
		showPassword.setOnClickListener(new PasswordVisibilityListener(this));
		column.addView(showPassword);
		loginButton = button("登录", new RegisterClickListener(this));
		column.addView(loginButton);
		column.addView(button("保存账号", new RefreshListener(this)));
		column.addView(button("清除账号", new LogoutClickListener(this)));
		column.addView(button("新手指南", new LoginViewListener(this)));
		column.addView(button("用户协议", new SettingsViewListener(this)));
		column.addView(button("退出", new ExitListener(this)));
		loginLayout = new ScrollView(this);
		loginLayout.addView(column);

		// This does not consult the saved screenOrientation; only applyOrientation maps that
		// value.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		if (firstLaunch)
		{
			// first run: the agreement, whose agree button leads to the newbie guide
			buildAgreementScroll();
			setContentView(agreementScroll);
		} else
		{
			setContentView(loginLayout);
		}
	}

	protected final void onDestroy()
	{
		// Tears down the GameView first, then lets the activity finish its own destruction.
		gameView.destroy();
		super.onDestroy();
	}

	public final void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);
		// Refreshes the size fields before recalcLayout runs; screenMode keeps its onCreate value.
		readScreenSize();
		gameView.recalcLayout();
	}

	private void readScreenSize()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	private Button button(String label, View.OnClickListener listener)
	{
		Button button = new Button(this);
		button.setText(label);
		button.setOnClickListener(listener);
		return button;
	}

	private EditText field(LinearLayout column, String hint, String text)
	{
		EditText field = new EditText(this);
		field.setHint(hint);
		field.setText(text);
		field.setSingleLine(true);
		column.addView(field);
		return field;
	}

	/**
	 * BELOW 1 puts the button under the chat input; RIGHT_OF leftId chains it after the given view
	 * id.
	 */
	private RelativeLayout.LayoutParams belowInput(int leftId)
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, 1);
		params.addRule(RelativeLayout.RIGHT_OF, leftId);
		return params;
	}

	// a text screen with a row of buttons under the text, given as label, listener, label, listener ...
	private ScrollView textScreen(String text, Object... buttons)
	{
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		TextView textView = new TextView(this);
		textView.setText(text);
		column.addView(textView);
		for (int i = 0; i < buttons.length; i += 2)
		{
			column.addView(button((String)buttons[i], (View.OnClickListener)buttons[i + 1]));
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(column);
		return scroll;
	}

	/**
	 * LoginTest shows child 1 of this screen leading to the login screen.
	 */
	static void buildNewbieScroll(Ace ace)
	{
		ace.newbieScroll = ace.textScreen("欢迎来到游戏！\n"
				+ "在登录界面填写账号、密码和服务器编号，然后点击“登录”。\n"
				+ "进入游戏后，点击地图走动，点击按钮打开菜单。\n"
				+ "需要输入文字时会弹出输入框，写好后点击“发送”。",
				"继续", new HomeViewListener(ace), "退出", new FinishListener(ace));
	}

	final void buildAgreementScroll()
	{
		agreementScroll = textScreen("使用本游戏即表示你同意以下条款：\n"
				+ "一、请妥善保管自己的账号和密码。\n"
				+ "二、请文明聊天，不发布违法或骚扰信息。\n"
				+ "三、违反条款的账号可能被停用。",
				"同意", new ViewSwitchListener(this), "返回", new MainViewListener(this), "退出", new QuitListener(this));
		// the agree button also stands above the terms
		((LinearLayout)agreementScroll.getChildAt(0)).addView(button("同意", new ViewToggleListener(this)), 0);
	}

	// the next three are called from the game's other threads, so the UiHandler does the work
	final void showLogin()
	{
		handler.sendEmptyMessage(1);
	}

	final void showInput()
	{
		handler.sendEmptyMessage(2);
	}

	final void hideInput()
	{
		handler.sendEmptyMessage(3);
	}

	final void hideChatViews()
	{
		((InputMethodManager)getSystemService("input_method"))
				.hideSoftInputFromWindow(chatInput.getWindowToken(), 0);
		// The same six are removed whichever were added; LoginTest shows previousButton absent for
		// the password prompt.
		for (View view : new View[] {chatInput, promptView, sendButton, cancelButton, clearButton, previousButton})
		{
			gameLayout.removeView(view);
		}
		chatShown = false;
		// Gives key focus back to the game view so keys reach the game again.
		gameView.requestFocus();
	}

	// socket thread: the server accepted accountId and passwordText
	final void onLoginSuccess()
	{
		// LoginTest finds "abc,1,Secret1|0,1,1,0,0,0,0" written after a good login.
		saveSettings();
	}

	// socket thread: the server's text is in gameView.chatLine, the overlay asks for the password again
	final void showPasswordError()
	{
		showInput();
	}

	// socket thread: back to the login screen, which shows gameView.connectionText
	final void showLoginFailed()
	{
		showLogin();
	}

	final void saveSettings()
	{
		// Same order that onCreate parses; booleans become 1 or 0, so the defaults give
		// "0,1,1,0,0,0,0".
		settingsFlags = vibrationMode + "," + (soundOn ? 1 : 0) + "," + (musicOn ? 1 : 0) + ","
				+ (avoidCollisionOn ? 1 : 0) + "," + fontSizeBonus + "," + screenOrientation + "," + uiMode;
		// Rewrites the whole file as account,serverId,password|flags.
		writeFile("acecon", (accountId + "," + serverId + "," + passwordText + "|" + settingsFlags).getBytes());
	}

	final void saveAccount()
	{
		// Taken as typed, even when empty; LoginTest's clear leaves ",2,|0,1,1,0,0,0,0".
		accountId = accountField.getText().toString();
		passwordText = passwordField.getText().toString();
		try
		{
			// Text that is not a number leaves serverId at its previous value.
			serverId = Integer.parseInt(serverField.getText().toString());
		}catch (Exception exception)
		{
			;
		}
		saveSettings();
		hintView.setText("账号已保存");
	}

	final void writeFile(String name, byte[] data)
	{
		try
		{
			// MODE_PRIVATE replaces the file's content; any exception is dropped, so a failed
			// write only shows as the old or missing file on the next start.
			FileOutputStream output = openFileOutput(name, MODE_PRIVATE);
			output.write(data);
			output.close();
		}catch (Exception exception)
		{
			;
		}
	}

	final void setOrientationMode(int mode)
	{
		screenOrientation = mode;
		// Applied before saving; the saved value reaches screenOrientation on the next start.
		applyOrientation();
		saveSettings();
	}

	// 1 portrait, 2 landscape, anything else follows the device
	final void applyOrientation()
	{
		// For example, the default 0 falls to the default branch and lets the device decide.
		switch (screenOrientation)
		{
			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;

			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;

			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
		}
	}
}
