package ace.game;

import android.view.View;

final class SettingsViewListener
	implements View.OnClickListener
{
	final Ace ace;

	SettingsViewListener(Ace ace)
	{
		this.ace = ace;
	}

	public final void onClick(View view)
	{
		if (ace.agreementScroll == null)
		{
			ace.buildAgreementScroll();
		}
		ace.setContentView(ace.agreementScroll);
	}
}
