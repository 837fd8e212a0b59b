package com.zentefen.ToolBox;

import java.util.Random;

public class GameRandom {

	private static final Random random = new Random();

	/**
	 * A random number from 0 up to, not including, n.
	 */
	public static int getIntRandomZeroTo(int n) {
		return random.nextInt(n);
	}
}
