/*
 * Exercises ERiCJNIAdapter against the native library, with a fresh adapter before each test. The
 * helper fails asserts both that an EricException is thrown and which error number it carries.
 * makeKey writes a key file into the temporary directory, and makeXml builds XML with a full
 * transfer header. The tests chain these into key creation, handle opening, XML building, sending
 * and decoding. One test swaps the adapter's ericJNI for a stub that counts native header calls.
 */
package de.norrivia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.norrivia.eric.jni.EricJNI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class ERiCJNIAdapterTest {

	private static final int UNGUELTIGER_PARAMETER = 610001222;
	private static final int PIN_FALSCH = 610999002;
	/**
	 * Contains non-ASCII characters, so the send and decode round trip also checks that they
	 * survive unchanged.
	 */
	private static final String BLOCK = "<Nutzdatenblock><NutzdatenHeader><Ticket>1</Ticket></NutzdatenHeader>"
			+ "<Nutzdaten>Grüße</Nutzdaten></Nutzdatenblock>";

	@TempDir
	Path dir;

	private ERiCJNIAdapter adapter;

	@BeforeEach
	void createAdapter() throws EricException {
		adapter = new ERiCJNIAdapter();
	}

	/**
	 * Passes getInfo as the assertion message so a wrong code shows the library's text, and
	 * returns the exception for further checks.
	 */
	private static EricException fails(int code, Executable job) {
		EricException e = assertThrows(EricException.class, job);
		assertEquals(code, e.getFehlerNr(), e.getInfo());
		return e;
	}

	private String makeKey(String pin) throws EricException {
		// The PIN is part of the file name, so keys with different PINs in one test never
		// overwrite each other; an empty PIN gives "key-".
		String path = dir.resolve("key-" + pin).toString();
		adapter.makeTransportKey(pin, path, "Erika", "e@example.org", "74931", "1.0", "12345 Ort", "DE", "Weg 1", "Test");
		return path;
	}

	private String makeXml(String publicKey) throws EricException {
		return adapter.makeNorriviaXML(BLOCK, "11", "Verfahren1", "Datenart1", "send", "700000004", "74931",
				"Lieferant", "1.0", publicKey);
	}

	@Test
	void version() {
		assertEquals("4.1.6.65848", adapter.getVersion());
	}

	@Test
	void settingsAreWrittenReadAndReset() throws EricException {
		// The buffer starts non-empty; the expected "1" shows that a read replaces the contents
		// rather than appending.
		StringBuffer value = new StringBuffer("alt");
		adapter.propertyWrite("test.a", "1");
		adapter.propertyWrite("test.b", "2");
		adapter.propertyRead("test.a", value);
		assertEquals("1", value.toString());
		adapter.propertyReset("test.a");
		adapter.propertyRead("test.a", value);
		assertEquals("", value.toString());
		adapter.propertyRead("test.b", value);
		assertEquals("2", value.toString());
		adapter.propertyResetAll();
		adapter.propertyRead("test.b", value);
		assertEquals("", value.toString());
		adapter.propertyWrite("test.c", "3");
		// Besides returning 0, this clears settings written before it, as the empty read of test.c
		// shows.
		assertEquals(0, adapter.EricInitialisiereEinstellungen());
		adapter.propertyRead("test.c", value);
		assertEquals("", value.toString());
		fails(UNGUELTIGER_PARAMETER, () -> adapter.propertyRead("test.a", null));
	}

	@Test
	void transportKeyIsWrittenAndOpened() throws Exception {
		String path = makeKey("1234");
		assertTrue(Files.readString(Path.of(path)).contains("Erika"));
		EricException e = fails(UNGUELTIGER_PARAMETER, () -> adapter.makeTransportKey("1", path, null, "", "", "", "", "", "", ""));
		assertEquals("Ein übergebener Parameter fehlt oder ist ungültig.", e.getInfo());

		HandleInfo first = adapter.initToken(path);
		// A key made with an empty PIN reports pinRequired 0, while the "1234" key reports 1.
		HandleInfo second = adapter.initToken(makeKey(""));
		assertTrue(first.getHandleToToken() > 0);
		assertNotEquals(first.getHandleToToken(), second.getHandleToToken());
		assertEquals(1, first.getPinRequired());
		assertEquals(0, second.getPinRequired());
		assertEquals(0, adapter.freeTokenResources(first.getHandleToToken()));
		// Freeing the same handle a second time is rejected, so a handle cannot be reused after
		// release.
		fails(UNGUELTIGER_PARAMETER, () -> adapter.freeTokenResources(first.getHandleToToken()));
		fails(610999001, () -> adapter.initToken(dir.resolve("fehlt").toString()));
	}

	@Test
	void transportKeyIsComputedFromKeyFile() throws Exception {
		String path = makeKey("1234");
		long handle = adapter.initToken(path).getHandleToToken();
		// The key file starts with the PIN and a newline; the expected transport key is Base64 of
		// the remaining UTF-8 text, e.g. the part after "1234\n".
		String owner = Files.readString(Path.of(path)).substring("1234\n".length());
		assertEquals(Base64.getEncoder().encodeToString(owner.getBytes("UTF-8")), adapter.getTransportKey(handle, "1234"));
		fails(PIN_FALSCH, () -> adapter.getTransportKey(handle, "9999"));
	}

	@Test
	void xmlWithTransferHeaderFromDatenartVersion() throws EricException {
		// The two-argument overload builds a header holding only DatenartVersion and wraps the
		// block unchanged in DatenTeil.
		String xml = adapter.makeNorriviaXML(BLOCK, "ESt_2025");
		assertTrue(xml.contains("<TransferHeader><DatenartVersion>ESt_2025</DatenartVersion></TransferHeader>"), xml);
		assertTrue(xml.contains("<DatenTeil>" + BLOCK + "</DatenTeil>"), xml);
	}

	@Test
	void nullArgumentsAreRejectedBeforeTheHeaderIsBuilt() throws EricException {
		// A one-element array serves as a counter, since the anonymous class can only capture
		// effectively final locals.
		int[] calls = new int[1];
		// Each stub method returns the new call count, so any call would register in calls[0].
		adapter.ericJNI = new EricJNI() {
			@Override
			public int EricCreateTH2(String a, String b, StringBuffer c, StringBuffer d) {
				return ++calls[0];
			}

			@Override
			public int EricCreateTH1(String a, String b, String c, String d, String e, String f, String g, String h,
					String i, String j, StringBuffer k, StringBuffer l) {
				return ++calls[0];
			}
		};
		fails(UNGUELTIGER_PARAMETER, () -> adapter.makeNorriviaXML(null, "ESt_2025"));
		fails(UNGUELTIGER_PARAMETER, () -> adapter.makeNorriviaXML(BLOCK, null));
		fails(UNGUELTIGER_PARAMETER, () -> adapter.makeNorriviaXML(BLOCK, "1", "V", "D", "send", null, "1", "L", "1", null));
		// Zero calls shows the null arguments were rejected in Java before any native header
		// creation.
		assertEquals(0, calls[0]);
	}

	@Test
	void xmlWithTransferHeaderData() throws EricException {
		String xml = makeXml("KEY");
		for (String element : new String[] { "<Version>11</Version>", "<Verfahren>Verfahren1</Verfahren>",
				"<DatenArt>Datenart1</DatenArt>", "<Vorgang>send</Vorgang>", "<Testmerker>700000004</Testmerker>",
				"<HerstellerID>74931</HerstellerID>", "<DatenLieferant>Lieferant</DatenLieferant>",
				"<VersionClient>1.0</VersionClient>", "<TransportSchluessel>KEY</TransportSchluessel>", BLOCK }) {
			assertTrue(xml.contains(element), element);
		}
		// A missing Verfahren is reported with its own message naming the argument.
		EricException e = fails(UNGUELTIGER_PARAMETER,
				() -> adapter.makeNorriviaXML(BLOCK, "11", null, "D", "send", "0", "1", "L", "1", null));
		assertEquals("Das Argument Verfahren fehlt.", e.getInfo());
	}

	@Test
	void xmlFileIsCheckedAgainstSchema() throws Exception {
		// The schema allows only an element a with int content, so "<a>42</a>" passes and
		// "<b>42</b>" fails.
		Path xsd = Files.writeString(dir.resolve("a.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
				+ "<xs:element name='a' type='xs:int'/></xs:schema>");
		Path valid = Files.writeString(dir.resolve("valid.xml"), "<a>42</a>");
		Path invalid = Files.writeString(dir.resolve("invalid.xml"), "<b>42</b>");
		assertEquals(0, adapter.validateNorriviaXML(1, valid.toString(), xsd.toString()));
		EricException e = fails(610999003, () -> adapter.validateNorriviaXML(1, invalid.toString(), xsd.toString()));
		assertTrue(e.getInfo().contains("'b'"), e.getInfo());
	}

	@Test
	void sendReturnsTheAnswerAlsoForHeaderErrors() throws EricException {
		String xml = adapter.makeNorriviaXML(BLOCK, "ESt_2025");
		// Sending returns the input unchanged; header problems appear only through getReturnCode,
		// which reflects the most recent call, not as exceptions.
		assertEquals(xml, adapter.transferSendXml(xml, null, null, null, null));
		assertEquals(ERiCJNIAdapter.ERIC_OK, adapter.getReturnCode());
		assertEquals(BLOCK, adapter.transferSendXml(BLOCK, "proxy", "8080", "u", "p"));
		assertEquals(ERiCJNIAdapter.ERIC_TRANSFER_ERR_XML_THEADER, adapter.getReturnCode());
		String noNutzdatenHeader = "<TransferHeader/><Nutzdatenblock/>";
		assertEquals(noNutzdatenHeader, adapter.transferSendXml(noNutzdatenHeader, null, null, null, null));
		assertEquals(ERiCJNIAdapter.ERIC_TRANSFER_ERR_XML_NHEADER, adapter.getReturnCode());
	}

	@Test
	void signedAnswerIsEncodedAndDecodesToWhatWasSent() throws EricException {
		long handle = adapter.initToken(makeKey("1234")).getHandleToToken();
		String xml = makeXml(adapter.getTransportKey(handle, "1234"));
		String answer = adapter.transferXml(null, null, null, null, handle, "1234", xml);
		assertEquals(ERiCJNIAdapter.ERIC_OK, adapter.getReturnCode());
		// The plain NutzdatenHeader no longer appears, yet decoding with the same handle and PIN
		// restores exactly the sent XML.
		assertFalse(answer.contains("<NutzdatenHeader>"), answer);
		assertEquals(xml, adapter.decodeXML(handle, "1234", answer));
		fails(PIN_FALSCH, () -> adapter.transferXml(null, null, null, null, handle, "9999", xml));
	}

	@Test
	void decodeRejectsXmlWithoutVerfahren() {
		// Handle 1 is arbitrary; null and XML without Verfahren both fail with the adapter's own
		// code.
		fails(ERiCJNIAdapter.ERIC_JNI_ADAPTER_UNGUELTIGES_XML, () -> adapter.decodeXML(1, "1234", null));
		fails(ERiCJNIAdapter.ERIC_JNI_ADAPTER_UNGUELTIGES_XML, () -> adapter.decodeXML(1, "1234", BLOCK));
	}

	@Test
	void errorReportsCarryCodeAndTextOfTheLibrary() throws EricException {
		EricException e = fails(PIN_FALSCH, () -> adapter.getTransportKey(adapter.initToken(makeKey("1")).getHandleToToken(), "2"));
		StringBuffer text = new StringBuffer();
		assertEquals(0, adapter.ericJNI.EricErrorMessage(PIN_FALSCH, text));
		assertEquals(text.toString(), e.getInfo());
		// The format is class name, info text, then the code in parentheses.
		assertEquals("de.norrivia.client.EricException: " + text + " (ERIC-Fehlercode: 610999002)", e.toString());
		assertTrue(EricException.getException(e).contains("at de.norrivia.client.ERiCJNIAdapter.getTransportKey"));

		// An unknown code passed here comes back under a different error number with a fixed text.
		EricException unknown = adapter.createEricException(12345, null);
		assertEquals(610001001, unknown.getFehlerNr());
		assertEquals("Bei der Abfrage der Fehlermeldung ist ein Fehler aufgetreten!", unknown.getInfo());

		// Adapter codes such as -102 get the suffix "Fehlercode", and ERIC_OK gets no suffix at
		// all.
		assertEquals("de.norrivia.client.EricException: x (Fehlercode: -102)",
				new EricException(ERiCJNIAdapter.ERIC_JNI_ADAPTER_UNGUELTIGES_XML, "x").toString());
		assertEquals("de.norrivia.client.EricException: x", new EricException(ERiCJNIAdapter.ERIC_OK, "x").toString());
	}
}
