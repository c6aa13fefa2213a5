package com.elnomex.snake2k;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest extends GameFixture
{
	private static final int BACKGROUND = 0xFFB5C99A;

	private Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(engine.getWidth(), engine.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.RED);
		engine.onDraw(canvas);
		return bitmap;
	}

	private static int at(Bitmap bitmap, Rect rect) {
		return bitmap.getPixel(rect.centerX(), rect.centerY());
	}

	@Test
	public void drawsBackgroundScoreBonusAndCells() {
		// The placeholder colours: background, head, digit 0
		int below = engine.getHeight() - 2;
		Bitmap frame = draw();
		assertEquals(BACKGROUND, frame.getPixel(2, below));
		assertEquals(0xFFB71C1C, at(frame, cell(11, 4).getBounds()));
		assertEquals(BACKGROUND, at(frame, cell(0, 0).getBounds()));
		assertEquals(0xFF000000, at(frame, engine.scoreOnesRect));

		// Score 35 and a bonus of type 1 with 20 ticks left. Once scoring has started and the flash
		// is spent, only the part of the background down to the field is drawn.
		spawnBonus(3, 0, 1);
		draw();
		draw();
		frame = draw();
		assertEquals(Color.RED, frame.getPixel(2, below));
		assertEquals(0xFF004D40, at(frame, engine.scoreTensRect));
		assertEquals(0xFF5D4037, at(frame, engine.scoreOnesRect));
		assertEquals(0xFF7F0000, at(frame, engine.timerTensRect));
		assertEquals(0xFF000000, at(frame, engine.timerOnesRect));
		assertEquals(0xFFFFD600, at(frame, engine.bonusFirstRect));
		assertEquals(0xFFFFD600, at(frame, cell(4, 0).getBounds()));

		engine.triggerFlash();
		assertEquals(BACKGROUND, draw().getPixel(2, below));
	}
}
