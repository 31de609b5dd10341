/*
 * Click handler that shows the newbie scroll view, building it on the first click and reusing it
 * afterwards.
 */
package ace.game;

import android.view.View;

final class LoginViewListener
	implements View.OnClickListener
{
	final Ace ace;

	LoginViewListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		if (ace.newbieScroll == null)
		{
			Ace.buildNewbieScroll(ace);
		}
		ace.setContentView(ace.newbieScroll);
	}
}
