/*
 * Plays whole games through the fixture until the snake crashes, then checks what the end of a
 * game brings: the dialog's title and message, the stored high score, the sound and the vibration,
 * and that touches wait until the dialog is dismissed. The second test crashes twice. The first
 * crash scores below a stored high score. The second comes after external storage is mounted, and
 * only then is a picture of the screen saved and offered for sharing.
 */
package com.elnomex.snake2k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class GameOverTest extends GameFixture
{
	/**
	 * Starts a new game, eats the target ahead, then turns up, left and down into the body, which
	 * blocks two ticks in a row.
	 */
	private AlertDialog crash() {
		// The first target sits right in front of the head at (11, 4), and the one placed after it
		// at (0, 0) lies off the snake's path.
		script(12, 4, 0, 0);
		press(-1);
		press(6);
		tick(1);
		turnIntoTheBody();
		tick(1);
		assertTrue(GameEngine.gameOver);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idling the main looper lets the dialog's dismissal, and with it the listener that clears
	 * gameOver, run before the test goes on.
	 */
	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gameOverShowsTheDialogAndDismissingItLetsANewGameStart() {
		AlertDialog dialog = crash();
		assertTrue(dialog.isShowing());
		assertEquals("New high score!", shadowOf(dialog).getTitle());
		assertEquals("Score: 7", shadowOf(dialog).getMessage());
		assertEquals(7, engine.getHighScore());
		assertTrue(shadowOf(engine.soundPool).wasResourcePlayed(R.raw.sound_highscore));
		assertEquals(500, shadowOf(engine.vibrator).getMilliseconds());

		// Touches are ignored while the dialog is up
		press(-1);
		assertTrue(engine.dead);
		assertEquals(7, engine.score);

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(GameEngine.gameOver);
		// Once the dialog is gone, a single button starts a fresh game with score 0 and the head
		// back at (11, 4).
		press(6);
		assertTrue(engine.playing);
		assertEquals(0, engine.score);
		assertSame(cell(11, 4), head());
	}

	@Test
	public void highScoreAndStorageBranches() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		// A stored 100 beats the score of 7, so this crash is no new high score.
		settings.edit().putInt("highScore", 100).commit();
		File picture = new File(Environment.getExternalStorageDirectory(), "snake2k.jpg");

		// A lower score keeps the high score; without mounted storage nothing is saved or shared
		AlertDialog dialog = crash();
		assertEquals("Game over", shadowOf(dialog).getTitle());
		assertEquals("Score: 7", shadowOf(dialog).getMessage());
		assertEquals(100, settings.getInt("highScore", 0));
		assertTrue(shadowOf(engine.soundPool).wasResourcePlayed(R.raw.sound_gameover));
		assertFalse(picture.exists());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		press(6);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dialog = crash();
		assertTrue(picture.length() > 0);
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals(Uri.fromFile(picture), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
