/*
 * Immutable pair of a certificate handle and the PIN-required flag that initToken fills from the
 * native call.
 */
package de.norrivia.client;

public class HandleInfo {
	private final long hToken;
	private final int pinRequired;
	
	public HandleInfo(long hToken, int pinRequired) {
		this.hToken = hToken;
		this.pinRequired = pinRequired;
	}
	
	public long getHandleToToken() {
		return hToken;
	}
	
	public int getPinRequired() {
		return pinRequired;
	}
}
