/*
 * Check box handler that toggles whether the password field shows its characters.
 */
package ace.game;

import android.view.View;
import android.widget.CheckBox;

final class PasswordVisibilityListener
	implements View.OnClickListener
{
	final Ace ace;

	PasswordVisibilityListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		if (((CheckBox)view).isChecked())
		{
			// 145 is the Android text class with the visible-password variation, so characters are
			// shown.
			ace.passwordField.setInputType(145);
		} else
		{
			// 129 is the text class with the password variation, so characters are masked.
			ace.passwordField.setInputType(129);
		}
		view.invalidate();
	}
}
