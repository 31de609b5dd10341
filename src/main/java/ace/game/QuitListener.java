/*
 * Click handler that quits by calling finish on the Ace activity.
 */
package ace.game;

import android.view.View;

final class QuitListener
	implements View.OnClickListener
{
	final Ace ace;

	QuitListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		ace.finish();
	}
}
