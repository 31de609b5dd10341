/*
 * Click handler that returns the Ace activity to its login layout.
 */
package ace.game;

import android.view.View;

final class MainViewListener
	implements View.OnClickListener
{
	final Ace ace;

	MainViewListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		ace.setContentView(ace.loginLayout);
	}
}
