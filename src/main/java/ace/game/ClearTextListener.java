/*
 * Click handler that empties the chat input box of the Ace activity.
 */
package ace.game;

import android.view.View;

final class ClearTextListener
	implements View.OnClickListener
{
	final Ace ace;

	ClearTextListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		ace.chatInput.setText("");
	}
}
