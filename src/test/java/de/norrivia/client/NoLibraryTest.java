/*
 * Checks that constructing the adapter without a loadable library throws an EricException with
 * JNI_ERROR, wrapping the UnsatisfiedLinkError.
 */
package de.norrivia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Laeuft in einem eigenen Surefire-Lauf, dessen java.library.path keine ericapi Library enthaelt.
 */
class NoLibraryTest {

	@Test
	void libraryNotOnPathGivesJniErrorNamingThePath() {
		EricException e = assertThrows(EricException.class, ERiCJNIAdapter::new);
		assertEquals(ERiCJNIAdapter.JNI_ERROR, e.getFehlerNr());
		// The message ends with the searched java.library.path.
		assertTrue(e.getInfo().endsWith("ericapi Library: " + System.getProperty("java.library.path")), e.getInfo());
		assertTrue(e.getCause() instanceof UnsatisfiedLinkError);
	}
}
