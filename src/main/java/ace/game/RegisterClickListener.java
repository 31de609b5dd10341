/*
 * Validates the login form's account, password and server number in that order and, when all pass,
 * connects and shows the game screen. Each failure writes its own message to hintView and stops.
 * The connect step is reached only after every check passes.
 */
package ace.game;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class RegisterClickListener
	implements View.OnClickListener
{
	final Ace ace;

	RegisterClickListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		// Moves focus off the text fields before they are read.
		ace.loginButton.requestFocus();
		boolean invalid = false;
		ace.accountId = ace.accountField.getText().toString();
		int length = ace.accountId.length();
		if (length >= 3)
		{
			char character;
			while (length > 0)
			{
				length--;
				character = ace.accountId.charAt(length);
				// The account may hold only digits and lower-case letters, with at least three
				// characters.
				if (((character < '0' || character > '9') && (character < 'a' || character > 'z')))
				{
					invalid = true;
					break;
				}
			}
		}else
		{
			invalid = true;
		}
		if (invalid)
		{
			// The letters are lowered even when the fault is length or another character, so "AB"
			// becomes "ab" with the conversion hint and fails again on the next click.
			String lower = ace.accountId.toLowerCase();
			if (ace.accountId.equals(lower))
			{
				ace.hintView.setText("\u8d26\u53f7\u5e94\u4e3a3\u81f320\u4f4d\u6570\u5b57\u6216\u5c0f\u5199\u5b57\u6bcd");
			} else
			{
				ace.accountField.setText(lower);
				ace.accountId = lower;
				ace.hintView.setText("\u8d26\u53f7\u4e2d\u5b57\u6bcd\u5e94\u4e3a\u5c0f\u5199\uff0c\u5df2\u81ea\u52a8\u8f6c\u6362\uff0c\u8bf7\u786e\u8ba4");
			}
			ace.hintView.invalidate();		
		} else
		{
			ace.passwordText = ace.passwordField.getText().toString();
			int pwLength = ace.passwordText.length();
			// The password must be 6 to 8 characters, each a digit or a letter of either case.
			if (pwLength >= 6 && pwLength <= 8)
			{
				char character;
				while (pwLength > 0)
				{
					pwLength--;
					character = ace.passwordText.charAt(pwLength);
					if (((character < '0' || character > '9') && (character < 'a' || character > 'z')
							&& (character < 'A' || character > 'Z')))
					{
						invalid = true;						
						break;
					}
				}
			}else
			{
				invalid = true;
			}
			if (invalid)
			{
				ace.hintView.setText("\u5bc6\u7801\u5e94\u4e3a6\u81f38\u4f4d\u6570\u5b57\u6216\u5b57\u6bcd\uff0c\u533a\u5206\u5927\u5c0f\u5199");
				ace.hintView.invalidate();
			} else
			{
				int oldServerId = ace.serverId;
				try
				{
					// parseInt throws before the assignment, so a non-number such as "x" leaves
					// serverId unchanged and goes to the catch below.
					ace.serverId = Integer.parseInt(ace.serverField.getText().toString());
					if (ace.serverId < ace.minServerId || ace.serverId > ace.maxServerId)
					{
						ace.serverId = oldServerId;
						// The limits are shown as exclusive bounds, so with min 1 and max 9 the
						// text names 0 and 10.
						ace.hintView.setText("\u670d\u52a1\u5668\u7f16\u53f7\u987b\u5927\u4e8e " + (ace.minServerId - 1) + ", \u5c0f\u4e8e " + (ace.maxServerId + 1));
						ace.hintView.invalidate();
						return;
					}
				}catch (Exception e)
				{
					ace.hintView.setText("\u670d\u52a1\u5668\u7f16\u53f7\u5e94\u4e3a\u81ea\u7136\u6570");
					ace.hintView.invalidate();
					return;
				}
				InputMethodManager inputManager = (InputMethodManager) ace
						.getSystemService("input_method");
				inputManager.hideSoftInputFromWindow(ace.accountField.getWindowToken(), 0);
				inputManager.hideSoftInputFromWindow(ace.passwordField.getWindowToken(), 0);
				// The channels are reset before connect, so the new session starts without the
				// earlier channel state.
				ace.gameView.resetChannels();
				ace.gameView.connect();
				ace.applyOrientation();
				ace.setContentView(ace.gameLayout);
				ace.gameView.requestFocus();
			}
		}
	}
}
