/*
 * Timer task that calls the game view's tick, skipping any run that comes 20 ms or less after the
 * previous run.
 */
package ace.game;

import java.util.TimerTask;

public final class HeartbeatTask extends TimerTask
{
	int lastTime;
	GameView gameView;
	int now;

	public HeartbeatTask(GameView gameview)
	{
		lastTime = 0;
		now = 0;
		gameView = gameview;
	}

	public final void run()
	{
		now = (int)System.currentTimeMillis();
		// lastTime is updated on every run, so runs at 100 and 115 ms give a gap of 15 and no
		// tick.
		if (now - lastTime > 20)
		{
			gameView.tick();
		}
		lastTime = now;
	}
}
