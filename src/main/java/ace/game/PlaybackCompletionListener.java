package ace.game;

import android.media.MediaPlayer;

final class PlaybackCompletionListener
	implements MediaPlayer.OnCompletionListener
{
	final GameView ace;

	PlaybackCompletionListener(GameView gameview)
	{
		ace = gameview;
	}

	public final void onCompletion(MediaPlayer mediaplayer)
	{
		ace.bgmFile = null;
		if (ace.musicName == null)
		{
			ace.pendingMusic = null;
		} else
		{
			ace.pendingMusic = ace.musicName;
			ace.musicRestart = true;
			ace.playMusic();
		}
	}
}
