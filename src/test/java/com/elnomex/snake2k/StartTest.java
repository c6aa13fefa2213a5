/*
 * Launches the game activity and checks the starting state: an engine the size of the window, a 20
 * by 9 grid, a 7-cell snake on row 4 heading right, one target, and a request for storage
 * permission. It then fires the surface callback by hand to start the game thread. It checks that
 * the head moves while the surface exists and stops once the surface is destroyed.
 */
package com.elnomex.snake2k;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;

public class StartTest extends GameFixture
{
	@Test
	public void launchShowsFieldAndSurfaceRunsGameThread() throws Exception {
		View content = activity.getWindow().getDecorView();
		assertEquals(content.getWidth(), engine.getWidth());
		assertEquals(content.getHeight(), engine.getHeight());

		assertEquals(20, engine.cells.length);
		assertEquals(9, engine.cells[0].length);
		assertEquals(7, engine.snake.size());
		// List index 0 is the tail at x = 5 and index 6 is the head at x = 11.
		for (int x = 5; x <= 11; x++) {
			assertSame(cell(x, 4), engine.snake.get(x - 5));
		}
		assertTrue(cell(5, 4).isTail());
		assertEquals(Direction.RIGHT, engine.direction);
		assertEquals(1, count(GridCell::isTarget));
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		SurfaceHolder holder = engine.getHolder();
		// Taking the registered callback from the fake holder lets the test create and destroy the
		// surface itself.
		SurfaceHolder.Callback callback = shadowOf(engine).getFakeSurfaceHolder().getCallbacks().iterator().next();
		callback.surfaceCreated(holder);
		GameThread thread = engine.gameThread;
		assertTrue(thread.isAlive());

		press(6);
		// Waiting three tick delays gives the thread time for at least one move.
		Thread.sleep(engine.getTickDelay() * 3);
		callback.surfaceDestroyed(holder);
		assertFalse(thread.isAlive());

		// Each tick moved the head one cell right along row 4
		int moved = engine.headX - 11;
		assertTrue(moved >= 1);
		assertEquals(4, engine.headY);
		assertSame(cell(engine.headX, 4), head());
		// Two more tick delays after the surface is gone must leave the head where it was, showing
		// the thread has stopped.
		Thread.sleep(engine.getTickDelay() * 2);
		assertEquals(11 + moved, engine.headX);

		controller.pause();
		assertFalse(engine.playing);
	}
}
