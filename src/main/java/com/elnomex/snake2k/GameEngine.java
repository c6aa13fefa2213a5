/*
 * Runs a grid-based snake game inside an Android SurfaceView. onSizeChanged derives the game
 * field, a 20 by 9 grid of GridCell objects, the scoreboard slots and the virtual button centres
 * from fixed proportions of the background bitmap, then creates the snake, obstacle and
 * pending-move lists and calls resetGame, so it must run before resetGame, tick or onDraw can
 * work. Touches are mapped to the nearest virtual button and turned into directions that
 * queueDirection appends to pendingMoves, a list guarded by synchronized blocks on itself. Each
 * tick takes at most one queued direction and moves the head one cell with wraparound. The move
 * either eats a target, picks up a two-cell bonus, grants one tick of grace on a collision, or
 * ends the game, possibly saving a screenshot before showing a dialog. onDraw paints the
 * background, score and bonus timer digits and the cell bitmaps, while level, labyrinth, sound,
 * vibration and the high score live in the default shared preferences.
 */
package com.elnomex.snake2k;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/**
 * GameEngine class, handling all the game actions.
 * 
 */
public class GameEngine extends SurfaceView implements SurfaceHolder.Callback
{
	// Set when the snake has died, touches are ignored until the game-over dialog is dismissed
	public static boolean gameOver;

	/**
	 * Ordered list of the GridCell objects making up the snake: index 0 is the tail and the last
	 * element is the head, because advanceSnake appends the new head and removes from the front
	 * when the tail moves.
	 */
	protected ArrayList snake; // The snake
	/**
	 * Cells turned into blocks by placeBlock for the current labyrinth; cleared by resetGame, and
	 * its size is counted when spawnBonus checks for free space.
	 */
	protected ArrayList obstacles; // Obstacles

	/**
	 * FIFO of PendingMove objects: queueDirection appends at the end and tick removes from index
	 * 0, one per tick; every access is inside synchronized (pendingMoves). Replaced by a new list
	 * in onSizeChanged.
	 */
	protected ArrayList pendingMoves;

	// Frames
	protected int tickCount = 0;
	protected int frameCount = 0;
	protected long lastUpdateTime = 0;

	// Direction variables
	protected Direction direction;

	// Head coordinates
	protected int headX;
	/**
	 * Grid column (headX) and row (headY) of the head cell; rows count upward from the bottom of
	 * the field, since onSizeChanged stores screen row 0 at array row rows - 1.
	 */
	protected int headY;

	protected Paint paint = new Paint(); // Paint object
	
	/**
	 * Obstacle layout selected by resetGame: values 1 to 7 place blocks, any other value leaves
	 * the field open. Set from the labyrinth preference.
	 */
	protected int labyrinth;
	
  /**
   * Number of targets still to eat before spawnBonus is tried; tick decrements it only on ticks
   * where a target was eaten and no bonus is active, and sets it back to 5 after each spawn
   * attempt.
   */
  protected int spawnCountdown;
  /**
   * Ticks left to pick up the current bonus, 20 when spawned and 0 when no bonus is active; it
   * also lowers the bonus score in tick and is shown as two digits by onDraw.
   */
  protected int bonusTimer;
  
  /**
   * The two horizontally adjacent cells of the active bonus, kept so tick can clear both when
   * either half is eaten or the timer runs out; onDraw also copies their bitmaps into the
   * scoreboard.
   */
  protected GridCell bonusFirst;
  protected GridCell bonusSecond;

	// Other
	protected Random random;
	protected Context context;

	protected boolean playing;
	/**
	 * True after a tick found a collision ahead and held the snake still; the next tick ends the
	 * game if the move is still blocked, while any successful advanceSnake sets it back to false.
	 */
	protected boolean dying;
	/**
	 * Set when the game ended; the next touch then calls resetGame and starts a new game.
	 */
	protected boolean dead;
  protected boolean easterEggActive;

	protected int score;
	/**
	 * Speed level read from preferences; getTickDelay and the bonus table in tick use values 1 to
	 * 12, and each eaten target adds the level to the score.
	 */
	protected int level;
	
	// Shared preferences;
	protected boolean soundEnabled;
	protected boolean vibrationEnabled;

  // Visible area of the game
	protected Rect gameFieldRect;
  /**
   * Source and destination for drawing the whole scaled background: the source skips
   * horizontalOffset pixels on the left so the image is centred on the screen.
   */
  protected Rect backgroundSrc;
  protected Rect backgroundDst;
  /**
   * Same as the full background rects but only from the top of the screen down to gameFieldBottom;
   * onDraw uses these once the score is non-zero and no flash frames remain.
   */
  protected Rect backgroundCropSrc;
  protected Rect backgroundCropDst;

	// Game thread
	protected GameThread gameThread;

	// Dimensions of the touchable screen
	protected int screenWidth;
	protected int screenHeight;
  /**
   * Pixels cut from each side of the height-scaled background so it fits the screen width; every x
   * coordinate derived from the bitmap subtracts it. It is negative when the screen is wider than
   * the scaled bitmap.
   */
  protected int horizontalOffset;
	
	// Boundaries of the game field
	protected int gameFieldRight;
	protected int gameFieldBottom;
	protected int gameFieldLeft;
	protected int gameFieldTop;
	
	// Game field dimensions
	protected int gameFieldWidth;
	protected int gameFieldHeight;
	
	// Scoreboard area coordinates
	protected Rect scoreThousandsRect;
	protected Rect scoreHundredsRect;
	protected Rect scoreTensRect;
	protected Rect scoreOnesRect;
	
	protected Rect timerTensRect;
  protected Rect timerOnesRect;
	
	protected Rect bonusFirstRect;
	protected Rect bonusSecondRect;
	
	// Game backgroundBitmap
	protected Bitmap backgroundBitmap;
	protected int backgroundWidth;
	protected int backgroundHeight;
	
  // Amount of frames to draw the whole background bitmap before cropping it below the game field
  protected int flashFrames;
  
  // GridCell bitmaps
	protected Bitmap digit0Bitmap;
	protected Bitmap digit1Bitmap;
	protected Bitmap digit2Bitmap;
	protected Bitmap digit3Bitmap;
	protected Bitmap digit4Bitmap;
	protected Bitmap digit5Bitmap;
	protected Bitmap digit6Bitmap;
	protected Bitmap digit7Bitmap;
	protected Bitmap digit8Bitmap;
	protected Bitmap digit9Bitmap;
	/**
	 * Tile bitmaps named after the drawable resources they are decoded from in the constructor,
	 * exposed through the getters further down.
	 */
	protected Bitmap block100Bitmap;
	protected Bitmap block101Bitmap;
	protected Bitmap block102Bitmap;
	protected Bitmap block103Bitmap;
	protected Bitmap block110Bitmap;
	protected Bitmap block111Bitmap;
	protected Bitmap block112Bitmap;
	protected Bitmap block113Bitmap;
	protected Bitmap block120Bitmap;
	protected Bitmap block121Bitmap;
	protected Bitmap block122Bitmap;
	protected Bitmap block123Bitmap;
	protected Bitmap block130Bitmap;
	protected Bitmap block131Bitmap;
	protected Bitmap block132Bitmap;
	protected Bitmap block133Bitmap;
	protected Bitmap block200Bitmap;
	protected Bitmap block201Bitmap;
	protected Bitmap block202Bitmap;
	protected Bitmap block203Bitmap;
	protected Bitmap block210Bitmap;
	protected Bitmap block211Bitmap;
	protected Bitmap block212Bitmap;
	protected Bitmap block213Bitmap;
	protected Bitmap block220Bitmap;
	protected Bitmap block221Bitmap;
	protected Bitmap block222Bitmap;
	protected Bitmap block223Bitmap;
	protected Bitmap block300Bitmap;
	protected Bitmap block301Bitmap;
	protected Bitmap block400Bitmap;
	protected Bitmap block401Bitmap;
	protected Bitmap block410Bitmap;
	protected Bitmap block411Bitmap;
	protected Bitmap block412Bitmap;
	protected Bitmap block413Bitmap;
	protected Bitmap block420Bitmap;
	protected Bitmap block421Bitmap;
	protected Bitmap block422Bitmap;
	protected Bitmap block423Bitmap;
	protected Bitmap block430Bitmap;
	protected Bitmap block431Bitmap;
	protected Bitmap block432Bitmap;
	protected Bitmap block433Bitmap;
	protected Bitmap block434Bitmap;
	/**
	 * Left and right halves for six bonus kinds, while spawnBonus draws a kind from 1 to 6 at
	 * random.
	 */
	protected Bitmap bonus1LeftBitmap;
	protected Bitmap bonus1RightBitmap;
	protected Bitmap bonus2LeftBitmap;
  protected Bitmap bonus2RightBitmap;
  protected Bitmap bonus3LeftBitmap;
  protected Bitmap bonus3RightBitmap;
  protected Bitmap bonus4LeftBitmap;
  protected Bitmap bonus4RightBitmap;
  protected Bitmap bonus5LeftBitmap;
  protected Bitmap bonus5RightBitmap;
  protected Bitmap bonus6LeftBitmap;
  protected Bitmap bonus6RightBitmap;

	// Grid cell array
	protected GridCell[][] cells;

	// Virtual buttons
	protected TouchButton[] touchButtons;
	/**
	 * Centres of the virtual buttons in screen pixels, computed in onSizeChanged: three columns
	 * and four rows that together form the grid stored in touchButtons.
	 */
	protected int buttonColumnX1;
	protected int buttonColumnX2;
	protected int buttonColumnX3;
	protected int buttonRowY1;
	protected int buttonRowY2;
	protected int buttonRowY3;
	protected int buttonRowY4;
	
  // Number of columns in the game grid
  protected int columns;

  // Number of rows in the game grid
  protected int rows;

	// Sounds
	protected SoundPool soundPool;
	/**
	 * Read only in playSound, to scale the sound volume by the ring stream setting.
	 */
	protected AudioManager audioManager;
	
	/**
	 * Handles returned by SoundPool.load in the constructor and passed to SoundPool.play by
	 * playSound.
	 */
	protected int gameOverSoundId;
	protected int scoreSoundId;
	protected int keypressSoundId;
	protected int highScoreSoundId;
	
	// Vibrator
	protected Vibrator vibrator;
	
	/**
	 * Maps a digit 0 to 9 to its bitmap for the scoreboard. Any other value gets the zero bitmap,
	 * so a thousands count of 12 for score 12345 draws as 0.
	 */
	private Bitmap getDigitBitmap(int digit)
	{
		switch (digit) {
			case 0:
				return digit0Bitmap;
			case 1:
				return digit1Bitmap;
			case 2:
				return digit2Bitmap;
			case 3:
				return digit3Bitmap;
			case 4:
				return digit4Bitmap;
			case 5:
				return digit5Bitmap;
			case 6:
				return digit6Bitmap;
			case 7:
				return digit7Bitmap;
			case 8:
				return digit8Bitmap;
			case 9:
				return digit9Bitmap;
		}
		
		return digit0Bitmap;
	}
	
	/**
	 * Gets the next grid column at "direction"-direction.
	 * 
	 * @param startX Start column number.
	 * @param direction Movement direction.
	 * @return Next column number.
	 */
	private int nextColumn(int startX, Direction direction)
	{
		// Only LEFT and RIGHT change the column; the vertical and diagonal cases fall through the
		// empty switch and leave startX unchanged. Diagonals never reach here from tick, since
		// queueDirection resolves them to straight directions.
		switch (direction)
		{
			case LEFT: startX--; break;
			case RIGHT: startX++; break;
			case UP:
			case UP_LEFT:
			case UP_RIGHT:
			case DOWN:
			case DOWN_LEFT:
			case DOWN_RIGHT:
		}

		// Wrap to the opposite edge: with 20 columns, stepping LEFT from 0 gives 19 and stepping
		// RIGHT from 19 gives 0, so only placed obstacles act as walls.
		if (startX < 0) {
			startX = columns - 1;
		}
		if (startX > (columns - 1)) {
			startX = 0;
		}
		return startX;
	}
	
	/**
	 * Gets the next grid row at "direction"-direction.
	 * 
	 * @param startY Start row number.
	 * @param direction Movement direction.
	 * @return Next row number.
	 */
	private int nextRow(int startY, Direction direction)
	{
		// UP adds one because array row 0 is the bottom screen row (see onSizeChanged); only UP
		// and DOWN change the row.
		switch (direction)
		{
			case UP: startY++; break;
			case DOWN: startY--; break;
			case LEFT:
			case RIGHT:
			case UP_LEFT:
			case UP_RIGHT:
			case DOWN_LEFT:
			case DOWN_RIGHT:
		}

		// Wraps like nextColumn: with 9 rows, UP from row 8 lands on row 0 and DOWN from row 0
		// lands on row 8.
		if (startY < 0) {
			startY = rows - 1;
		}
		if (startY > (rows - 1)) {
			startY = 0;
		}
		return startY;
	}
	
	/**
	 * Get the grid cell in row y, column x.
	 * 
	 * @param x Column x.
	 * @param y Row y.
	 * @return GridCell object at row y, column x.
	 */
	private GridCell cellAt(int x, int y)
	{
		// Cells are indexed [column][row] with no bounds check, so callers pass values already
		// wrapped by nextColumn or nextRow, or coordinates inside the 20 by 9 grid.
		return cells[x][y];
	}
	
	
	/**
	 * Plays a game sound if sounds are enabled.
	 * 
	 * @param soundId Sound ID
	 */
	private void playSound(int soundId) {
		// Does nothing when the sound preference is off.
		if (soundEnabled) {
			// Get current volume of STREAM_RING
			int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
			int streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			// Volume follows the ring stream rather than the music stream the pool plays on; for
			// example a ring volume of 5 out of 7 plays at about 0.71 on both channels.
			float volume = (float)streamVolume / (float)streamMax;
      
			// Arguments are left and right volume, priority 1, no loop and normal rate 1.
			soundPool.play(soundId, volume, volume, 1, 0, 1f);
		}
	}
	
	/**
	 * Places a block at (x, y) of type.
	 * 
	 * @param x
	 * @param y
	 * @param type
	 */
	private void placeBlock(int x, int y, int type) {
		// The cell is marked with the tile type and recorded in obstacles; placing the same
		// coordinates twice adds the cell to the list twice.
		GridCell newBlock = cellAt(x, y);
		newBlock.setType(type);
		obstacles.add(newBlock);		
	}
	
	/**
	 * Moves the snake head into (toNextX, toNextY) heading in direction. With clearTail the old
	 * tail cell is emptied first and the following cell becomes the tail; grow is passed to the
	 * entered cell. It also updates headX and headY and gives the previous head the new direction,
	 * so each body cell records the way the snake left it. resetGame builds the initial snake by
	 * calling it repeatedly without clearing the tail.
	 */
	private void advanceSnake(int toNextX, int toNextY, Direction direction, boolean clearTail, boolean grow)
	{
		// Requires at least two snake cells, since index 0 is read again after the removal.
		// Clearing before the head enters lets the head move into the cell the tail just left.
		if (clearTail)
		{
			// Clear the tail of the snake.
			((GridCell)snake.get(0)).clear();
			snake.remove(0);
			((GridCell)snake.get(0)).setTail();
		}
		
		// Looks one cell further ahead of the new head, wrapping at the edges, and hands its
		// isTurn state to enter.
		boolean needToSetTurn = cellAt(nextColumn(toNextX, direction), nextRow(toNextY, direction)).isTurn();
		
		GridCell newCell = cellAt(toNextX, toNextY);
		// Appending makes the new cell the last element, which is where tick and snakeSize - 2
		// expect the head.
		snake.add(newCell);
		newCell.enter(direction, needToSetTurn, grow);
		
		headX = toNextX;
		headY = toNextY;
		
		// A completed move ends any grace period started by a collision in tick.
		dying = false;
		
		// After the append, index snakeSize - 2 is the former head.
		int snakeSize = snake.size();
		
		// If at least two cells in the snake, set direction for the previous cell
		if (snakeSize > 1) {
			((GridCell)snake.get(snakeSize - 2)).setDirection(direction);
		}
	}
	
	/**
	 * Turns a button direction into a queued straight move. The comparison uses the last queued
	 * direction if there is one, otherwise the current one, so several quick presses are checked
	 * against each other rather than against the snake's present heading.
	 */
	private void queueDirection(Direction d) {		
		boolean queue = false;
		Direction lastDirection = direction;
		
		// If we have pending moves, use the last direction
		synchronized (pendingMoves) {
			
			if (pendingMoves.size() > 0) {
				PendingMove lastPendingMove = (PendingMove) pendingMoves.get(pendingMoves.size() - 1);
				lastDirection = lastPendingMove.direction; 
			}
		}
		
		// A straight direction is queued only if it is perpendicular to the reference; repeating
		// the heading or reversing onto the body is dropped silently, with no sound or vibration.
		switch (d) {
			case LEFT:
				queue = lastDirection != Direction.LEFT && lastDirection != Direction.RIGHT;
				break;
			case RIGHT:
				queue = lastDirection != Direction.LEFT && lastDirection != Direction.RIGHT;
				break;
			case DOWN:
				queue = lastDirection != Direction.UP && lastDirection != Direction.DOWN;
				break;
			case UP:
				queue = lastDirection != Direction.DOWN && lastDirection != Direction.UP;
				break;
			// Diagonal buttons are always queued and resolved to whichever component is
			// perpendicular: heading RIGHT and pressing DOWN_LEFT queues DOWN, while heading UP
			// and pressing it queues LEFT.
			case DOWN_LEFT:
				queue = true;
				if (lastDirection != Direction.UP && lastDirection != Direction.DOWN) {
					d = Direction.DOWN; 
				} else {
					d = Direction.LEFT;
				}
				break;
			case DOWN_RIGHT:
				queue = true;
				if (lastDirection != Direction.UP && lastDirection != Direction.DOWN) {
					d = Direction.DOWN;
				} else {
					d = Direction.RIGHT;
				}
				break;
			case UP_LEFT:
				queue = true;
				if (lastDirection != Direction.UP && lastDirection != Direction.DOWN) {
					d = Direction.UP;
				} else {
					d = Direction.LEFT;
				}
				break;
			case UP_RIGHT:
				queue = true;
				if (lastDirection != Direction.UP && lastDirection != Direction.DOWN) {
					d = Direction.UP;
				} else {
					d = Direction.RIGHT;
				}
				break;
		}
		
		// Feedback is given only for moves actually queued: the key-press sound and a 15 ms
		// vibration, each subject to the preferences.
		if (queue) {
			// Play sound
			playSound(keypressSoundId);

			vibrate(15);
			
			// Add move to pending moves
			synchronized (pendingMoves) {
				// Separate lock from the read above; the queue has no size limit.
				pendingMoves.add(new PendingMove(d));
			}
		}
	}

	/**
	 * Resets the game.
	 */
	private void resetGame()
	{
		// Returns the engine to a paused new game: flags, score and bonus state reset, every cell
		// cleared, the labyrinth rebuilt and a fresh snake and target placed. Needs cells, snake,
		// obstacles and random, which onSizeChanged creates before its first call. The level and
		// labyrinth fields are read, not changed.
		playing = false;
    dying = false;
    dead = false;
    
    // The first bonus is tried after five targets.
    spawnCountdown = 5;
    bonusTimer = 0;
		
		score = 0;
		
		// Clear snake
		snake.clear();
		
		// Clear cells
		for (int x = 0; x < columns; x++) {
			for (int y = 0; y < rows; y++) {
				cells[x][y].clear();
			}
		}
		
		// Clear obstacles
		obstacles.clear();
		
		// Place level/labyrinth blocks		
		
		Log.d("Snake 2k", "Setting labyrinth " + labyrinth);
		
		// Layouts use fixed coordinates for a 20 by 9 grid (columns 0 to 19, rows 0 to 8), so
		// changing columns or rows in onSizeChanged requires new coordinates here. The third
		// argument is the tile type handed to GridCell.setType.
		switch (labyrinth) {
			// Labyrinth 1: a closed frame along columns 0 and 19 and rows 0 and 8, corners
			// included.
			case 1:
				placeBlock(0, 0, 410);
				placeBlock(0, 1, 401);
				placeBlock(0, 2, 401);
				placeBlock(0, 3, 401);
				placeBlock(0, 4, 401);
				placeBlock(0, 5, 401);
				placeBlock(0, 6, 401);
				placeBlock(0, 7, 401);
				placeBlock(0, 8, 411);
	
				placeBlock(19, 0, 412);
				placeBlock(19, 1, 401);
				placeBlock(19, 2, 401);
				placeBlock(19, 3, 401);
				placeBlock(19, 4, 401);
				placeBlock(19, 5, 401);
				placeBlock(19, 6, 401);
				placeBlock(19, 7, 401);
				placeBlock(19, 8, 413);
	
				placeBlock(1, 8, 400);
				placeBlock(2, 8, 400);
				placeBlock(3, 8, 400);
				placeBlock(4, 8, 400);
				placeBlock(5, 8, 400);
				placeBlock(6, 8, 400);
				placeBlock(7, 8, 400);
				placeBlock(8, 8, 400);
				placeBlock(9, 8, 400);
				placeBlock(10, 8, 400);
				placeBlock(11, 8, 400);
				placeBlock(12, 8, 400);
				placeBlock(13, 8, 400);
				placeBlock(14, 8, 400);
				placeBlock(15, 8, 400);
				placeBlock(16, 8, 400);
				placeBlock(17, 8, 400);
				placeBlock(18, 8, 400);
	
				placeBlock(1, 0, 400);
				placeBlock(2, 0, 400);
				placeBlock(3, 0, 400);
				placeBlock(4, 0, 400);
				placeBlock(5, 0, 400);
				placeBlock(6, 0, 400);
				placeBlock(7, 0, 400);
				placeBlock(8, 0, 400);
				placeBlock(9, 0, 400);
				placeBlock(10, 0, 400);
				placeBlock(11, 0, 400);
				placeBlock(12, 0, 400);
				placeBlock(13, 0, 400);
				placeBlock(14, 0, 400);
				placeBlock(15, 0, 400);
				placeBlock(16, 0, 400);
				placeBlock(17, 0, 400);
				placeBlock(18, 0, 400);
				break;
			// Labyrinth 2: short pieces at the four corners plus two horizontal bars from column 8
			// to 12 on rows 3 and 5.
			case 2:
				// Level 2 obstacles
				placeBlock(0, 0, 410);
				placeBlock(0, 1, 422);
	
				placeBlock(1, 0, 420);
	
				placeBlock(0, 8, 411);
				placeBlock(0, 7, 423);
				placeBlock(1, 8, 420);
	
				placeBlock(19, 8, 413);
				placeBlock(19, 7, 423);
				placeBlock(18, 8, 421);
	
				placeBlock(19, 0, 412);
				placeBlock(19, 1, 422);
	
				placeBlock(18, 0, 421);
	
				placeBlock(8, 5, 421);
				placeBlock(9, 5, 400);
				placeBlock(10, 5, 400);
				placeBlock(11, 5, 400);
				placeBlock(12, 5, 420);
	
				placeBlock(8, 3, 421);
				placeBlock(9, 3, 400);
				placeBlock(10, 3, 400);
				placeBlock(11, 3, 400);
				placeBlock(12, 3, 420);
				break;
			// Labyrinth 3: horizontal bars on row 6 (columns 11 to 19) and row 2 (columns 0 to 9),
			// and vertical bars in column 8 (rows 4 to 8) and column 12 (rows 0 to 4).
			case 3:				
				placeBlock(11, 6, 421);
				placeBlock(12, 6, 400);
				placeBlock(13, 6, 400);
				placeBlock(14, 6, 400);
				placeBlock(15, 6, 400);
				placeBlock(16, 6, 400);
				placeBlock(17, 6, 400);
				placeBlock(18, 6, 400);
				placeBlock(19, 6, 420);
	
				placeBlock(0, 2, 421);
				placeBlock(1, 2, 400);
				placeBlock(2, 2, 400);
				placeBlock(3, 2, 400);
				placeBlock(4, 2, 400);
				placeBlock(5, 2, 400);
				placeBlock(6, 2, 400);
				placeBlock(7, 2, 400);
				placeBlock(8, 2, 400);
				placeBlock(9, 2, 420);
	
				placeBlock(8, 8, 422);
				placeBlock(8, 7, 401);
				placeBlock(8, 6, 401);
				placeBlock(8, 5, 401);
				placeBlock(8, 4, 423);
	
				placeBlock(12, 4, 422);
				placeBlock(12, 3, 401);
				placeBlock(12, 2, 401);
				placeBlock(12, 1, 401);
				placeBlock(12, 0, 423);
				break;
			// Labyrinth 4: the frame of labyrinth 1 with a gap at row 4 in both side walls, plus
			// vertical bars in columns 7 and 13 from row 2 to 6.
			case 4:
				// Level 4 obstacles
				placeBlock(0, 0, 410);
				placeBlock(0, 1, 401);
				placeBlock(0, 2, 401);
				placeBlock(0, 3, 422);
				placeBlock(0, 5, 423);
				placeBlock(0, 6, 401);
				placeBlock(0, 7, 401);
				placeBlock(0, 8, 411);
				
				placeBlock(19, 0, 412);
				placeBlock(19, 1, 401);
				placeBlock(19, 2, 401);
				placeBlock(19, 3, 422);
				placeBlock(19, 5, 423);
				placeBlock(19, 6, 401);
				placeBlock(19, 7, 401);
				placeBlock(19, 8, 413);
	
				placeBlock(1, 8, 400);
				placeBlock(2, 8, 400);
				placeBlock(3, 8, 400);
				placeBlock(4, 8, 400);
				placeBlock(5, 8, 400);
				placeBlock(6, 8, 400);
				placeBlock(7, 8, 400);
				placeBlock(8, 8, 400);
				placeBlock(9, 8, 400);
				placeBlock(10, 8, 400);
				placeBlock(11, 8, 400);
				placeBlock(12, 8, 400);
				placeBlock(13, 8, 400);
				placeBlock(14, 8, 400);
				placeBlock(15, 8, 400);
				placeBlock(16, 8, 400);
				placeBlock(17, 8, 400);
				placeBlock(18, 8, 400);
	
				placeBlock(1, 0, 400);
				placeBlock(2, 0, 400);
				placeBlock(3, 0, 400);
				placeBlock(4, 0, 400);
				placeBlock(5, 0, 400);
				placeBlock(6, 0, 400);
				placeBlock(7, 0, 400);
				placeBlock(8, 0, 400);
				placeBlock(9, 0, 400);
				placeBlock(10, 0, 400);
				placeBlock(11, 0, 400);
				placeBlock(12, 0, 400);
				placeBlock(13, 0, 400);
				placeBlock(14, 0, 400);
				placeBlock(15, 0, 400);
				placeBlock(16, 0, 400);
				placeBlock(17, 0, 400);
				placeBlock(18, 0, 400);
				
				placeBlock(7, 6, 422);
				placeBlock(7, 5, 401);
				placeBlock(7, 4, 401);
				placeBlock(7, 3, 401);
				placeBlock(7, 2, 423);
				
				placeBlock(13, 6, 422);
				placeBlock(13, 5, 401);
				placeBlock(13, 4, 401);
				placeBlock(13, 3, 401);
				placeBlock(13, 2, 423);
				break;
			// Labyrinth 5: bars with gaps on rows 8 and 5 and a full bar on row 2, joined by
			// vertical pieces in column 8 (rows 5 to 8) and column 11 (rows 0 to 2).
			case 5:				
				// Level 5 obstacles 
				placeBlock(0, 8, 411);
				placeBlock(0, 7, 423);
				placeBlock(1, 8, 400);
				placeBlock(2, 8, 420);
				placeBlock(5, 8, 421);
				placeBlock(6, 8, 400);
				placeBlock(7, 8, 400);
				
				placeBlock(8, 8, 433);
				
				placeBlock(9, 8, 400);
				placeBlock(10, 8, 400);
				placeBlock(11, 8, 400);
				placeBlock(12, 8, 400);
				placeBlock(13, 8, 400);
				placeBlock(14, 8, 400);
				placeBlock(15, 8, 400);
				placeBlock(16, 8, 420);
				
				placeBlock(0, 5, 421);
				placeBlock(1, 5, 400);
				placeBlock(2, 5, 400);
				placeBlock(3, 5, 400);
				placeBlock(4, 5, 400);
				placeBlock(5, 5, 400);
				placeBlock(6, 5, 400);
				placeBlock(7, 5, 400);				
				placeBlock(8, 5, 412);
				placeBlock(11, 5, 421);
				placeBlock(12, 5, 400);
				placeBlock(13, 5, 400);
				placeBlock(14, 5, 400);
				placeBlock(15, 5, 400);
				placeBlock(16, 5, 400);
				placeBlock(17, 5, 400);
				placeBlock(18, 5, 400);
				placeBlock(19, 5, 420);				

				placeBlock(8, 6, 401);
				placeBlock(8, 7, 401);
				
				placeBlock(0, 2, 421);
				placeBlock(1, 2, 400);
				placeBlock(2, 2, 400);
				placeBlock(3, 2, 400);
				placeBlock(4, 2, 400);
				placeBlock(5, 2, 400);				
				placeBlock(6, 2, 400);
				placeBlock(7, 2, 400);
				placeBlock(8, 2, 400);
				placeBlock(9, 2, 400);
				placeBlock(10, 2, 400);
				
				placeBlock(11, 2, 433);
				
				placeBlock(12, 2, 400);
				placeBlock(13, 2, 400);
				placeBlock(14, 2, 400);
				placeBlock(15, 2, 400);
				placeBlock(16, 2, 400);
				placeBlock(17, 2, 400);				
				placeBlock(18, 2, 400);
				placeBlock(19, 2, 420);
				
				placeBlock(11, 1, 401);
				placeBlock(11, 0, 423);
				break;
			// Labyrinth 6: a full bar along row 4 crossed by a full column 10, splitting the field
			// into four areas joined only through the wrapping edges.
			case 6:
				placeBlock(0, 4, 421);
				placeBlock(1, 4, 400);
				placeBlock(2, 4, 400);
				placeBlock(3, 4, 400);
				placeBlock(4, 4, 400);
				placeBlock(5, 4, 400);
				placeBlock(6, 4, 400);
				placeBlock(7, 4, 400);
				placeBlock(8, 4, 400);
				placeBlock(9, 4, 400);				
				
				placeBlock(10, 4, 434);
				
				placeBlock(11, 4, 400);
				placeBlock(12, 4, 400);
				placeBlock(13, 4, 400);
				placeBlock(14, 4, 400);
				placeBlock(15, 4, 400);
				placeBlock(16, 4, 400);
				placeBlock(17, 4, 400);
				placeBlock(18, 4, 400);
				placeBlock(19, 4, 420);				
				
				placeBlock(10, 0, 423);
				placeBlock(10, 1, 401);
				placeBlock(10, 2, 401);
				placeBlock(10, 3, 401);
				placeBlock(10, 5, 401);
				placeBlock(10, 6, 401);
				placeBlock(10, 7, 401);
				placeBlock(10, 8, 422);
				break;
			// Labyrinth 7: a full bar along row 4 with vertical pieces in columns 5 and 14 from
			// row 0 up to it.
			case 7:
				placeBlock(0, 4, 421);
				placeBlock(1, 4, 400);
				placeBlock(2, 4, 400);
				placeBlock(3, 4, 400);
				placeBlock(4, 4, 400);
				
				placeBlock(5, 4, 433);
				
				placeBlock(6, 4, 400);
				placeBlock(7, 4, 400);
				placeBlock(8, 4, 400);
				placeBlock(9, 4, 400);
				placeBlock(10, 4, 400);
				placeBlock(11, 4, 400);
				placeBlock(12, 4, 400);
				placeBlock(13, 4, 400);
				
				placeBlock(14, 4, 433);
				
				placeBlock(15, 4, 400);
				placeBlock(16, 4, 400);
				placeBlock(17, 4, 400);
				placeBlock(18, 4, 400);
				placeBlock(19, 4, 420);				
				
				placeBlock(5, 0, 423);
				placeBlock(5, 1, 401);
				placeBlock(5, 2, 401);
				placeBlock(5, 3, 401);
				
				placeBlock(14, 0, 423);
				placeBlock(14, 1, 401);
				placeBlock(14, 2, 401);
				placeBlock(14, 3, 401);				
			  break;
			// Labyrinth 0 and any other value: no obstacles.
			default:
				break;
		}		
		
		// Place the snake starting at (snakeStartCellX, snakeStartCellY)
		int snakeStartCellX = 5;
		int snakeStartCellY = 4;
		int snakeLength = 7;
		
		// Per-labyrinth start cell and length; in every case the initial run of cells avoids that
		// layout's blocks. For example labyrinth 6 starts at (12, 0) with 3 cells, covering
		// columns 12 to 14 of the bottom row, right of column 10.
		if (labyrinth == 2) {
		  snakeStartCellX = 1;
		}
		
		if (labyrinth == 3) {
      snakeStartCellX = 1;
      snakeStartCellY = 3;
    }

		if (labyrinth == 4) {
      snakeStartCellX = 5;
      snakeStartCellY = 1;
    }
		
		if (labyrinth == 6) {
	    snakeStartCellX = 12;
	    snakeStartCellY = 0;
	    snakeLength = 3;
	  }
		
		if (labyrinth == 7) {
      snakeStartCellX = 5;
      snakeStartCellY = 7;
      snakeLength = 3;
    }
		
		// Each pass enters the next cell to the right without clearing a tail, so the snake grows
		// to snakeLength cells: the default start (5, 4) with 7 cells covers columns 5 to 11 and
		// leaves snakeStartCellX at 12, hence the step back to 11. No call in the loop marks a
		// tail, so the first cell is made the tail afterwards.
		for (int i = 0; i < snakeLength; i++) {
			advanceSnake(snakeStartCellX, snakeStartCellY, Direction.RIGHT, false, false);
			snakeStartCellX++;
		}
		
		// Move back
		snakeStartCellX--;
		
		// Set tail once more
		((GridCell)snake.get(0)).setTail();
		
		headX = snakeStartCellX;
		headY = snakeStartCellY;
		
		// Set the initial direction for the snake to the right
		direction = Direction.RIGHT;
		
		// Place the first target
		placeTarget(0);
	}
	
	/**
	 * Vibrates the device according to the preferences.
	 * 
	 * @param milliseconds How long to vibrate.
	 */
	private void vibrate(int milliseconds) {
		// Uses Vibrator.vibrate with a length in milliseconds, only when the vibration preference
		// is on.
		if (vibrationEnabled) {
			vibrator.vibrate(milliseconds);        							
		}
	}		
	
	/**
	 * Tries to find free space to put a new target in.
	 * 
	 * @param failCount The Number of times the search has failed. If 50 or more, use a brute force
	 * algorithm to find the free space.
	 */
	private void placeTarget(int failCount) {
		
		// Get random position for new target
		if (snake.size() + 1 >= columns * rows) {
			// Counts only snake cells: with 20 by 9 cells the method stops once the snake reaches
			// 179 cells, leaving no target.
			Log.d("Snake 2k", "No more space for a new target, completed the game!");
			return; // TODO: Player has completed the game!			
		}
		
		// After 50 random misses, the grid is scanned in column order for the first cell that is
		// neither snake, target, obstacle nor bonus.
		if (failCount >= 50) {
			// Out of luck, proceeding with a brute force algorithm to find the place for a new target
			
			for (int i = 0; i < cells.length; i++) {
				// Column-major scan from (0, 0), so the fallback target lands in the lowest free
				// row of the leftmost column that has space. If nothing is free the method returns
				// without a target.
				for (int j = 0; j < cells[i].length; j++) {
					GridCell currentCell = cells[i][j];
					if (!currentCell.isSnake() && !currentCell.isTarget() && !currentCell.isObstacle() && !currentCell.isBonus()) {
						currentCell.setTarget();
						return;
					}
				}
			}
			
			return;
		}
		
		// Random attempt over the whole grid; each miss recurses with failCount + 1, so at most 50
		// random tries precede the scan.
		int targetX = random.nextInt(columns);
		int targetY = random.nextInt(rows);

		GridCell cell = cellAt(targetX, targetY);		
		
		// Clear if the new cell is snake, target, obstacle or bonus
		if (cell.isSnake() || cell.isTarget() || cell.isObstacle() || cell.isBonus()) {
			// Drop this try and try again
			failCount++;
			placeTarget(failCount);
			return;
		}
		// Set a new target
		cell.setTarget();
	}
	
	/**
	 * Tries to put a bonus on the map.
	 * 
	 * @param failCount The Number of times the search has failed.
	 */
	private void spawnBonus(int failCount) {
	  
	  // Don't go forever
	  if (failCount > 50) {
	    // Stops after the attempt with failCount 50, that is 51 random tries, leaving bonusTimer
	    // at 0 so no bonus becomes active.
	    return;
	  }
	  
	  // Get random position for new target
	  if (snake.size() + obstacles.size() + 1 + 1 >= columns * rows) {
	    // Leaves room for the two bonus cells: with 20 by 9 cells, snake plus obstacles must stay
	    // below 178.
	    Log.d("Snake 2k", "No more space for a new target, completed the game!");
	    return; // TODO: Player has completed the game!     
	  }
    
    // Column drawn from 0 to columns - 2 so the second cell at targetX + 1 stays on the grid
    // without wrapping; with 20 columns the pair starts at most at column 18.
    int targetX = random.nextInt(columns - 1);
    int targetY = random.nextInt(rows);

    GridCell cell1 = cellAt(targetX, targetY);
    GridCell cell2 = cellAt(targetX + 1, targetY);
    
    // Clear if the new cell is snake, target or obstacle
    if (cell1.isSnake() || cell1.isTarget() || cell1.isObstacle() || cell2.isSnake() || cell2.isTarget() || cell2.isObstacle()) {
      // Drop this try and try again
      failCount++;
      spawnBonus(failCount);
      return;
    }
    
    // Select a bonus type randomly
    int bonusType = random.nextInt(6) + 1;
    
    // Set a new bonus
    cell1.setBonus(bonusType, true);
    cell2.setBonus(bonusType, false);
    
    // Save for checking if collision with head happens
    bonusFirst = cell1;
    bonusSecond = cell2;
    
    // Starting the timer marks the bonus as active: tick counts it down once per tick from 20 and
    // onDraw shows it.
    bonusTimer = 20;
  }
	
	/**
	 * Read-only access to the decoded tile bitmaps; the GridCell objects built in onSizeChanged
	 * receive this engine as their first constructor argument.
	 */
	public final Bitmap getBlock202Bitmap() {
		return block202Bitmap;
	}
	public final Bitmap getBlock203Bitmap() {
		return block203Bitmap;
	}
	public final Bitmap getBlock210Bitmap() {
		return block210Bitmap;
	}
	public final Bitmap getBlock211Bitmap() {
		return block211Bitmap;
	}
	public final Bitmap getBlock212Bitmap() {
		return block212Bitmap;
	}
	public final Bitmap getBlock213Bitmap() {
		return block213Bitmap;
	}
	public final Bitmap getBlock220Bitmap() {
		return block220Bitmap;
	}
	public final Bitmap getBlock221Bitmap() {
		return block221Bitmap;
	}
	public final Bitmap getBlock222Bitmap() {
		return block222Bitmap;
	}
	public final Bitmap getBlock223Bitmap() {
		return block223Bitmap;
	}
	public final Bitmap getBlock300Bitmap() {
		return block300Bitmap;
	}
	public final Bitmap getBlock301Bitmap() {
		return block301Bitmap;
	}
	public final Bitmap getBlock400Bitmap() {
		return block400Bitmap;
	}
	public final Bitmap getBlock401Bitmap() {
		return block401Bitmap;
	}
	public final Bitmap getBlock410Bitmap() {
		return block410Bitmap;
	}
	public final Bitmap getBlock411Bitmap() {
		return block411Bitmap;
	}
	public final Bitmap getBlock412Bitmap() {
		return block412Bitmap;
	}
	public final Bitmap getBlock413Bitmap() {
		return block413Bitmap;
	}
	public final Bitmap getBlock420Bitmap() {
		return block420Bitmap;
	}
	public final Bitmap getBlock421Bitmap() {
		return block421Bitmap;
	}
	public final Bitmap getBlock422Bitmap() {
		return block422Bitmap;
	}
	public final Bitmap getBlock423Bitmap() {
		return block423Bitmap;
	}
	public final Bitmap getBlock430Bitmap() {
		return block430Bitmap;
	}
	public final Bitmap getBlock431Bitmap() {
		return block431Bitmap;
	}
	public final Bitmap getBlock432Bitmap() {
		return block432Bitmap;
	}
	public final Bitmap getBlock433Bitmap() {
		return block433Bitmap;
	}
	
	/**
	 * Runs when the view is inflated: loads the four sounds and every bitmap at native size and
	 * registers for surface callbacks. Grid, lists and layout are created later in onSizeChanged
	 * once the view size is known, so none of them exist when the constructor returns.
	 */
	public GameEngine(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		
		// Sound setup		
    soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		// The pool allows up to 4 simultaneous streams on the music stream; AudioManager is only
		// used for the ring volume in playSound.
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		// SoundPool.load is asynchronous, so a sound played right after construction may not be
		// ready yet.
		gameOverSoundId = soundPool.load(context, R.raw.sound_gameover, 1);
		scoreSoundId = soundPool.load(context, R.raw.sound_score, 1);
		keypressSoundId = soundPool.load(context, R.raw.sound_keypress, 1);
		highScoreSoundId = soundPool.load(context, R.raw.sound_highscore, 1);
		
		// Set up vibration
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		
		// Background, digit and block bitmaps
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background);		
		
		// One frame of full background before onDraw may switch to the cropped version.
		flashFrames = 1;
    
    digit0Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.digit_0);		
		digit1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.digit_1);
		digit2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.digit_2);
		digit3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.digit_3);
		digit4Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.digit_4);
		digit5Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.digit_5);
		digit6Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.digit_6);
		digit7Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.digit_7);
		digit8Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.digit_8);
		digit9Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.digit_9);
		
		block100Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_100);
    block101Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_101);
    block102Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_102);
    block103Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_103);
		
		block110Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_110);
		block111Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_111);
		block112Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_112);
		block113Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_113);
		
		block120Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_120);
		block121Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_121);		
		block122Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_122);
		block123Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_123);
		
		block130Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_130);
    block131Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_131);
    block132Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_132);
    block133Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_133);
		
    block200Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_200);
    block201Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_201);
    block202Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_202);
    block203Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_203);
    
    block210Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_210);
    block211Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_211);
    block212Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_212);
    block213Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_213);

    block220Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_220);
    block221Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_221);
    block222Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_222);
    block223Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_223);

    block300Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_300);
    block301Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_301);    
        
    block400Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_400);
    block401Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_401);
    
    block410Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_410);
    block411Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_411);
    block412Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_412);
    block413Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_413);
    
    block420Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_420);
    block421Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_421);
    block422Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_422);
    block423Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_423);
    
    block430Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_430);
    block431Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_431);
    block432Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_432);
    block433Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_433);
    block434Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.block_434);
    
    bonus1LeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bonus_1l);
    bonus1RightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bonus_1r);
    bonus2LeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bonus_2l);
    bonus2RightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bonus_2r);    
    
    bonus3LeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bonus_3l);
    bonus3RightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bonus_3r);
    bonus4LeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bonus_4l);
    bonus4RightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bonus_4r);    
    
    bonus5LeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bonus_5l);
    bonus5RightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bonus_5r);
    bonus6LeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bonus_6l);
    bonus6RightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bonus_6r);    
    
		// set starting color to black
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setTextSize(20);

		// Receives surfaceCreated and surfaceDestroyed, which start and stop the game thread.
		getHolder().addCallback(this);

		// make surface view focusable
		setFocusable(true);
	}	
	
	/**
	 * Exposes the one-tick grace state set by tick after a collision.
	 */
	public final boolean isDying() {	  
  	return dying;
	}
	
	/**
	 * Main game loop.
	 */
	public final void tick()
	{
	  // Advances the game by one step and does nothing while not playing, so pausing is just
	  // clearing playing. Order inside: optional grace delay, consume one queued direction,
	  // resolve the cell ahead (target, bonus, collision or anything else), then update the bonus
	  // spawn countdown or the bonus timer.
	  if (playing)
	  {
			if (dying) {
        // After the tick we die..
  			Log.d("Snake 2k", "Snake is about to die, we have some mercy but only for a limited time..!");
  			
  			// Short delay before the final move
  			try {
  			  // Holds the thread an extra 125 ms before the deciding move, giving a last chance to
  			  // queue a turn; an interrupt only prints the stack trace and play continues.
  			  Thread.sleep(125);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
  		}	

      // Use a queued move at this point
      synchronized (pendingMoves) {
        
        // At most one queued direction per tick, so a double tap turns on two successive ticks.
        if (pendingMoves.size() > 0) {
        
          // Select the first direction and remove from queue
          PendingMove pm = (PendingMove) pendingMoves.get(0);
          
          direction = pm.direction;
          
          pendingMoves.remove(0);
        }
      }
			
      // Cell ahead of the head in the current direction, wrapped at the edges.
      int nextX = nextColumn(headX, direction);
      int nextY = nextRow(headY, direction);
      
      // Find new cell
      boolean grow = false;
      
      GridCell newSpot = cellAt(nextX, nextY);
      
      // Eating a target keeps the tail (clearTail is !grow, false), so the snake becomes one cell
      // longer and the score rises by the level, e.g. 7 points at level 7. The new target is
      // placed after the head has moved, so the head cell already counts as snake.
      if (newSpot.isTarget())
      {
        grow = true;
        
        // play a score sound
        playSound(scoreSoundId);
        
        advanceSnake(nextX, nextY, direction, ! grow, grow);
        
        score += level;
        
        placeTarget(0);
      }
      else if (newSpot.isBonus())
      {
        // Picking up a bonus: both cells are cleared before the head enters and the snake grows by
        // one cell (grow argument true), but the local grow flag stays false, so this tick does
        // not count toward the bonus spawn countdown.
        playSound(scoreSoundId);
        
        // Clear placed bonuses
        bonusFirst.clear();
        bonusSecond.clear();

        // Calculate bonus-score                    
        int bonusPickedScoreInitial = 50;
        
        // The base bonus is 45 + 5 x level for levels 1 to 12, e.g. 60 at level 3; any other level
        // keeps 50.
        switch (level) {
          case 1:
            bonusPickedScoreInitial = 50;
            break;
          case 2:
            bonusPickedScoreInitial = 55;
            break;
          case 3:
            bonusPickedScoreInitial = 60;
            break;
          case 4:
            bonusPickedScoreInitial = 65;
            break;
          case 5:
            bonusPickedScoreInitial = 70;
            break;
          case 6:
            bonusPickedScoreInitial = 75;
            break;          
          case 7:
            bonusPickedScoreInitial = 80;
            break;
          case 8:
            bonusPickedScoreInitial = 85;
            break;
          case 9:
            bonusPickedScoreInitial = 90;
            break;
          case 10:
            bonusPickedScoreInitial = 95;
            break;
          case 11:
            bonusPickedScoreInitial = 100;
            break;
          case 12:
            bonusPickedScoreInitial = 105;
            break;
        }
        
        // Two points are lost per tick the bonus waited: at level 3 with 14 ticks left, 60 - (20 -
        // 14) x 2 = 48. Picked on the tick right after spawning, with the timer still 20, the full
        // base is scored.
        score += (bonusPickedScoreInitial - (20 - bonusTimer) * 2);
        
        // Zero marks no active bonus, so the countdown block below is skipped and onDraw hides the
        // timer.
        bonusTimer = 0;
        
        advanceSnake(nextX, nextY, direction, false, true);
      }
      // TODO: Condition for collision detection should consider tail movement of the snakes head
      else if ((newSpot.isSnake() && !newSpot.isTail()) || newSpot.isObstacle())
      {     

        // Second blocked tick in a row: the snake did not move during the grace tick, so the same
        // or a newly queued direction is blocked again and the game ends.
        if (dying) {        
          // Game over
          
          // stop running
          gameOver = true;
          // gameOver is static. It is set here and cleared when the game-over dialog is dismissed.
          // While it is true, onTouchEvent ignores all touches.
          playing = false;
          dead = true;
          
          Log.d("Snake 2k", "Ahhhhh snake died!");
          
          // Check high score
          boolean newHighScore = false;
          
          // The high score is stored only when strictly greater, so tying it plays the normal
          // game-over sound.
          if (score > getHighScore()) {
            newHighScore = true;
            
            setHighScore(score);
          }
                   
          // Construct score text
          String scoreText = String.format(context.getString(R.string.score), score);
          String newHighScoreText; 
          
          if (newHighScore) {
            playSound(highScoreSoundId);
            newHighScoreText = context.getString(R.string.high_score);
          }
          else {
            playSound(gameOverSoundId);
            newHighScoreText = context.getString(R.string.game_over);
          }
          
          // This stays null unless external storage is mounted read-write and the file could be
          // written. The dialog receives it either way.
          String savedImagePath = null;
          
          // Check the external storage availability/writeability
          String state = Environment.getExternalStorageState();
          
          boolean externalStorageAvailable = false;
          boolean externalStorageWriteable = false;
          
          // A screenshot is saved only when the storage state is MEDIA_MOUNTED; read-only or any
          // other state skips it and the dialog gets a null path.
          if (Environment.MEDIA_MOUNTED.equals(state)) {
              // We can read and write the media
              externalStorageAvailable = externalStorageWriteable = true;
          } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
              // We can only read the media
              externalStorageAvailable = true;
              externalStorageWriteable = false;
          } else {
              // Something else is wrong. It may be one of many other states, but all we need
              //  to know is we can neither read nor write
              externalStorageAvailable = externalStorageWriteable = false;
          }
          
          if (externalStorageAvailable && externalStorageWriteable) {
            // Off-screen bitmap of the full view size; onDraw renders the final board into it
            // through a Canvas rather than reading the surface.
            Bitmap bmOverlay = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            
            // Forces the full background, not the cropped one, into the saved image; the onDraw
            // call uses one of the three flash frames and the screen gets the rest.
            flashFrames = 3;
            
            // Draw scores on the overlay
            this.onDraw(new Canvas(bmOverlay));
            
            File sdCard = Environment.getExternalStorageDirectory();
            // Fixed name in the root of external storage, so each game over overwrites the
            // previous image.
            File file = new File(sdCard, "snake2k.jpg");
            FileOutputStream fos;
            try {
              fos = new FileOutputStream(file);
              // JPEG at quality 95; on IOException the path stays null and the stack trace is
              // printed.
              bmOverlay.compress(Bitmap.CompressFormat.JPEG, 95, fos);
              fos.close();
              
              savedImagePath = file.getPath();
              
            } catch (IOException e) {
              e.printStackTrace();
            }
            
          }
                    
          // Half-second vibration, subject to the preference. The dialog runnable is then posted
          // with runOnUiThread, which requires context to be an Activity.
          vibrate(500);
          
          ((Activity)context).runOnUiThread(new GameOverDialog(this, scoreText, newHighScoreText, savedImagePath));
        }
        else
        {
          // First blocked tick: the snake stays where it is and only the grace flag is set, so the
          // next tick can still turn away.
          dying = true;
        }
      }
      else
      {
        // Empty cell or the tail: an ordinary step that drops the tail and keeps the length; the
        // tail cell counts as free because it is cleared before the head enters.
        advanceSnake(nextX, nextY, direction, ! grow, grow);     
      }
			
      // Handle bonus spawning and ticks
			if (grow && bonusTimer == 0) {
			  
        // Controls bonus spawning, not counted down while a bonus is active
        spawnCountdown--;
        
        // Only target-eating ticks without an active bonus get here, so with the reset value of 5
        // a bonus is tried after every fifth such target; the countdown resets even if spawnBonus
        // finds no room.
        if (spawnCountdown <= 0) {
          // Time to spawn a bonus
          spawnBonus(0);
          spawnCountdown = 5; 
        }
			} else if (bonusTimer > 0) {
			  
        // Controls time left to pick up a bonus
        bonusTimer--;
        
        // Expired bonus: the timer reached 0 on this tick, so both cells are cleared and the
        // references set to null.
        if (bonusTimer <= 0) {
          
          // Clear placed bonuses
          bonusFirst.clear();
          bonusSecond.clear();
          
          // Lose reference
          bonusFirst = null;
          bonusSecond = null;
        }	        
			}
		}
	}
	
	/**
	 * Fetches the current highscore from the preferences.
	 * @return Current high score.
	 */
  public final int getHighScore() {
    // Reads the stored high score, 0 when none has been saved yet.
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    
    return settings.getInt("highScore", 0);
  }
	
	/**
	 * Returns the current delay between ticks.
	 * @return Milliseconds as integer.
	 */
  public final int getTickDelay() {
    // Milliseconds per tick by level, from 660 at level 1 down to 30 at level 12; any other level
    // gives 1000.
    int tickDelay = 1000;
    
    switch (level) {
      case 1:
        tickDelay = 660;
        break;
      case 2:
        tickDelay = 490;
        break;
      case 3:
        tickDelay = 380;
        break;
      case 4:
        tickDelay = 300;
        break;
      case 5:
        tickDelay = 230;
        break;
      case 6:
        tickDelay = 190;
        break;
      case 7:
        tickDelay = 130;
        break;
      case 8:
        tickDelay = 109;
        break;
      case 9:
        tickDelay = 85;
        break;
      case 10:
        tickDelay = 60;
        break;
      case 11:
        tickDelay = 45;
        break;
      case 12:
        tickDelay = 30;
        break;
    }
    
    return tickDelay;
  }
  
	/**
	 * Loads the user preferences so they can be used as game variables.
	 */
	public final void loadPreferences() {
    // Copies settings into fields. A changed labyrinth or level restarts the game, but only after
    // onSizeChanged has created the snake list; before that the values are just stored and applied
    // by the first resetGame.
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    
    soundEnabled = settings.getBoolean("enableSound", true);		
    vibrationEnabled = settings.getBoolean("enableVibrator", true);
    easterEggActive = settings.getBoolean("isEasterEggActive", false);
		    
    // Defaults when nothing is stored: level 7 and labyrinth 0, which has no obstacles.
    int newLevel = settings.getInt("level", 7);
    int newLabyrinth = settings.getInt("labyrinth", 0);
    
    Log.d("Snake 2k", "New level " + newLevel + " newLabyrinth = " + newLabyrinth);
    
    // The field is updated before resetGame because resetGame reads labyrinth to place the blocks.
    // If both labyrinth and level changed, the game is reset twice.
    if (newLabyrinth != labyrinth && snake != null) {    
      Log.d("Snake 2k", "Resetting game due to change in labyrinth");
      labyrinth = newLabyrinth;
      
      resetGame();     
    }
    else {
      labyrinth = newLabyrinth;
    }
    
    // Same pattern for the level; resetGame does not read level, but the reset clears the score
    // and rebuilds the snake.
    if (newLevel != level && snake != null) {
      Log.d("Snake 2k", "Resetting game due to change in level");
      level = newLevel;
      
      resetGame();
    }
    else {
      level = newLevel; 
    }    
	}
	
	/**
	 * Stops play.
	 */
	protected final void stopRunning() {
		// Only clears playing; tick then returns at once until a touch sets it again.
		playing = false;
	}
	
  /**
   * Sets the highscore in the preferences. 
   * @param highScore The new high score.
   */
  private void setHighScore(int highScore) {
    // commit writes synchronously and returns once the value is stored.
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt("highScore", highScore);
    editor.commit();
  }
  
  /**
   * Get a flag indicating if easter egg mode is active.
   * @return Boolean true or false.
   */
  public final boolean isEasterEggActive() {
    // Loaded from preferences by loadPreferences, default false.
    return easterEggActive;
  }
  /**
   * GridCell bitmap getters.
   * @return GridCell bitmap.
   */  
	public final Bitmap getBlock100Bitmap() {
		// Plain getters continue here for the remaining tile and bonus bitmaps.
		return block100Bitmap;
	}	
  public final Bitmap getBlock101Bitmap() {
    return block101Bitmap;
  } 
  public final Bitmap getBlock102Bitmap() {
    return block102Bitmap;
  }   
	public final Bitmap getBlock103Bitmap() {
		return block103Bitmap;
	}
	public final Bitmap getBlock110Bitmap() {
		return block110Bitmap;
	}
	public final Bitmap getBlock111Bitmap() {
		return block111Bitmap;
	}
	public final Bitmap getBlock112Bitmap() {
		return block112Bitmap;
	}
	public final Bitmap getBlock113Bitmap() {
		return block113Bitmap;
	}
	
	public final Bitmap getBlock120Bitmap() {
		return block120Bitmap;
	}
	public final Bitmap getBlock121Bitmap() {
		return block121Bitmap;
	}	
	
	public final Bitmap getBlock122Bitmap() {
		return block122Bitmap;
	}
	
	public final Bitmap getBlock123Bitmap() {
		return block123Bitmap;
	}
	
	public final Bitmap getBlock130Bitmap() {
		return block130Bitmap;
	}
	
	public final Bitmap getBlock131Bitmap() {
		return block131Bitmap;
	}
	
	public final Bitmap getBlock132Bitmap() {
		return block132Bitmap;
	}
  
	public final Bitmap getBlock133Bitmap() {
		return block133Bitmap;
	}
	
  public final Bitmap getBlock200Bitmap() {
    return block200Bitmap;
  }
  
  public final Bitmap getBlock201Bitmap() {
    return block201Bitmap;
  }	
  
  public final Bitmap getBlock434Bitmap() {
    return block434Bitmap;
  }
  
  public final Bitmap getBonus1LeftBitmap() {
    return bonus1LeftBitmap;
  }	
  
  public final Bitmap getBonus1RightBitmap() {
    return bonus1RightBitmap;
  }
 
  public final Bitmap getBonus2LeftBitmap() {
    return bonus2LeftBitmap;
  }
 
  public final Bitmap getBonus2RightBitmap() {
    return bonus2RightBitmap;
  }
  
  public final Bitmap getBonus3LeftBitmap() {
    return bonus3LeftBitmap;
  }
 
  public final Bitmap getBonus3RightBitmap() {
    return bonus3RightBitmap;
  }
  
  public final Bitmap getBonus4LeftBitmap() {
    return bonus4LeftBitmap;
  }
 
  public final Bitmap getBonus4RightBitmap() {
    return bonus4RightBitmap;
  }
  
  public final Bitmap getBonus5LeftBitmap() {
    return bonus5LeftBitmap;
  }
 
  public final Bitmap getBonus5RightBitmap() {
    return bonus5RightBitmap;
  }
  
  public final Bitmap getBonus6LeftBitmap() {
    return bonus6LeftBitmap;
  }
 
  public final Bitmap getBonus6RightBitmap() {
    return bonus6RightBitmap;
  }   
  // GridCell bitmaps end
  
  /**
   * Sets the flag that triggers drawing the whole background bitmap for a few frames.
   */
  public final void triggerFlash() {
    // The next three onDraw calls paint the whole background instead of the cropped strip.
    flashFrames = 3;
  }
	
	/**
	 * Renders one frame onto the given canvas; tick also calls it directly to render the game-over
	 * screenshot. Draw order matters: field fill, background, scoreboard digits, bonus timer, then
	 * cell bitmaps on top.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		// Protect against unintended call, that can happen
		if (canvas != null)
		{
  		super.onDraw(canvas);
		
  		// Game field fill
  		canvas.drawRect(gameFieldRect, paint);
  		
  		// Draw the background, cropped below the game field once scoring has started and no flash is pending
  		if (score != 0 && flashFrames <= 0) {  		  
    		// The cropped variant redraws only the part from the top down to gameFieldBottom;
    		// before the first point is scored, or while flash frames remain, the whole background
    		// is drawn.
    		canvas.drawBitmap(backgroundBitmap, backgroundCropSrc, backgroundCropDst, null);    		
  		} else {        
        canvas.drawBitmap(backgroundBitmap, backgroundSrc, backgroundDst, null);
        
        if (flashFrames > 0) {
          // Each full-background frame uses up one flash frame.
          flashFrames--;
        }
  		}
  		
  		// Score board
		
  		int remainder = score;
  		
  		// Splits the score into four decimal digits: 1234 gives 1, 2, 3 and 4. Scores from 10000
  		// up make the thousands value two digits, which getDigitBitmap draws as 0.
  		int scoreThousands = remainder / 1000;
  		remainder -= (scoreThousands * 1000);
		
  		int scoreHundreds = remainder / 100;
  		remainder -= (scoreHundreds * 100);
		
  		int scoreTens = remainder / 10;
  		remainder -= (scoreTens * 10);
		
  		int scoreOnes = remainder;
		
  		// Draw numbers
  		canvas.drawBitmap(getDigitBitmap(scoreThousands), null, scoreThousandsRect, null);
  		canvas.drawBitmap(getDigitBitmap(scoreHundreds), null, scoreHundredsRect, null);
  		canvas.drawBitmap(getDigitBitmap(scoreTens), null, scoreTensRect, null);  
  		canvas.drawBitmap(getDigitBitmap(scoreOnes), null, scoreOnesRect, null);
		
      // Bonus timer and bonuses on score board
      if (bonusTimer > 0) {
                
        // The timer is shown as two digits, e.g. 17 as 1 and 7; this block is skipped when no
        // bonus is active.
        remainder = bonusTimer;
        
        int timerTens = remainder / 10;
        remainder -= timerTens * 10;
        
        // Draw numbers
        canvas.drawBitmap(getDigitBitmap(timerTens), null, timerTensRect, null);
        canvas.drawBitmap(getDigitBitmap(remainder), null, timerOnesRect, null);
        
        // The bonus cells' own bitmaps are repeated in the scoreboard next to the timer.
        if (bonusFirst != null) {
          canvas.drawBitmap(bonusFirst.getBitmap(), null, bonusFirstRect, null);
        }
        if (bonusSecond != null) {
          canvas.drawBitmap(bonusSecond.getBitmap(), null, bonusSecondRect, null);
        }        
      }
    	  
      // Draw grid cells
      for (int x = 0; x < cells.length; x++)
      {
        // Every cell is drawn into its own bounds; cells whose getBitmap returns null are skipped.
        for (int y = 0; y < cells[x].length; y++)
        {
          // Get one cell at a time
          GridCell gc = cells[x][y];
          
          // Get bitmap from cell
          Bitmap cellBitmap = gc.getBitmap();
          
          // Set the bitmap to the canvas if it is not empty
          if (cellBitmap != null) {
            canvas.drawBitmap(cellBitmap, null, gc.getBounds(), null);
          }          
        }
      }
		}
	}
	
	/**
	 * Lays out everything from the view size and starts a fresh game, so any size change discards
	 * the current game. The background is scaled to the screen height and centred horizontally;
	 * field, scoreboard and button positions are fixed fractions of the bitmap's width or height,
	 * multiplied by the same scale factor.
	 */
	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		
		screenWidth = width;
		screenHeight = height;
	
    // Number of columns and rows in the game grid
    columns = 20;
    rows = 9;
		
    // Get the real picture that will be used as background
    int bbw = backgroundBitmap.getWidth();
    int bbh = backgroundBitmap.getHeight();
    
    // Calculate the scale factor for drawing the background bitmap - crop the width (left and right) of the backgroundBitmap
    double scaleFactor = (double) screenHeight / bbh;
    
    // Fractions are taken of the unscaled bitmap size and multiplied by scaleFactor, which equals
    // measuring on the scaled bitmap; x positions then subtract horizontalOffset.
    gameFieldWidth = (int) (0.5448833034111311 * bbw * scaleFactor);
    
    int scaledHeight = screenHeight;
    // Example: an 800 px high screen and a bitmap 1000 px wide and 1600 px high give scaleFactor
    // 0.5 and scaledWidth 500; on a 480 px wide screen horizontalOffset is (500 - 480) / 2 = 10.
    int scaledWidth = (int) (bbw * scaleFactor);
    
    // Amount cropped from the left side of the scaled background
    horizontalOffset = (scaledWidth - screenWidth) / 2;
    
    gameFieldHeight = (int) (0.2348008385744235 * bbh * scaleFactor);
    
    // Inner area top-left x and y coordinates in screen coordinates
    gameFieldLeft = (int) (0.22262118491921004 * bbw * scaleFactor) - horizontalOffset;
    gameFieldTop = (int) (0.09294199860237597 * bbh * scaleFactor);
    
    // Inner area top-right x, bottom-right y coordinates
    gameFieldBottom = gameFieldTop + gameFieldHeight;
    gameFieldRight = gameFieldLeft + gameFieldWidth;
            
    // Block size is individual grid element width and height
    double blockWidth = gameFieldWidth / (double)columns;
    // Cells may be fractional in size; the edges below are rounded per line so that neighbouring
    // cells share an edge.
    double blockHeight = gameFieldHeight / (double)rows;
		
    cells = new GridCell[columns][rows];
		
    for (int x = 0; x < cells.length; x++)
    {
      for (int y = 0; y < cells[x].length; y++)
      {
        int gcX = x;
        // Switch the y-axis:
        int gcY = rows - y - 1;
        
        // Example with blockWidth 24.5: column 1 spans (int) 24.5 = 24 to (int) 49.0 = 49 and
        // column 2 starts at 49, so there are no gaps. Screen row y is stored at array row gcY, so
        // array row 8 is drawn at the top.
        int gcLeft = gameFieldLeft + (int)(gcX * blockWidth);
        int gcTop = gameFieldTop + (int)(y * blockHeight);
        int gcRight = gameFieldLeft + (int)(((gcX + 1) * blockWidth));
        int gcBottom = gameFieldTop + (int)(((y + 1) * blockHeight));
        
        // Create a new grid cell with the coordinates and size
        cells[gcX][gcY] = new GridCell(this, gcX, gcY, gcLeft, gcTop, gcRight, gcBottom);
      }
    }
    
    // Scoreboard digits are one block wide and five quarters of a block high.
    double scoreboardBlockHeight = blockHeight / 4 * 5;
    
    // Scoreboard digit rects
    // Thousands
    double scoreThousandsLeft = (int) (0.21005385996409337 * bbw * scaleFactor) - horizontalOffset;
    double scoreThousandsTop = (int) (0.0286512928022362 * bbh * scaleFactor);    
    // The four score digits sit side by side, each one block width to the right of the last.
    scoreThousandsRect = new Rect((int)scoreThousandsLeft, (int)scoreThousandsTop, (int)blockWidth + (int)scoreThousandsLeft, (int)scoreboardBlockHeight + (int)scoreThousandsTop);
		
    // Hundreds
    double scoreHundredsLeft = scoreThousandsLeft + (int)blockWidth;
    scoreHundredsRect = new Rect((int) scoreHundredsLeft, (int) scoreThousandsTop, (int)blockWidth + (int) scoreHundredsLeft, (int)scoreboardBlockHeight + (int) scoreThousandsTop);
		
    // Tens
    double scoreTensLeft = scoreHundredsLeft + (int)blockWidth;
    scoreTensRect = new Rect((int)scoreTensLeft, (int)scoreThousandsTop, (int)blockWidth + (int)scoreTensLeft, (int)scoreboardBlockHeight + (int)scoreThousandsTop);
		
    // Ones
    double scoreOnesLeft = scoreTensLeft + (int)blockWidth;
    scoreOnesRect = new Rect((int)scoreOnesLeft, (int)scoreThousandsTop, (int)blockWidth + (int)scoreOnesLeft, (int)scoreboardBlockHeight + (int)scoreThousandsTop);
    
    // Bonus blocks, three blocks left of the reference point
    double bonusFirstLeft = (int) (0.7459605026929982 * bbw * scaleFactor) - horizontalOffset - 3.0 * blockWidth;
    // Bonus icons are one block high and sit one fifth of the digit height, a quarter block, below
    // the digit top. Their left edges start three block widths left of a reference point, with the
    // two timer digits after them, so the timer ones digit starts at that point.
    int bonusFirstTop = (int) (scoreboardBlockHeight / 5.0 + scoreThousandsTop);
    bonusFirstRect = new Rect((int)bonusFirstLeft, bonusFirstTop, (int)blockWidth + (int)bonusFirstLeft, (int)blockHeight + bonusFirstTop);
    
    double bonusSecondLeft = bonusFirstLeft + (int)blockWidth;
    bonusSecondRect = new Rect((int)bonusSecondLeft, bonusFirstTop, (int)blockWidth + (int)bonusSecondLeft, (int)blockHeight + bonusFirstTop);
    
    // Bonus tens
    double timerTensLeft = bonusSecondLeft + (int)blockWidth;
    // The timer digits use the same height and top as the score digits.
    timerTensRect = new Rect((int)timerTensLeft, (int)scoreThousandsTop, (int)blockWidth + (int)timerTensLeft, (int)scoreboardBlockHeight + (int)scoreThousandsTop);
    
    // Bonus ones
    double timerOnesLeft = timerTensLeft + (int)blockWidth;
    timerOnesRect = new Rect((int)timerOnesLeft, (int)scoreThousandsTop, (int)blockWidth + (int)timerOnesLeft, (int)scoreboardBlockHeight + (int)scoreThousandsTop);
		
    // Button centres in screen pixels, used only as points: onTouchEvent picks the nearest one.
    buttonColumnX1 = (int) (0.23877917414721722 * bbw * scaleFactor) - horizontalOffset;
    buttonColumnX2 = (int) (0.5 * bbw * scaleFactor) - horizontalOffset;
    buttonColumnX3 = (int) (0.7630161579892281 * bbw * scaleFactor) - horizontalOffset;
		
	  buttonRowY1 = (int) (0.4975541579315164 * bbh * scaleFactor);
    buttonRowY2 = (int) (0.660377358490566 * bbh * scaleFactor);
    buttonRowY3 = (int) (0.790356394129979 * bbh * scaleFactor);
    buttonRowY4 = (int) (0.9266247379454927 * bbh * scaleFactor);
		
    // Eleven buttons in a keypad layout: the top row holds reset (-1), pause (-2) and menu (-3);
    // ids 1 to 9 sit in the three lower rows like a phone keypad, with no button for 5 in the
    // middle of the third row.
    touchButtons = new TouchButton[11];

    // -1 = reset, -2 = pause, -3 = menu
    touchButtons[0] = new TouchButton(buttonColumnX1, buttonRowY1, -1);
    touchButtons[1] = new TouchButton(buttonColumnX2, buttonRowY1, -2);
    touchButtons[2] = new TouchButton(buttonColumnX3, buttonRowY1, -3);
    
    touchButtons[3] = new TouchButton(buttonColumnX1, buttonRowY2, 1);
    touchButtons[4] = new TouchButton(buttonColumnX2, buttonRowY2, 2);
    touchButtons[5] = new TouchButton(buttonColumnX3, buttonRowY2, 3);
    
    touchButtons[6] = new TouchButton(buttonColumnX1, buttonRowY3, 4);
    touchButtons[7] = new TouchButton(buttonColumnX3, buttonRowY3, 6);
    
    touchButtons[8] = new TouchButton(buttonColumnX1, buttonRowY4, 7);
    touchButtons[9] = new TouchButton(buttonColumnX2, buttonRowY4, 8);
    touchButtons[10] = new TouchButton(buttonColumnX3, buttonRowY4, 9);
			
    // Debug
    Log.d("Snake 2k", "screenWidth=" + screenWidth);
    Log.d("Snake 2k", "screenHeight=" + screenHeight);
    
    Log.d("Snake 2k", "scaleFactor=" + scaleFactor);
    
    Log.d("Snake 2k", "scaledWidth=" + scaledWidth);
    Log.d("Snake 2k", "scaledHeight=" + scaledHeight);
    
    Log.d("Snake 2k", "gameFieldWidth=" + gameFieldWidth);
    Log.d("Snake 2k", "gameFieldHeight=" + gameFieldHeight);
    
    Log.d("Snake 2k", "gameBlockWidth=" + blockWidth);
    Log.d("Snake 2k", "gameBlockHeight=" + blockHeight);
    
    // Game field rectangle with coordinates
    gameFieldRect = new Rect(gameFieldLeft, gameFieldTop, gameFieldRight, gameFieldBottom);
    
    // These source rects address the scaled bitmap created just below, which is why they use
    // screen-sized coordinates.
    backgroundSrc = new Rect(horizontalOffset, 0, screenWidth + horizontalOffset, screenHeight);
    backgroundDst = new Rect(0, 0, screenWidth, screenHeight);
    backgroundCropSrc = new Rect(horizontalOffset, 0, horizontalOffset + screenWidth, gameFieldBottom);
    backgroundCropDst = new Rect(0, 0, screenWidth, gameFieldBottom);
        
    // Scale the background bitmap to screen coordinates
    backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, scaledWidth, scaledHeight, true);
    
    // The scaled bitmap replaces the original, so a later call to onSizeChanged computes its
    // fractions from the already scaled image.
    backgroundWidth = backgroundBitmap.getWidth();
    backgroundHeight = backgroundBitmap.getHeight(); 
    
    Log.d("Snake 2k", "bgrW=" + backgroundWidth);
    Log.d("Snake 2k", "bgrH=" + backgroundHeight);    
    
    // Fresh lists here discard any previous snake, obstacles and queued moves; loadPreferences
    // only resets the game once snake is non-null.
    snake  = new ArrayList();
    obstacles = new ArrayList();
    
    // Initialize pending moves
    pendingMoves = new ArrayList();
		
    // Random is created before resetGame, which needs it through placeTarget.
    random = new Random();
		
    // Reset the game (set level etc.)
    resetGame();		
	}
 
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	  
	  // A new GameThread is created on each surface creation and given the holder and this engine.
	  gameThread = new GameThread(getHolder(), this);

    // Set running to true
    gameThread.setRunning(true);
	  
	  // Start the new game thread
		gameThread.start();
  }
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
      boolean retry = true;
      // Waits until the thread has finished, calling join again after every interrupt, so this
      // callback does not return while the thread is alive.
      gameThread.setRunning(false);
      
      while (retry) {
          try {
            gameThread.join();
            retry = false;
          } catch (InterruptedException e) {
              // we will try it again and again...
          }
      }
  }

	/**
	 * Synchronized on the engine, and ignores every touch while the static gameOver is set. Each
	 * pressed pointer is mapped to the nearest virtual button with no maximum distance, so any
	 * touch on the view selects some button.
	 */
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		// Ignore touches once the game is over
		if (!gameOver)
		{						
			for (int i = 0; i < event.getPointerCount(); i++) {
				
				// Only down-type actions pass these filters: release, move and pointer-release
				// events are skipped for every pointer.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					continue;
				}
				
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE) {
					continue;
				}
				
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
					continue;
				}
				
				// Only the finger that went down presses a button, not the fingers already held
				if (i != event.getActionIndex()) {
					continue;
				}
				
				// Pointer coordinates are in view pixels, the same space as the button centres.
				int x = (int) event.getX(i);
				int y = (int) event.getY(i);
				
				// Find the button closest to the touch
				TouchButton toUse = null;
				double minDistance = Double.MAX_VALUE;
				
				for (int j = 0; j < touchButtons.length; j++) {
					TouchButton touchButton = touchButtons[j];
					
					// Squared Euclidean distance; the square root is not needed to find the
					// minimum. Ties keep the button found first.
					double distance = Math.pow(Math.abs((touchButton.getX() - x)), 2) + Math.pow(Math.abs((touchButton.getY() - y)), 2);
					
					if (distance < minDistance) {
						minDistance = distance;
						toUse = touchButton;
					}
				}
				
				// If the game is not in progress start it
				if (!playing && !dead) {
					// Any press starts a paused game; this runs before the button switch, so
					// pressing pause while paused sets playing and then clears it again.
					playing = true;
				}
        // If the player has already died, reset the game
        else if (dead) {
          // After death any press, pause or direction alike, starts a new game.
          resetGame();
          playing = true;
        }
				
				// Find which button was touched
				switch (toUse.getId()) {
				
					// Pause just clears playing; tick stops advancing until the next press.
					case -2:
						// Pause the game
						playing = false;
						break;
						
					// Reset leaves the new game paused until the next press.
					case -1:
						playing = false;
						resetGame();
						break;
						
					// Requires context to be the Snake2kActivity, since it is cast before opening
					// the options menu.
					case -3:
						
						playing = false;
						
						// Pop up menu
						((Snake2kActivity)context).openOptionsMenu();
						
						break;
						
					// Keypad ids to directions: 1, 3, 7 and 9 are diagonals, which queueDirection
					// turns into a straight move.
					case 1:
						queueDirection(Direction.UP_LEFT);
						break;
						
					case 2:
						queueDirection(Direction.UP);
						break;
						
					case 3:
						queueDirection(Direction.UP_RIGHT);
						break;
						
					case 4:
						queueDirection(Direction.LEFT);
						break;
						
					case 6:
						queueDirection(Direction.RIGHT);
						break;
						
					case 7:
						queueDirection(Direction.DOWN_LEFT);
						break;
						
					case 8:
						queueDirection(Direction.DOWN);
						break;
						
					case 9:
						queueDirection(Direction.DOWN_RIGHT);
						break;
				}
				
				Log.d("Snake 2k", "Virtual button " + toUse.getId() + " touched.");							
			}
		}
		
		// Always consumes the event, including while the game is over.
		return true;
	}
}
