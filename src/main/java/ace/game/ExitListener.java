/*
 * Click handler that closes the Ace activity by calling its finish method.
 */
package ace.game;

import android.view.View;

final class ExitListener
	implements View.OnClickListener
{
	final Ace ace;

	ExitListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		ace.finish();
	}
}
