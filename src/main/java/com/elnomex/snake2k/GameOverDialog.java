package com.elnomex.snake2k;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Shows the game-over dialog on the UI thread. Dismissing it lets touches reach the game again.
 */
public class GameOverDialog implements Runnable
{
	protected GameEngine gameEngine;
	protected String scoreText;
	protected String titleText;
	protected String imagePath;

	/**
	 * @param gameEngine The engine whose activity shows the dialog.
	 * @param scoreText The message, the final score.
	 * @param titleText The title, new high score or game over.
	 * @param imagePath Path of the saved picture of the screen, or null when none was saved.
	 */
	public GameOverDialog(GameEngine gameEngine, String scoreText, String titleText, String imagePath)
	{
		this.gameEngine = gameEngine;
		this.scoreText = scoreText;
		this.titleText = titleText;
		this.imagePath = imagePath;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(gameEngine.getContext())
			.setTitle(titleText)
			.setMessage(scoreText)
			.setPositiveButton(android.R.string.ok, null);

		// Only a saved picture can be shared
		if (imagePath != null) {
			builder.setNeutralButton(R.string.share, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("image/jpeg");
					share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
					gameEngine.getContext().startActivity(share);
				}
			});
		}

		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				GameEngine.gameOver = false;
			}
		});
		dialog.show();
	}
}
