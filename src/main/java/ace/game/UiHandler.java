/*
 * Handles numbered messages on the Ace activity's user interface.
 */
package ace.game;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;

final class UiHandler extends Handler
{
	final Ace ace;

	UiHandler(Ace ace)
	{
		super();
		this.ace = ace;
	}

	/**
	 * Codes: 1 shows connectionText on the login screen and forces portrait; 2 shows chatLine; 3
	 * hides the chat views; 4 ends the activity. Other codes are ignored.
	 */
	public final void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 1:
				ace.hintView.setText(ace.gameView.connectionText);
				ace.setContentView(ace.loginLayout);
				ace.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;

			case 2:
				// chatShown stops the views from being added a second time, since Android rejects
				// adding a view that already has a parent.
				if (ace.chatShown)
				{
					ace.promptView.setText(ace.gameView.chatLine);
				} else
				{
					ace.chatInput.setText("");
					ace.promptView.setText(ace.gameView.chatLine);
					ace.gameLayout.addView(ace.chatInput, ace.centerParams);
					ace.gameLayout.addView(ace.promptView, ace.promptParams);
					ace.gameLayout.addView(ace.sendButton, ace.sendParams);
					ace.gameLayout.addView(ace.cancelButton, ace.cancelParams);
					ace.gameLayout.addView(ace.clearButton, ace.clearParams);
					// The button that restores the last reply is offered only in phase 2, when
					// replies are being sent.
					if (ace.gameView.phase == 2)
					{
						ace.gameLayout.addView(ace.previousButton, ace.previousParams);
					}
					ace.chatInput.requestFocus();
					((InputMethodManager)ace
							.getSystemService("input_method"))
							.showSoftInput(ace.chatInput, 0);
					ace.chatShown = true;
				}
				break;

			case 3:
				ace.hideChatViews();
				break;

			case 4:
				ace.finish();
				break;
		}
	}
}
