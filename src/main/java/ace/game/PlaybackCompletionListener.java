/*
 * Playback completion handler for the game view's music player.
 */
package ace.game;

import android.media.MediaPlayer;

final class PlaybackCompletionListener
	implements MediaPlayer.OnCompletionListener
{
	final GameView gameView;

	PlaybackCompletionListener(GameView gameview)
	{
		gameView = gameview;
	}

	public final void onCompletion(MediaPlayer mediaplayer)
	{
		// The finished file is dropped. If musicName is set, that name is queued as pendingMusic
		// and played again with looping on; otherwise nothing is queued.
		gameView.bgmFile = null;
		if (gameView.musicName == null)
		{
			gameView.pendingMusic = null;
		} else
		{
			gameView.pendingMusic = gameView.musicName;
			gameView.loopMusic = true;
			gameView.playMusic();
		}
	}
}
