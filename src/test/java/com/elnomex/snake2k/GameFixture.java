package com.elnomex.snake2k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.view.MotionEvent;

import java.util.ArrayDeque;
import java.util.Random;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches Snake2kActivity and plays through the engine's own virtual buttons and ticks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameFixture
{
	protected ActivityController<Snake2kActivity> controller;
	protected Snake2kActivity activity;
	protected GameEngine engine;

	/**
	 * A Random that answers nextInt with the queued values first, so targets and bonuses land on
	 * known cells through the engine's own placement.
	 */
	protected static class ScriptedRandom extends Random
	{
		protected final ArrayDeque<Integer> values = new ArrayDeque<Integer>();

		@Override
		public int nextInt(int bound) {
			return values.isEmpty() ? super.nextInt(bound) : values.poll();
		}
	}

	protected ScriptedRandom random = new ScriptedRandom();

	@Before
	public void launch() {
		// gameOver is static and outlives the activity of an earlier test
		GameEngine.gameOver = false;
		controller = Robolectric.buildActivity(Snake2kActivity.class).setup();
		activity = controller.get();
		engine = activity.findViewById(R.id.game_engine);
	}

	/**
	 * Queues the engine's next random picks: a column and a row, and for a bonus its type less one.
	 */
	protected void script(int... values) {
		for (int value : values) {
			random.values.add(value);
		}
		engine.random = random;
	}

	/**
	 * Touches the view at (x, y).
	 */
	protected void touch(int x, int y) {
		engine.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/**
	 * Touches the anchor of the button with this id.
	 */
	protected void press(int id) {
		for (TouchButton button : engine.touchButtons) {
			if (button.getId() == id) {
				touch(button.getX(), button.getY());
				return;
			}
		}
		fail("no button " + id);
	}

	protected void tick(int times) {
		for (int i = 0; i < times; i++) {
			engine.tick();
		}
	}

	/**
	 * Feeds five targets straight ahead, then has the bonus placed at (x, y) and the sixth target
	 * at (0, 0).
	 */
	protected void spawnBonus(int x, int y, int type) {
		script(12, 4);
		press(-1);
		press(6);
		script(13, 4, 14, 4, 15, 4, 16, 4, 0, 0, x, y, type - 1);
		tick(5);
		assertEquals(20, engine.bonusTimer);
		assertEquals(2, count(GridCell::isBonus));
		assertSame(cell(x, y), engine.bonusFirst);
		assertSame(cell(x + 1, y), engine.bonusSecond);
	}

	/**
	 * Turns up, left and down, a tick each, which runs a straight snake's head into its body.
	 */
	protected void turnIntoTheBody() {
		press(2);
		tick(1);
		press(4);
		tick(1);
		press(8);
		tick(1);
	}

	protected GridCell cell(int x, int y) {
		return engine.cells[x][y];
	}

	protected GridCell head() {
		return (GridCell) engine.snake.get(engine.snake.size() - 1);
	}

	protected int count(Predicate<GridCell> state) {
		int n = 0;
		for (GridCell[] column : engine.cells) {
			for (GridCell c : column) {
				n += state.test(c) ? 1 : 0;
			}
		}
		return n;
	}
}
