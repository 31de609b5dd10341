/*
 * Click handler that ends the Ace activity through finish when pressed.
 */
package ace.game;

import android.view.View;

final class FinishListener
	implements View.OnClickListener
{
	final Ace ace;

	FinishListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		ace.finish();
	}
}
