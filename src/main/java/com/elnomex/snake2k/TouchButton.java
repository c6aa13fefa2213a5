package com.elnomex.snake2k;

/**
 * A virtual button: an anchor point in view coordinates and the id of its action.
 */
public class TouchButton
{
	protected int x;
	protected int y;
	protected int id;

	/**
	 * @param x Anchor x in view coordinates.
	 * @param y Anchor y in view coordinates.
	 * @param id -1 reset, -2 pause, -3 menu, 1 to 9 keypad directions.
	 */
	public TouchButton(int x, int y, int id)
	{
		this.x = x;
		this.y = y;
		this.id = id;
	}

	/**
	 * @return Anchor x.
	 */
	public final int getX() {
		return x;
	}

	/**
	 * @return Anchor y.
	 */
	public final int getY() {
		return y;
	}

	/**
	 * @return Button id.
	 */
	public final int getId() {
		return id;
	}
}
