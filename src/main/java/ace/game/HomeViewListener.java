/*
 * Click handler that switches the Ace activity's screen to the login layout.
 */
package ace.game;

import android.view.View;

final class HomeViewListener
	implements View.OnClickListener
{
	final Ace ace;

	HomeViewListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		ace.setContentView(ace.loginLayout);
	}
}
