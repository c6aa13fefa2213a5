/*
 * Drives the options menu of a running game through Robolectric and checks that each choice
 * changes the engine at once. Menu clicks go through choose, while game input goes through the
 * fixture's press, script and tick helpers. The second test also inspects the shadowed sound pool
 * and vibrator and sets the ringer volume on the engine's audio manager.
 */
package com.elnomex.snake2k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OptionsMenuTest extends GameFixture
{
	/**
	 * Selects the item and closes the menu, as a tap on it does.
	 */
	private void choose(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		activity.closeOptionsMenu();
	}

	@Test
	public void menuChoicesApplyAtOnceAndSurviveANewActivity() {
		press(6);
		press(-3);
		assertFalse(engine.playing);
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Before any choice, level 7 is the checked entry.
		assertTrue(menu.findItem(Snake2kActivity.MENU_LEVEL + 7).isChecked());

		script(12, 4, 0, 0);
		choose(Snake2kActivity.MENU_LEVEL + 3);
		// Choosing level 3 sets a 380 ms tick delay at once, and the next single tick yields a
		// score of 3.
		assertEquals(380, engine.getTickDelay());
		press(6);
		tick(1);
		assertEquals(3, engine.score);

		choose(Snake2kActivity.MENU_LABYRINTH + 2);
		// Choosing a labyrinth resets the score to 0 and lays out 22 obstacle cells, one of them
		// at (8, 5).
		assertEquals(0, engine.score);
		assertEquals(22, engine.obstacles.size());
		assertTrue(cell(8, 5).isObstacle());
		press(-3);
		assertTrue(menu.findItem(Snake2kActivity.MENU_LEVEL + 3).isChecked());
		assertTrue(menu.findItem(Snake2kActivity.MENU_LABYRINTH + 2).isChecked());

		// A second activity built from scratch still shows level 3 and labyrinth 2, so the choices
		// outlive the activity that made them.
		GameEngine next = Robolectric.buildActivity(Snake2kActivity.class).setup().get().gameEngine;
		assertEquals(380, next.getTickDelay());
		assertEquals(22, next.obstacles.size());
	}

	@Test
	public void switchesTurnSoundVibrationAndEasterEggOffAndOn() {
		script(2, 6);
		press(-1);
		GridCell target = cell(2, 6);
		// With the easter egg on, the target cell shows the block 300 bitmap; after the toggles
		// below it shows block 301.
		assertSame(engine.getBlock300Bitmap(), target.getBitmap());

		choose(Snake2kActivity.MENU_SOUND);
		choose(Snake2kActivity.MENU_VIBRATION);
		choose(Snake2kActivity.MENU_EASTER_EGG);
		press(8);
		// With sound and vibration off, the key press still queues its move but plays nothing and
		// vibrates for 0 ms.
		assertEquals(1, engine.pendingMoves.size());
		assertFalse(shadowOf(engine.soundPool).wasResourcePlayed(R.raw.sound_keypress));
		assertEquals(0, shadowOf(engine.vibrator).getMilliseconds());
		assertSame(engine.getBlock301Bitmap(), target.getBitmap());
		press(-3);
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(Snake2kActivity.MENU_SOUND).isChecked());

		// Sound follows the ringer volume
		AudioManager audio = engine.audioManager;
		// Setting the ringer to the integer half of its maximum keeps the ratio strictly between 0
		// and 1, so the playback check cannot pass with a fixed volume of 0 or 1.
		audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING) / 2, 0);
		float volume = (float) audio.getStreamVolume(AudioManager.STREAM_RING) / audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		choose(Snake2kActivity.MENU_SOUND);
		choose(Snake2kActivity.MENU_VIBRATION);
		choose(Snake2kActivity.MENU_EASTER_EGG);
		press(4);
		assertEquals(volume, shadowOf(engine.soundPool).getResourcePlaybacks(R.raw.sound_keypress).get(0).leftVolume, 0.001f);
		assertTrue(volume > 0 && volume < 1);
		// Once switched back on, one key press vibrates for 15 ms.
		assertEquals(15, shadowOf(engine.vibrator).getMilliseconds());
		assertSame(engine.getBlock300Bitmap(), target.getBitmap());
	}
}
