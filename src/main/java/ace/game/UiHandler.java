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

	public final void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 1:
				ace.hintView.setText(ace.chatView.inputText);
				ace.setContentView(ace.loginLayout);
				ace.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;

			case 2:
				if (ace.chatShown)
				{
					ace.chatMessageView.setText(ace.chatView.chatLine);
				} else
				{
					ace.chatInput.setText("");
					ace.chatMessageView.setText(ace.chatView.chatLine);
					ace.chatLayout.addView(ace.chatInput, ace.centerParams);
					ace.chatLayout.addView(ace.chatMessageView, ace.chatViewParams);
					ace.chatLayout.addView(ace.sendButton, ace.sendParams);
					ace.chatLayout.addView(ace.cancelButton, ace.cancelParams);
					ace.chatLayout.addView(ace.clearButton, ace.clearParams);
					if (ace.chatView.phase == 2)
					{
						ace.chatLayout.addView(ace.previousButton, ace.previousParams);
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
