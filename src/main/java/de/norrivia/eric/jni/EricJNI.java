/*
 * Loads the native library "ericapi" once per JVM and exposes its functions as native methods. The
 * constructor does the loading, so an instance must be created before any native call. Every
 * native method returns an int status code; text results are written into caller-supplied
 * StringBuffers, and the certificate token into LongHolder and IntHolder objects. A token from
 * EricGetHandleToCertificate is passed as a long to the signing, public-key and decoding calls and
 * released with EricCloseHandleToCertificate.
 */
package de.norrivia.eric.jni;

import de.norrivia.client.EricException;

public class EricJNI {

	/**
	 * System.loadLibrary maps this base name to the platform file name, for example libericapi.so
	 * on Unix.
	 */
	private static final String ERIC_API_LIBRARY = "ericapi";
	
    private static final String MSG_ERROR_LOAD_LIBRARY =     
    	"Fehler beim Laden der 'ericapi' Library (Windows: ericapi.dll; Unix: libericapi.so; MacOS: libericapi.dylib).\n" +
    	"Eine Suche der 'ericapi' Library und weiterer Libraries, die nachgeladen werden, erfolgt über den Systemsuchpfad " +
    	"für dynamische Bibliotheken: Windows: PATH; Unix: LD_LIBRARY_PATH; MacOS: DYLD_LIBRARY_PATH.\n" +
    	"Evtl. konnte eine Library, die nachgeladen wird, nicht gefunden werden. Bitte prüfen Sie, ob die weiteren " +
    	"ERiC-Librarys über den Systemsuchpfad gefunden werden können.";

    private static final String MSG_SUCH_PFAD = "Verwendeter Suchpfad für ericapi Library: ";
	
	/**
	 * Static, so one successful load serves all instances; it is set only after loadLibrary
	 * returns, so a failed load is retried by the next constructor.
	 */
	private static boolean libraryIsLoaded = false;

    /**
     * Erstellt eine neue Instanz der EricJNI Klasse und lädt beim ersten Aufruf die ericapi Library.
     * @throws EricException wenn die ericapi Library nicht geladen werden kann
     */
    public EricJNI() throws EricException {
    	String errorMsg = "";
    	
		try {
			if (!libraryIsLoaded) {
	            System.loadLibrary(ERIC_API_LIBRARY);
	        	libraryIsLoaded = true;
			}
		} catch (Throwable e) {
			// Throwable is caught because loadLibrary reports a missing library or dependency with
			// UnsatisfiedLinkError, which is an Error and not an Exception.
			errorMsg += MSG_ERROR_LOAD_LIBRARY + "\n";
			// Appends the directories the JVM searched, so the message shows where the library was
			// expected.
			errorMsg += MSG_SUCH_PFAD + System.getProperty("java.library.path");
			// The original throwable is kept as the cause.
			throw new EricException(errorMsg, e);
		}
    }

    /**
     * Writes the text for errCode into buffer.
     */
    public native int EricErrorMessage(int errCode, StringBuffer buffer);
    public native int EricSend(String ProxyServer, String ProxyPort, String ProxyUser,
                               String ProxyPwd, String xmlSource, StringBuffer XMLfromServer);
    /**
     * Holders act as out-parameters, since Java passes primitives by value.
     */
    public native int EricGetHandleToCertificate(LongHolder hToken, IntHolder pinRequired, String path_to_keystore);
    public native int EricCloseHandleToCertificate(long hToken);
    public native int EricSignAndSend(String ProxyServer, String ProxyPort, String ProxyUser,
                                      String ProxyPwd, long hToken, String Pin4PSE, String XML2Sign, StringBuffer XMLfromServer);
    public native int EricCreateKey(String pin,
                                    String path,
                                    String name,
                                    String country,
                                    String zipCity,
                                    String streetNo,
                                    String email,
                                    String producerId,
                                    String producerVersion,
                                    String description);
    public native int EricGetPublicKey (long hToken, String keyPin, StringBuffer pubKey);
    public native int EricDekodiere (long hToken, String keyPin, String nutzdatenBlock, String verfahren, StringBuffer output);
    public native int EricCreateTH2 (String nutzdatenblockTags, String datenartVersion, StringBuffer fehlertext, StringBuffer theaderOut);
    public native int EricCreateTH1 (String xml,
                                     String version,
                                     String verfahren,
                                     String datenart,
                                     String vorgang,
                                     String testmerker,
                                     String herstellerId,
                                     String datenLieferant,
                                     String versionClient,
                                     String publicKey,
                                     StringBuffer fehlertext,
                                     StringBuffer theaderOut);
    public native int EricCheckXml (int xmlType, String pathToXmlFile, String pathToXsdFile, StringBuffer errorMsg);

    /**
     * These calls read, set and reset settings of the native library by name.
     */
    public native int EricEinstellungAlleZuruecksetzen();
    public native int EricEinstellungLesen(String einstellung, StringBuffer wert);
    public native int EricEinstellungSetzen(String einstellung, String wert);
    public native int EricEinstellungZuruecksetzen(String einstellung);
    public native int EricInitialisiereEinstellungen();
}
