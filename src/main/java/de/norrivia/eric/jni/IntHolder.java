package de.norrivia.eric.jni;

/**
 * Nimmt einen int-Wert auf, den die ericapi Library in das Feld value schreibt.
 */
public class IntHolder {
	/**
	 * Filled in by the ericapi Library; only read from Java.
	 */
	private int value;

	public IntHolder(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
