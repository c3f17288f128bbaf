package de.norrivia.eric.jni;

/**
 * Nimmt einen long-Wert auf, den die ericapi Library in das Feld value schreibt.
 */
public class LongHolder {
	/**
	 * Filled in by the ericapi Library; only read from Java.
	 */
	private long value;

	public LongHolder(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
