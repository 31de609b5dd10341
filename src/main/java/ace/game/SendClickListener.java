package ace.game;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class SendClickListener
	implements View.OnClickListener
{
	final Ace ace;

	SendClickListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		((InputMethodManager)ace
				.getSystemService("input_method"))
				.hideSoftInputFromWindow(ace.chatInput.getWindowToken(), 0);
		// In phase 2, closing the dialog submits an empty reply; in other phases nothing is sent.
		if (ace.gameView.phase == 2)
		{
			ace.gameView.submitReply("");
		}
		ace.chatInput.setText("");
		ace.hideChatViews();
	}
}
