/*
 * Checked error for invalid math or index arguments, with a fixed message.
 */
package de.talletra.lsh;

public class LSHMathException extends Exception {
	@Override
	public String getMessage() {
		return "LSHMathException";
	}
}
