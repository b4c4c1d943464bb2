package com.misalia.reaction;

import android.content.Context;
import android.widget.Toast;

import java.util.Random;

public class SketchwareUtil {
	
	private static final Random random = new Random();
	
	/** A random int from _min to _max, both ends inclusive; _max must not be below _min. */
	public static int getRandom(int _min, int _max) {
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	public static void showMessage(Context _context, String _s) {
		Toast.makeText(_context, _s, Toast.LENGTH_SHORT).show();
	}
}
