/*
 * Click handler that has the Ace activity save the account through saveAccount.
 */
package ace.game;

import android.view.View;

final class RefreshListener
	implements View.OnClickListener
{
	final Ace ace;

	RefreshListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		ace.saveAccount();
	}
}
