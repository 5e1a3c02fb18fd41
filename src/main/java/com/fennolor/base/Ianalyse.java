package com.fennolor.base;

/**
 * A parser that takes the complete frames at the head of its receive buffer.
 */
public interface Ianalyse {
	void analyse() throws Exception;
}
