/*
 * Click handler that shows the newbie scroll on a first launch, building it when needed, and
 * otherwise the login layout.
 */
package ace.game;

import android.view.View;

final class ViewToggleListener
	implements View.OnClickListener
{
	final Ace ace;

	ViewToggleListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		if (ace.firstLaunch)
		{
			if (ace.newbieScroll == null)
			{
				Ace.buildNewbieScroll(ace);
			}
			ace.setContentView(ace.newbieScroll);
		} else
		{
			ace.setContentView(ace.loginLayout);
		}
	}
}
