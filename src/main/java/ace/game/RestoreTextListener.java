package ace.game;

import android.view.View;

final class RestoreTextListener
	implements View.OnClickListener
{
	final Ace ace;

	RestoreTextListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		ace.chatInput.setText(ace.previousText);
	}
}
