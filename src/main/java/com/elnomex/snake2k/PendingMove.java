package com.elnomex.snake2k;

/**
 * A move queued by a touch, used by the next free tick.
 */
public class PendingMove
{
	// The queued direction
	protected Direction direction;

	/**
	 * @param direction The queued direction.
	 */
	public PendingMove(Direction direction)
	{
		this.direction = direction;
	}
}
