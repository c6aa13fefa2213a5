package com.elnomex.snake2k;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * The launcher activity: shows the game full screen and holds its options menu.
 */
public class Snake2kActivity extends Activity
{
	// Options menu item ids. Level n is MENU_LEVEL + n, labyrinth n is MENU_LABYRINTH + n.
	protected static final int MENU_SOUND = 1;
	protected static final int MENU_VIBRATION = 2;
	protected static final int MENU_EASTER_EGG = 3;
	protected static final int MENU_LEVEL = 100;
	protected static final int MENU_LABYRINTH = 200;

	protected GameEngine gameEngine;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		gameEngine = findViewById(R.id.game_engine);

		// From API 23 on, the game-over picture can only be written once the user grants storage.
		// A refusal leaves the game over without a picture to share.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameEngine.loadPreferences();
		gameEngine.triggerFlash();
	}

	@Override
	protected void onPause() {
		super.onPause();
		gameEngine.stopRunning();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		gameEngine.soundPool.release();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		SubMenu levels = menu.addSubMenu(R.string.level);
		for (int i = 1; i <= 12; i++) {
			levels.add(MENU_LEVEL, MENU_LEVEL + i, i, String.valueOf(i));
		}
		levels.setGroupCheckable(MENU_LEVEL, true, true);

		// Labyrinth 0 has no blocks
		SubMenu labyrinths = menu.addSubMenu(R.string.labyrinth);
		for (int i = 0; i <= 7; i++) {
			labyrinths.add(MENU_LABYRINTH, MENU_LABYRINTH + i, i, String.valueOf(i));
		}
		labyrinths.setGroupCheckable(MENU_LABYRINTH, true, true);

		menu.add(Menu.NONE, MENU_SOUND, Menu.NONE, R.string.sound).setCheckable(true);
		menu.add(Menu.NONE, MENU_VIBRATION, Menu.NONE, R.string.vibration).setCheckable(true);
		menu.add(Menu.NONE, MENU_EASTER_EGG, Menu.NONE, R.string.easter_egg).setCheckable(true);
		return true;
	}

	/**
	 * Checks the current value of each option.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(MENU_LEVEL + gameEngine.level).setChecked(true);
		menu.findItem(MENU_LABYRINTH + gameEngine.labyrinth).setChecked(true);
		menu.findItem(MENU_SOUND).setChecked(gameEngine.soundEnabled);
		menu.findItem(MENU_VIBRATION).setChecked(gameEngine.vibrationEnabled);
		menu.findItem(MENU_EASTER_EGG).setChecked(gameEngine.isEasterEggActive());
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores the chosen option under the key that GameEngine.loadPreferences() reads, and applies it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		if (id > MENU_LEVEL && id <= MENU_LEVEL + 12) {
			editor.putInt("level", id - MENU_LEVEL);
		} else if (id >= MENU_LABYRINTH && id <= MENU_LABYRINTH + 7) {
			editor.putInt("labyrinth", id - MENU_LABYRINTH);
		} else if (id == MENU_SOUND) {
			editor.putBoolean("enableSound", !gameEngine.soundEnabled);
		} else if (id == MENU_VIBRATION) {
			editor.putBoolean("enableVibrator", !gameEngine.vibrationEnabled);
		} else if (id == MENU_EASTER_EGG) {
			editor.putBoolean("isEasterEggActive", !gameEngine.isEasterEggActive());
		} else {
			return super.onOptionsItemSelected(item);
		}

		editor.commit();
		gameEngine.loadPreferences();
		return true;
	}
}
