/*
 * Handles the chat box's main button in two modes chosen by the game view's phase. In phase 2 the
 * typed text is sent as a reply and remembered so RestoreTextListener can put it back. In any
 * other phase the text is checked as a password, and the view connects only if it passes. Both
 * successful paths clear the box, hide the keyboard and remove the chat views.
 */
package ace.game;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class LoginClickListener
	implements View.OnClickListener
{
	final Ace ace;

	LoginClickListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		int invalid = 1;
		if (ace.gameView.phase == 2)
		{
			// Saved before the box is cleared so the restore button still has the last reply.
			ace.previousText = ace.chatInput.getText().toString();
			ace.gameView.submitReply(ace.previousText);
			ace.chatInput.setText("");
			((InputMethodManager)ace
					.getSystemService("input_method"))
					.hideSoftInputFromWindow(ace.chatInput.getWindowToken(), 0);
			ace.hideChatViews();
		} else
		{
			ace.passwordText = ace.chatInput.getText().toString();
			int length = ace.passwordText.length();
			if (length >= 6){
				// the password is valid only if every character is a digit or a letter
				return_loop :
				while (true)
				{
					// Reaching zero means every character passed, scanning from the end; "abc12!"
					// fails at once on the final '!'.
					if (length <= 0)
					{
						invalid = 0;
						break return_loop;
					}
					length--;
					char character = ace.passwordText.charAt(length);
					if (character < '0' || character > '9')
					{
						if (character < 'a' || character > 'z')
						{
							if (character < 'A' || character > 'Z')
							{
								break return_loop;
							}
						}
					}
				}
				if (invalid == 0)
				{
					ace.gameView.connect();
					ace.chatInput.setText("");
					((InputMethodManager)ace
							.getSystemService("input_method"))
							.hideSoftInputFromWindow(ace.chatInput.getWindowToken(), 0);
					ace.hideChatViews();
					return;
				}
			}
			// Shown both for inputs shorter than six characters and for a bad character; unlike
			// registration, no upper length limit is checked here.
			ace.promptView.setText("\u5bc6\u7801\u5e94\u4e3a6\u81f38\u4f4d\u6570\u5b57\u6216\u5b57\u6bcd\uff0c\u533a\u5206\u5927\u5c0f\u5199");
		}
	}
}
