/*
 * Runs one full pass over the adapter using three positional arguments: key file path, PIN and a
 * file holding the Nutzdatenblock. It writes and reads back a setting, creates a transport key
 * file, opens it as a handle and builds XML carrying the public transport key. It then sends that
 * XML signed, prints the return code and the decoded answer, and frees the handle. Any
 * EricException prints its text and ends the process with status 1.
 */
import de.norrivia.client.ERiCJNIAdapter;
import de.norrivia.client.EricException;
import de.norrivia.client.HandleInfo;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Beispiel fuer einen Aufrufer: Einstellung, Transportschluessel, XML bauen, signiert senden und
 * die Antwort dekodieren.
 * Aufruf: Example <Schluesseldatei> <PIN> <Datei mit Nutzdatenblock>
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String keyPath = args[0];
		String pin = args[1];
		// The arguments and the file are read before the try block, so a missing argument or
		// unreadable file propagates out of main instead of reaching the exit below.
		String nutzdatenblock = Files.readString(Path.of(args[2]));
		try {
			ERiCJNIAdapter adapter = new ERiCJNIAdapter();
			System.out.println("Version: " + adapter.getVersion());

			adapter.propertyWrite("beispiel.einstellung", "wert");
			// propertyRead fills this buffer as an output parameter.
			StringBuffer wert = new StringBuffer();
			adapter.propertyRead("beispiel.einstellung", wert);
			System.out.println("Einstellung: " + wert);

			adapter.makeTransportKey(pin, keyPath, "Erika Mustermann", "erika@example.org", "74931", "1.0",
					"12345 Musterstadt", "DE", "Musterweg 1", "Beispielschluessel");
			System.out.println("Schluesseldatei: " + keyPath);
			// The handle returned here is used by the transport key, send and decode calls, so it
			// is freed only after all of them.
			HandleInfo handle = adapter.initToken(keyPath);
			System.out.println("Handle: " + handle.getHandleToToken() + ", PIN erforderlich: " + handle.getPinRequired());
			String publicKey = adapter.getTransportKey(handle.getHandleToToken(), pin);
			System.out.println("Transportschluessel: " + publicKey);

			String xml = adapter.makeNorriviaXML(nutzdatenblock, "11", "Beispiel", "Test", "send-NoSig", "700000004",
					"74931", "Erika Mustermann", "1.0", publicKey);
			System.out.println("Gesendetes XML:\n" + xml);
			String antwort = adapter.transferXml(null, null, null, null, handle.getHandleToToken(), pin, xml);
			System.out.println("Antwort (Rueckgabecode " + adapter.getReturnCode() + "):\n" + antwort);
			System.out.println("Dekodierte Antwort:\n" + adapter.decodeXML(handle.getHandleToToken(), pin, antwort));
			System.out.println("Freigabe des Handles: " + adapter.freeTokenResources(handle.getHandleToToken()));
		} catch (EricException e) {
			System.out.println(e.toString());
			System.exit(1);
		}
	}
}
