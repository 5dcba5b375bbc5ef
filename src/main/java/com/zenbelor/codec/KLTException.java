package com.zenbelor.codec;

/**
 * Excepción lanzada por el codec KLT.
 */
public class KLTException extends RuntimeException {
	/**
	 * Unchecked, so callers are not required to catch it.
	 */
	public KLTException(String s) {
		super(s);
	}
}// class KLTException
