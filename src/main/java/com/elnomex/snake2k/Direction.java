package com.elnomex.snake2k;

/**
 * Directions of the snake and of the virtual buttons. Diagonals come only from the buttons and are
 * resolved by GameEngine.queueDirection.
 */
public enum Direction
{
	UP, DOWN, LEFT, RIGHT, UP_LEFT, UP_RIGHT, DOWN_LEFT, DOWN_RIGHT
}
