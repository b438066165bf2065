package xyz.privoro.ember;

/**
 * Numeric helpers for the spherical formulas.
 */
public class MathUtil {
	/** n wrapped into [min, max): for example 220 in [-180, 180) is -140. */
	public static double wrap(double n, double min, double max) {
		// Values already in range come back as they are. The second modulo turns negative
		// remainders positive, for example -190 gives 170.
		return (n >= min && n < max) ? n : ((n - min) % (max - min) + (max - min)) % (max - min) + min;
	}
}
