/*
 * Click handler that clears the account and password fields and overwrites the saved file "acecon"
 * without credentials.
 */
package ace.game;

import android.view.View;

final class LogoutClickListener
	implements View.OnClickListener
{
	final Ace ace;

	LogoutClickListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		ace.accountField.setText("");
		ace.passwordField.setText("");
		// With serverId 3 and settingsFlags 5 the stored text is ",3,|5".
		ace.writeFile("acecon", ("," + ace.serverId + ",|" + ace.settingsFlags).getBytes());
	}
}
