package com.elnomex.snake2k;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * One cell of the game field: empty, a snake cell, a target, one half of a bonus or a block. It
 * gives the engine's bitmap for its state.
 */
public class GridCell
{
	protected GameEngine engine;
	protected Rect bounds;

	// Block layout type 400 to 434, 0 when the cell is no block
	protected int type;
	protected boolean target;
	// Bonus type 1 to 6, 0 when the cell is no bonus
	protected int bonusType;
	protected boolean bonusLeft;

	// Snake state
	protected boolean snake;
	protected boolean head;
	protected boolean tail;
	protected boolean turn;
	protected boolean fed;
	// The direction the snake entered the cell in, and the direction it leaves in
	protected Direction enteredDirection;
	protected Direction direction;

	/**
	 * @param engine The engine whose bitmaps the cell draws.
	 * @param x Column of the cell; the engine keeps the cell at cells[x][y].
	 * @param y Row of the cell, counted from the bottom.
	 * @param left Left edge of the cell on the view.
	 * @param top Top edge.
	 * @param right Right edge.
	 * @param bottom Bottom edge.
	 */
	public GridCell(GameEngine engine, int x, int y, int left, int top, int right, int bottom)
	{
		this.engine = engine;
		bounds = new Rect(left, top, right, bottom);
	}

	/**
	 * Empties the cell.
	 */
	public final void clear() {
		type = 0;
		target = false;
		bonusType = 0;
		snake = false;
		head = false;
		tail = false;
		turn = false;
		fed = false;
	}

	/**
	 * Makes the cell a block.
	 * @param type Block layout type, 400 to 434.
	 */
	public final void setType(int type) {
		this.type = type;
	}

	/**
	 * Makes the cell a target.
	 */
	public final void setTarget() {
		target = true;
	}

	/**
	 * Makes the cell one half of a bonus.
	 * @param bonusType Bonus type, 1 to 6.
	 * @param left True for the left half.
	 */
	public final void setBonus(int bonusType, boolean left) {
		this.bonusType = bonusType;
		bonusLeft = left;
	}

	/**
	 * Makes the cell the head of the snake.
	 * @param direction Direction the head moves in.
	 * @param needToSetTurn Kept as the cell's turn flag.
	 * @param grow True when the snake eats here, which draws the cell fed.
	 */
	public final void enter(Direction direction, boolean needToSetTurn, boolean grow) {
		target = false;
		snake = true;
		head = true;
		tail = false;
		turn = needToSetTurn;
		fed = grow;
		enteredDirection = direction;
		this.direction = direction;
	}

	/**
	 * Gives a snake cell the direction the snake leaves it in. The cell is no longer the head, and
	 * it is a turn when the direction differs from the one it was entered in.
	 * @param direction Direction the snake leaves the cell in.
	 */
	public final void setDirection(Direction direction) {
		this.direction = direction;
		head = false;
		turn = direction != enteredDirection;
	}

	/**
	 * Makes the cell the tail of the snake.
	 */
	public final void setTail() {
		tail = true;
	}

	public final boolean isSnake() {
		return snake;
	}

	public final boolean isTail() {
		return tail;
	}

	public final boolean isTurn() {
		return turn;
	}

	public final boolean isTarget() {
		return target;
	}

	public final boolean isBonus() {
		return bonusType != 0;
	}

	public final boolean isObstacle() {
		return type != 0;
	}

	/**
	 * @return The cell's bounds on the view.
	 */
	public final Rect getBounds() {
		return bounds;
	}

	/**
	 * Gets the bitmap for the cell's state.
	 * @return The engine's bitmap, or null for an empty cell.
	 */
	public final Bitmap getBitmap() {
		if (type != 0) {
			return getBlockBitmap(type);
		}
		if (target) {
			return engine.isEasterEggActive() ? engine.getBlock301Bitmap() : engine.getBlock300Bitmap();
		}
		if (bonusType != 0) {
			return getBonusBitmap();
		}
		if (!snake) {
			return null;
		}
		// Snake bitmaps: head 10d, body 11d, tail 12d, turn 13d, and fed head 20d, fed body 21d,
		// fed turn 22d. A tail is never drawn fed.
		if (head) {
			return getBlockBitmap((fed ? 200 : 100) + getDirectionIndex(direction));
		}
		if (tail) {
			return getBlockBitmap(120 + getDirectionIndex(direction));
		}
		if (turn) {
			return getBlockBitmap((fed ? 220 : 130) + getCornerIndex());
		}
		return getBlockBitmap((fed ? 210 : 110) + getDirectionIndex(direction));
	}

	/**
	 * RIGHT 0, UP 1, LEFT 2, DOWN 3. Diagonals never reach a cell.
	 */
	private static int getDirectionIndex(Direction direction) {
		switch (direction) {
			case UP: return 1;
			case LEFT: return 2;
			case DOWN: return 3;
			default: return 0;
		}
	}

	/**
	 * The corner a turn joins: 0 left and top, 1 right and top, 2 right and bottom, 3 left and
	 * bottom. For example RIGHT then UP and DOWN then LEFT both join left and top.
	 */
	private int getCornerIndex() {
		boolean left = enteredDirection == Direction.RIGHT || direction == Direction.LEFT;
		boolean top = enteredDirection == Direction.DOWN || direction == Direction.UP;
		if (top) {
			return left ? 0 : 1;
		}
		return left ? 3 : 2;
	}

	private Bitmap getBonusBitmap() {
		switch (bonusType) {
			case 1: return bonusLeft ? engine.getBonus1LeftBitmap() : engine.getBonus1RightBitmap();
			case 2: return bonusLeft ? engine.getBonus2LeftBitmap() : engine.getBonus2RightBitmap();
			case 3: return bonusLeft ? engine.getBonus3LeftBitmap() : engine.getBonus3RightBitmap();
			case 4: return bonusLeft ? engine.getBonus4LeftBitmap() : engine.getBonus4RightBitmap();
			case 5: return bonusLeft ? engine.getBonus5LeftBitmap() : engine.getBonus5RightBitmap();
			default: return bonusLeft ? engine.getBonus6LeftBitmap() : engine.getBonus6RightBitmap();
		}
	}

	private Bitmap getBlockBitmap(int code) {
		switch (code) {
			case 100: return engine.getBlock100Bitmap();
			case 101: return engine.getBlock101Bitmap();
			case 102: return engine.getBlock102Bitmap();
			case 103: return engine.getBlock103Bitmap();
			case 110: return engine.getBlock110Bitmap();
			case 111: return engine.getBlock111Bitmap();
			case 112: return engine.getBlock112Bitmap();
			case 113: return engine.getBlock113Bitmap();
			case 120: return engine.getBlock120Bitmap();
			case 121: return engine.getBlock121Bitmap();
			case 122: return engine.getBlock122Bitmap();
			case 123: return engine.getBlock123Bitmap();
			case 130: return engine.getBlock130Bitmap();
			case 131: return engine.getBlock131Bitmap();
			case 132: return engine.getBlock132Bitmap();
			case 133: return engine.getBlock133Bitmap();
			case 200: return engine.getBlock200Bitmap();
			case 201: return engine.getBlock201Bitmap();
			case 202: return engine.getBlock202Bitmap();
			case 203: return engine.getBlock203Bitmap();
			case 210: return engine.getBlock210Bitmap();
			case 211: return engine.getBlock211Bitmap();
			case 212: return engine.getBlock212Bitmap();
			case 213: return engine.getBlock213Bitmap();
			case 220: return engine.getBlock220Bitmap();
			case 221: return engine.getBlock221Bitmap();
			case 222: return engine.getBlock222Bitmap();
			case 223: return engine.getBlock223Bitmap();
			case 400: return engine.getBlock400Bitmap();
			case 401: return engine.getBlock401Bitmap();
			case 410: return engine.getBlock410Bitmap();
			case 411: return engine.getBlock411Bitmap();
			case 412: return engine.getBlock412Bitmap();
			case 413: return engine.getBlock413Bitmap();
			case 420: return engine.getBlock420Bitmap();
			case 421: return engine.getBlock421Bitmap();
			case 422: return engine.getBlock422Bitmap();
			case 423: return engine.getBlock423Bitmap();
			case 430: return engine.getBlock430Bitmap();
			case 431: return engine.getBlock431Bitmap();
			case 432: return engine.getBlock432Bitmap();
			case 433: return engine.getBlock433Bitmap();
			case 434: return engine.getBlock434Bitmap();
			default: return null;
		}
	}
}
