/*
 * Unchecked exception that keeps a script's step count; getMessage builds its text from that count
 * each time it is called.
 */
package com.nortetix.ddr.model;

import java.text.NumberFormat;

public class ScriptTooLargeException extends RuntimeException {
	
	private final int size;

	public ScriptTooLargeException(int size) {
		this.size = size;
	}
	
	@Override
	public String getMessage() {
		NumberFormat intFormat = NumberFormat.getIntegerInstance();
		NumberFormat percentFormat = NumberFormat.getPercentInstance();
		// This is the share of the script above 32,768 steps. For example, 40,000 steps gives
		// 7,232/40,000 = 0.1808, which prints as 18%.
		float percentage = ((float)(size - 32768) / size);
		return "FileMaker has a limit of 32,768 script steps." +
			" This script contains " + intFormat.format(size) +
			" steps, which is " + percentFormat.format(percentage) +
			" too large.";
	}

	public int getSize() {
		return size;
	}
}
