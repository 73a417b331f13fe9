/*
 * Checked error for data mapper operations, reporting a fixed message.
 */
package de.talletra.lsh;

public class LSHDataMapperException extends Exception {
	@Override
	public String getMessage() {
		return "LSHDataMapperException";
	}
}
