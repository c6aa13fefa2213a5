/*
 * Checks the rules of play by driving the engine through its virtual buttons and single ticks,
 * with the fixture's scripted random picks putting targets and bonuses on known cells. The tests
 * cover which button a touch reaches, how queued turns are filtered and used, wrapping at the
 * edges, eating and target placement, bonus scoring and expiry, collisions, labyrinth blocks and
 * the bitmap each cell draws.
 */
package com.elnomex.snake2k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import org.junit.Test;

public class GameRulesTest extends GameFixture
{
	/**
	 * Pausing and resuming the activity makes onResume call loadPreferences, which reads the
	 * stored labyrinth and lays out its blocks before the test looks at them.
	 */
	private void setLabyrinth(int labyrinth) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("labyrinth", labyrinth).commit();
		controller.pause().resume();
	}

	@Test
	public void touchesActOnTheNearestButton() {
		// Any button starts play; RIGHT while heading right queues nothing
		press(6);
		assertTrue(engine.playing);
		assertEquals(0, engine.pendingMoves.size());

		TouchButton pause = engine.touchButtons[1];
		// The touch lands beside the pause anchor yet still pauses, since that is the nearest
		// button.
		touch(pause.getX() + 9, pause.getY() - 7);
		assertFalse(engine.playing);

		// A turn resumes play and is queued with the key sound and a short vibration
		press(8);
		assertTrue(engine.playing);
		assertEquals(1, engine.pendingMoves.size());
		assertTrue(shadowOf(engine.soundPool).wasResourcePlayed(R.raw.sound_keypress));
		assertEquals(15, shadowOf(engine.vibrator).getMilliseconds());
		tick(1);
		assertSame(cell(11, 3), head());

		press(-1);
		assertFalse(engine.playing);
		// The reset button stops play and restores the starting snake of seven cells heading right
		// with its head at (11, 4).
		assertEquals(7, engine.snake.size());
		assertSame(cell(11, 4), head());
		assertEquals(Direction.RIGHT, engine.direction);
	}

	@Test
	public void steeringDropsTurnsOnTheAxisAndResolvesDiagonalsOneMoveATick() {
		script(0, 0);
		press(-1);
		press(4);
		// DOWN_RIGHT while heading right is DOWN; UP after the queued DOWN is dropped; UP_LEFT after
		// it is LEFT
		press(9);
		press(2);
		press(1);
		press(8);
		// Button 4 asks for the reverse of RIGHT and queued nothing, so the three entries are
		// DOWN, LEFT and DOWN.
		assertEquals(3, engine.pendingMoves.size());

		// Each tick takes one entry: down from (11, 4) to (11, 3), left to (10, 3), then down to
		// (10, 2).
		tick(1);
		assertSame(cell(11, 3), head());
		assertEquals(2, engine.pendingMoves.size());
		tick(1);
		assertSame(cell(10, 3), head());
		tick(1);
		assertSame(cell(10, 2), head());
		assertEquals(Direction.DOWN, engine.direction);
	}

	@Test
	public void headMovesACellATickAndWrapsAtEveryEdge() {
		script(3, 7);
		press(-1);
		press(6);
		// Eight ticks take the head from column 11 to 19 and the next wraps it to column 0; rows
		// wrap between 8 and 0 the same way, so the field is 20 columns by 9 rows.
		tick(8);
		assertSame(cell(19, 4), head());
		tick(1);
		assertSame(cell(0, 4), head());
		press(2);
		tick(4);
		assertSame(cell(0, 8), head());
		tick(1);
		assertSame(cell(0, 0), head());
		press(4);
		tick(1);
		assertSame(cell(19, 0), head());
		press(8);
		tick(1);
		assertSame(cell(19, 8), head());
		assertEquals(7, engine.snake.size());
	}

	@Test
	public void eatingGrowsTheSnakeScoresTheLevelAndPlacesOneNewTarget() {
		// The first new pick lands on the snake and is tried again
		script(12, 4, 8, 4, 2, 6);
		press(-1);
		press(6);
		tick(1);
		assertEquals(8, engine.snake.size());
		assertSame(cell(12, 4), head());
		assertEquals(7, engine.score);
		assertTrue(shadowOf(engine.soundPool).wasResourcePlayed(R.raw.sound_score));
		assertEquals(1, count(GridCell::isTarget));
		assertTrue(cell(2, 6).isTarget());
	}

	@Test
	public void afterFiftyMissesTheScanPlacesOneTargetOnTheFirstFreeCell() {
		// The head wraps along column 0 onto the target at (0, 0); the scan passes the bonus at (0, 1)
		spawnBonus(0, 1, 1);
		tick(4);
		press(2);
		tick(4);
		for (int i = 0; i < 50; i++) {
			// Each queued pick of (0, 5) hits the snake's body. After fifty misses the engine
			// scans from column 0, row 0 upward, skipping the head at (0, 0) and the bonus half at
			// (0, 1).
			script(0, 5);
		}
		tick(1);
		assertSame(cell(0, 0), head());
		assertEquals(2, count(GridCell::isBonus));
		assertTrue(cell(0, 2).isTarget());

		script(12, 4);
		setLabyrinth(1);
		press(6);
		for (int i = 0; i < 50; i++) {
			// Once the head has eaten at (12, 4), (11, 4) is the body cell right behind it.
			script(11, 4);
		}
		tick(1);
		// (0, 0) is a block, so column 0 is walled and (1, 1) comes first
		assertEquals(1, count(GridCell::isTarget));
		assertTrue(cell(1, 1).isTarget());
	}

	@Test
	public void bonusAfterTheFifthTargetScoresByTicksGoneAndGrows() {
		spawnBonus(18, 4, 3);
		assertSame(engine.getBonus3LeftBitmap(), cell(18, 4).getBitmap());
		assertSame(engine.getBonus3RightBitmap(), cell(19, 4).getBitmap());
		tick(1);
		assertEquals(19, engine.bonusTimer);
		tick(1);
		// Five targets at level 7, then 45 + 5 x 7 less 2 for the one tick gone
		assertEquals(5 * 7 + 80 - 2, engine.score);
		// Seven starting cells, plus one for each of the five targets and one for the bonus.
		assertEquals(13, engine.snake.size());
		assertSame(cell(18, 4), head());
		assertEquals(0, engine.bonusTimer);
		assertEquals(0, count(GridCell::isBonus));
	}

	@Test
	public void bonusLeftAloneVanishesAfterTwentyTicks() {
		spawnBonus(3, 0, 1);
		tick(19);
		assertEquals(2, count(GridCell::isBonus));
		// The twentieth tick after the bonus appears clears both halves and the engine's reference
		// to it.
		tick(1);
		assertEquals(0, count(GridCell::isBonus));
		assertNull(engine.bonusFirst);
	}

	@Test
	public void collisionsWithTheBodyStopOneTickButTheTailCellIsFree() {
		script(0, 0);
		press(-1);
		turnIntoTheBody();
		// The last turn, DOWN from (10, 5), points at the body cell (10, 4). So the head stays put
		// and the snake is only dying, and a free move on the next tick ends that.
		assertTrue(engine.isDying());
		assertSame(cell(10, 5), head());
		press(4);
		tick(1);
		assertFalse(engine.isDying());
		assertSame(cell(9, 5), head());

		// Grown to 8, the snake circles a 4 x 2 loop and its head takes the tail's cell
		script(12, 4, 0, 0);
		press(-1);
		press(6);
		tick(1);
		press(2);
		tick(1);
		press(4);
		tick(3);
		press(8);
		// The tail at (9, 4) moves on to (10, 4) during this same tick, so the head can enter its
		// cell without a collision.
		tick(1);
		assertFalse(engine.isDying());
		assertSame(cell(9, 4), head());
		assertEquals(8, engine.snake.size());
		assertTrue(cell(10, 4).isTail());
	}

	@Test
	public void labyrinthBlocksStandWhereResetPlacesThemAndStopTheSnake() {
		for (int labyrinth = 1; labyrinth <= 7; labyrinth++) {
			setLabyrinth(labyrinth);
			assertEquals(engine.obstacles.size(), count(GridCell::isObstacle));
			for (Object o : engine.obstacles) {
				assertNotNull(((GridCell) o).getBitmap());
			}
			for (Object o : engine.snake) {
				assertFalse(((GridCell) o).isObstacle());
			}
		}

		script(1, 1);
		setLabyrinth(1);
		assertEquals(54, engine.obstacles.size());
		assertSame(engine.getBlock410Bitmap(), cell(0, 0).getBitmap());
		assertSame(engine.getBlock401Bitmap(), cell(0, 1).getBitmap());
		assertSame(engine.getBlock413Bitmap(), cell(19, 8).getBitmap());
		assertSame(engine.getBlock400Bitmap(), cell(5, 8).getBitmap());

		press(6);
		// The seventh tick reaches (18, 4). On the next tick the head stays there and the snake is
		// dying.
		tick(7);
		assertSame(cell(18, 4), head());
		tick(1);
		assertTrue(engine.isDying());
		assertSame(cell(18, 4), head());
	}

	@Test
	public void eachCellDrawsTheEngineBitmapForItsState() {
		script(12, 4, 13, 5, 0, 0);
		press(-1);
		assertNull(cell(0, 1).getBitmap());
		assertSame(engine.getBlock120Bitmap(), cell(5, 4).getBitmap());
		assertSame(engine.getBlock110Bitmap(), cell(6, 4).getBitmap());
		assertSame(engine.getBlock100Bitmap(), cell(11, 4).getBitmap());
		assertSame(engine.getBlock300Bitmap(), cell(12, 4).getBitmap());

		press(6);
		tick(1);
		assertSame(engine.getBlock200Bitmap(), cell(12, 4).getBitmap());
		tick(1);
		assertSame(engine.getBlock210Bitmap(), cell(12, 4).getBitmap());
		press(2);
		tick(1);
		assertSame(engine.getBlock201Bitmap(), cell(13, 5).getBitmap());
		// (13, 4) was entered going right and left going up, so it joins the left and top sides:
		// corner 0, unfed, 130.
		assertSame(engine.getBlock130Bitmap(), cell(13, 4).getBitmap());
		press(4);
		tick(1);
		assertSame(engine.getBlock102Bitmap(), cell(12, 5).getBitmap());
		// The cell where the second target was eaten turns from up to left, which is corner 3, and
		// it keeps its fed look: 220 + 3.
		assertSame(engine.getBlock223Bitmap(), cell(13, 5).getBitmap());
		press(2);
		tick(1);
		assertSame(engine.getBlock131Bitmap(), cell(12, 5).getBitmap());
		press(6);
		tick(1);
		assertSame(engine.getBlock132Bitmap(), cell(12, 6).getBitmap());
		tick(1);
		press(8);
		tick(1);
		assertSame(engine.getBlock103Bitmap(), cell(14, 5).getBitmap());
		assertSame(engine.getBlock133Bitmap(), cell(14, 6).getBitmap());
		// The fed body at (12, 4) has become the tail, which is never drawn fed
		tick(1);
		assertTrue(cell(12, 4).isTail());
		assertSame(engine.getBlock120Bitmap(), cell(12, 4).getBitmap());
		tick(1);
		// The new tail at (13, 4) is drawn by the direction it is left in, UP, which gives 120 +
		// 1.
		assertSame(engine.getBlock121Bitmap(), cell(13, 4).getBitmap());
	}
}
