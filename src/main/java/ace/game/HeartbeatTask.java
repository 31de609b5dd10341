package ace.game;

import java.util.TimerTask;

public final class HeartbeatTask extends TimerTask
{
	int lastTime;
	GameView ace;
	int now;

	public HeartbeatTask(GameView gameview)
	{
		lastTime = 0;
		now = 0;
		ace = gameview;
	}

	public final void run()
	{
		now = (int)System.currentTimeMillis();
		if (now - lastTime > 20)
		{
			ace.tick();
		}
		lastTime = now;
	}
}
