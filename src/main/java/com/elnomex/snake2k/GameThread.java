package com.elnomex.snake2k;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Runs the game: one tick and one draw every getTickDelay() milliseconds while running.
 */
public class GameThread extends Thread
{
	protected SurfaceHolder surfaceHolder;
	protected GameEngine gameEngine;
	// Cleared from the UI thread by surfaceDestroyed
	protected volatile boolean running;

	/**
	 * @param surfaceHolder Holder of the surface to draw on.
	 * @param gameEngine The engine to tick and draw.
	 */
	public GameThread(SurfaceHolder surfaceHolder, GameEngine gameEngine)
	{
		this.surfaceHolder = surfaceHolder;
		this.gameEngine = gameEngine;
	}

	/**
	 * @param running False ends the loop after the current tick.
	 */
	public final void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		while (running) {
			Canvas canvas = null;
			try {
				// The canvas is null while the surface is not ready; onDraw ignores it then.
				canvas = surfaceHolder.lockCanvas();
				synchronized (surfaceHolder) {
					gameEngine.tick();
					gameEngine.onDraw(canvas);
				}
			} finally {
				if (canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}

			try {
				sleep(gameEngine.getTickDelay());
			} catch (InterruptedException e) {
				// The loop checks running again
			}
		}
	}
}
