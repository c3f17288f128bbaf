/*
 * Wraps one EricJNI instance so that callers can send or sign-and-send XML, open and close
 * certificate handles, create and read keys, decrypt a Nutzdatenblock, build transfer headers,
 * validate XML and manage settings. Each public operation makes one native call, stores its status
 * in the shared returnCode field and turns a failing status into an EricException. The message
 * text for that exception comes either from an output buffer that the native call filled or from
 * EricErrorMessage. Results come back through StringBuffer or holder arguments that the native
 * side fills. initToken wraps a handle from EricGetHandleToCertificate, and transferXml,
 * getTransportKey, decodeXML and freeTokenResources each take such a long handle.
 */
package de.norrivia.client;

import de.norrivia.eric.jni.EricJNI;
import de.norrivia.eric.jni.IntHolder;
import de.norrivia.eric.jni.LongHolder;

/**
 * Uebernimmt die Verwaltung von ERiC und bietet Funktionen
 * zur Datenuebertragung an.
 */
public class ERiCJNIAdapter {

    private final int ERIC_GLOBAL_UNKNOWN = 610001001;
    /**
     * ERiC liefert ERIC_BUFFER_OVERFLOW,
     * wenn der übergebene String nicht ausreicht
     */
    private final int ERIC_BUFFER_OVERFLOW = 610001221;
    /**
     * Fehlercode, wenn ein übergebener Parameter ungültig ist
     */
    private final int ERIC_UNGUELTIGER_PARAMETER = 610001222;

    /**
     * getVersion returns this string unchanged; it is never passed to the native side.
     */
    private final String ERiCJNIAdapter_VERSION = "4.1.6.65848";
    
    /**
     * letzter Fehlercode von ERiC
     * wird von den einzelnen Methoden gesetzt
     */
    private int returnCode;
    
    /**
     * Tag für ein Verfahren in einem XML
     * Konstante, da die Funktion, die XML-Entschlüsselung unterstützt
     * auf einen bestimmten Aufbau angewiesen ist
     * (Nutzdatenheader, ... , DEN Tag für ein Verfahren)
     */
    private final String VERFAHREN_TAG = "Verfahren";
    
    /**
     * Tag für den Nutzdatenblock in einem XML
     * Konstante, da die Funktion, die XML-Entschlüsselung unterstützt
     * auf einen bestimmten Aufbau angewiesen ist
     * (Nutzdatenheader, ... , DEN Tag für den Nutzdatenblock)
     */
    private final String NUTZDATENBLOCK_TAG = "Nutzdatenblock";
    
	/**
	 * EricException(String, Throwable) sets this code, and EricException.toString labels it
	 * "Fehlercode" rather than "ERIC-Fehlercode".
	 */
	public static final int JNI_ERROR = -100; 
    /**
     * decodeXML raises this code when xml is null or has no Verfahren element;
     * EricException.toString gives it the same label as JNI_ERROR.
     */
    public static final int ERIC_JNI_ADAPTER_UNGUELTIGES_XML = -102;
    private final String ERIC_JNI_ADAPTER_UNGUELTIGES_XML_TEXT = "Das übergebene XML ist ungültig!\n";
	public static final int ERIC_OK = 0;
	/**
	 * This is an alias of ERIC_OK, so comparing a status against either constant gives the same
	 * result.
	 */
	public static final int NORRIVIA_OK = ERIC_OK;
	/**
	 * isClientError excludes this code and the next one, so methods that check with it return the
	 * server XML instead of throwing.
	 */
	public static final int ERIC_TRANSFER_ERR_XML_THEADER = 610101210;
	public static final int ERIC_TRANSFER_ERR_XML_NHEADER = 610101292;
	
	
    /**
     * Created once in the constructor; every native call in this class goes through this single
     * instance.
     */
    protected EricJNI ericJNI;
    
    /**
     * Konstruktor für die ERiC JNI-Schnittstelle
     * Erzeugt die JNI-Anbindung
     * 
     * @throws EricException
     */
    public ERiCJNIAdapter() throws EricException {
        super();
        ericJNI = new EricJNI();
    }
    
	public String getVersion() {
		return ERiCJNIAdapter_VERSION;
	}
	
	/**
	 * Returns true for every nonzero code except the two transfer-header codes: 0 gives false,
	 * 610101210 gives false, and 610001222 gives true. Only the send, token, key and decode
	 * methods use this check; the others compare against ERIC_OK directly.
	 */
	boolean isClientError(int retCode) {
		boolean b = false;
		if(retCode != ERIC_OK && retCode != ERIC_TRANSFER_ERR_XML_THEADER && retCode != ERIC_TRANSFER_ERR_XML_NHEADER) {
			b = true;
		}
		return b;
	}
	
	/**
	 * A non-null info is used verbatim. With null info, the native message for retCode is looked
	 * up instead. If that lookup itself fails, the exception carries the lookup's code and a fixed
	 * German text, not retCode.
	 */
	EricException createEricException(int retCode, String info) {
		EricException exception = null;
		if(info == null) {
			StringBuffer errorInfo = new StringBuffer();
			int alternativeError = ericJNI.EricErrorMessage(retCode, errorInfo);
			if(alternativeError != ERIC_OK) {
				String altInfo = "Bei der Abfrage der Fehlermeldung ist ein Fehler aufgetreten!";
				exception = new EricException(alternativeError, altInfo);
			}
			else {
				exception = new EricException(retCode, errorInfo.toString());
			}
		}
		else {
			exception = new EricException(retCode, info);
		}
		
		return exception;
	}
	
	/**
	 * Searches for the first exact "<tag>" and the first "</tag>", so tags that carry attributes
	 * are not matched. Everything from the opening tag through the closing tag is replaced by
	 * nutzdatenBlock, and null is returned if either tag is absent.
	 */
	private String replaceTag(String allXML, String nutzdatenBlock, String tag) {
	    String result = null;
	    String beginnTag = new StringBuffer().append("<").append(tag).append(">").toString();
	    String endeTag = new StringBuffer().append("</").append(tag).append(">").toString();

	    int beginnIndex = allXML.indexOf(beginnTag);
	    int endeIndex = allXML.indexOf(endeTag);

	    if (beginnIndex >= 0 && endeIndex > 0) {
	        // For allXML "<x><N>a</N></x>" with tag N and nutzdatenBlock "<N>b</N>", this yields
	        // "<x>" + "<N>b</N>" + "</x>".
	        result = new StringBuffer().append(allXML.substring(0, beginnIndex)).append(nutzdatenBlock).append(allXML.substring(endeIndex + endeTag.length())).toString();
	    }
	    return result;
	}

	/**
	 * holt den tag aus dem xml und gibt auch den tag zurück.
	 * @param xml
	 * @param tag
	 * @return
	 */
    private final String extractTag(String xml, String tag) {
        String beginnTag = new StringBuffer().append("<").append(tag).append(">").toString();
        String endeTag = new StringBuffer().append("</").append(tag).append(">").toString();

        // The content has already been trimmed, so "<a> b </a>" comes back as "<a>b</a>".
        String tagData = extractTagContent(xml, tag);
        if (tagData != null) {
        	return new StringBuffer().append(beginnTag).append(tagData).append(endeTag).toString();
        }

        return null;
    }
    
	/**
	 * holt das xml vom tag.
	 * folgendes xml:
	 * &lt;a&gt;b&lt;/a&gt;
	 * liefert bei befehl:
	 * extractTagContent(xml, "a")
	 * die ausgabe b
	 * 
	 * wird der tag im quell-xml nicht gefunden, dann wird null geliefert
	 * @param xml quellxml
	 * @param tag zu suchender tag
	 * @return
	 */
	String extractTagContent(String xml, String tag) {
		String result = null;
	    String beginnTag = new StringBuffer().append("<").append(tag).append(">").toString();
	    String endeTag = new StringBuffer().append("</").append(tag).append(">").toString();

	    int beginnIndex = xml.indexOf(beginnTag);
	    int endeIndex = xml.indexOf(endeTag);

	    // Both tags must be present. If the first closing tag comes before the first opening tag,
	    // substring throws StringIndexOutOfBoundsException.
	    if (beginnIndex >= 0 && endeIndex > 0) {
            result = xml.substring(beginnIndex + beginnTag.length(), endeIndex);
            // Trimming removes whitespace and line breaks that sit directly inside the tags.
            result = result.trim();
	    }
	    return result;
	}
	
    /**
     * Holds the status of the last native call on this instance, including calls that then threw.
     * It is 0 before any call, and it is not updated by parameter checks that fail before a native
     * call.
     */
    public int getReturnCode() {
    	return returnCode;
    }

    public String transferSendXml(String xmlSource,
    								String ProxyServer, 
    			   					String ProxyPort, 
    			   					String ProxyUser, 
    			   					String ProxyPwd)
    	throws EricException {
    	
    	// A null proxy setting becomes an empty string before it reaches the native call.
    	String ProxyServer_ = (ProxyServer == null) ? "" : ProxyServer;
    	String ProxyPort_ = (ProxyPort == null) ? "" : ProxyPort;
    	String ProxyUser_ = (ProxyUser == null) ? "" : ProxyUser;
    	String ProxyPwd_ = (ProxyPwd == null) ? "" : ProxyPwd;
    	
    	StringBuffer XMLfromServer = new StringBuffer();
    	returnCode = ericJNI.EricSend(ProxyServer_, ProxyPort_, ProxyUser_, ProxyPwd_, xmlSource, XMLfromServer);
    	
    	// For the two transfer-header codes the server answer is still returned, so only
    	// getReturnCode tells those cases apart from success.
    	if(isClientError(returnCode)) {
    		throw createEricException(returnCode, null);
    	}
		return XMLfromServer.toString();
    }

    public HandleInfo initToken(String path_to_keystore)
    		throws EricException {
    	
    	// Both holders start at 0 and are overwritten by the native call.
    	LongHolder hToken = new LongHolder(0L);
    	IntHolder iInfo_Pin_Required = new IntHolder(0);
        
    	returnCode = ericJNI.EricGetHandleToCertificate(hToken, iInfo_Pin_Required, path_to_keystore);
    	if(isClientError(returnCode)	) {
    		throw createEricException(returnCode, null);
    	}
    	
    	return new HandleInfo(hToken.getValue(), iInfo_Pin_Required.getValue());
    }
    
    public int freeTokenResources(long hToken) throws EricException
    {
    	returnCode = ericJNI.EricCloseHandleToCertificate(hToken);
    	// This strict ERIC_OK check, unlike isClientError, also throws for the two transfer-header
    	// codes; a normal return therefore always yields 0.
    	if (returnCode != ERIC_OK) {
    		throw createEricException(returnCode, null);
    	}
        return returnCode;
    }                                        
   
    public String transferXml(String ProxyServer, 
    						  String ProxyPort, 
    						  String ProxyUser, 
    						  String ProxyPwd,
    						  long hToken,
    						  String Pin4PSE,
    						  String XML2Sign)
    throws EricException {
    	
    	String ProxyServer_ = (ProxyServer == null) ? "" : ProxyServer;
    	String ProxyPort_ = (ProxyPort == null) ? "" : ProxyPort;
    	String ProxyUser_ = (ProxyUser == null) ? "" : ProxyUser;
    	String ProxyPwd_ = (ProxyPwd == null) ? "" : ProxyPwd;
    	
    	StringBuffer XMLfromServer = new StringBuffer();
    	// Only the proxy settings are defaulted; hToken, Pin4PSE and XML2Sign reach the native
    	// call exactly as given.
    	returnCode = ericJNI.EricSignAndSend(ProxyServer_, ProxyPort_, ProxyUser_, ProxyPwd_, hToken,Pin4PSE, XML2Sign, XMLfromServer);
    	
    	if(isClientError(returnCode)) {
    		throw createEricException(returnCode, null);
    	}
		return XMLfromServer.toString();
    }

    public void makeTransportKey(String pin,
    							 String path, 
    						  	 String name,
    						  	 String email,
    						  	 String producerId,
    						  	 String producerVersion, 
    						  	 String zipCity, 
    						  	 String country, 
    						  	 String streetNo,
    						  	 String description)
    throws EricException
    {
        // EricCreateKey receives name, country, zipCity and streetNo before email, producerId and
        // producerVersion, an order unlike this method's parameter list. Reordering either side
        // changes which value reaches which native parameter.
        returnCode = ericJNI.EricCreateKey(pin,
		  	 							   path, 
				 							   name,
				 							   country,
				 							   zipCity,
				 							   streetNo, 
				 							   email, 
				 							   producerId, 
				 							   producerVersion,
				 							   description);
        
        if(isClientError(returnCode)) {
    		throw createEricException(returnCode, null);
    	}
 
    }
    
    public String getTransportKey(long hToken, String keyPin)
        		throws EricException {

    	StringBuffer pubKey = new StringBuffer();
    	// The public key text is read from pubKey only after the status check passes.
    	returnCode = ericJNI.EricGetPublicKey(hToken, keyPin, pubKey);
    	if(isClientError(returnCode)) {
    		throw createEricException(returnCode, null);
    	}
    	
    	return pubKey.toString();
    }
    
    /**
     * Reads Verfahren as trimmed text and Nutzdatenblock as a whole element with its tags. It
     * passes both to EricDekodiere and splices the decoded output back in place of the original
     * block.
     */
    public String decodeXML(long hToken, String keyPin, String xml) throws EricException {
    	StringBuffer output = new StringBuffer();	
    	
    	if (xml == null) {
    		throw new EricException(ERIC_JNI_ADAPTER_UNGUELTIGES_XML, ERIC_JNI_ADAPTER_UNGUELTIGES_XML_TEXT);
    	}
    	
    	//hole den verfahrensnamen und einen nutzdatenblock mit nutzdaten
    	String verfahren = extractTagContent(xml, VERFAHREN_TAG);
		// extractTag keeps the surrounding Nutzdatenblock tags, so the native call gets the
		// complete element; the value is null when the element is missing.
		String nutzdatenBlock = extractTag(xml, NUTZDATENBLOCK_TAG);
    	
		// Only a missing Verfahren element is rejected before the native call.
		if (verfahren == null) {
    		throw new EricException(ERIC_JNI_ADAPTER_UNGUELTIGES_XML, ERIC_JNI_ADAPTER_UNGUELTIGES_XML_TEXT);
    	}
    	
    	//dekodiere den nutzdatenblock, diesen mit dem verfahren
		//entschluesseln und das entschluesselte in den nutzdatenblock zurueckschreiben
		returnCode = ericJNI.EricDekodiere(hToken, keyPin, nutzdatenBlock, verfahren, output);
    	if(isClientError(returnCode)) {
    		throw createEricException(returnCode, null);
    	}
    	
    	// replaceTag drops the original opening and closing Nutzdatenblock tags, so the result
    	// carries only the tags contained in output. The result is null when xml lacks either tag.
    	return replaceTag(xml, output.toString(), NUTZDATENBLOCK_TAG);
    }

    /**
     * erzeugt ein komplettes xml, in das der übergebene datenteil
     * mit seinem inhalt eingebaut wird. zusätzlich wird der
     * übergebene transferheader eingebaut
     * 
     * @param nutzdatenblockTags
     * @param datenartVersion
     * @return
     * @throws EricException
     */
    public String makeNorriviaXML(String nutzdatenblockTags, String datenartVersion) throws EricException {
    	// Both arguments must be non-null. Otherwise ERIC_UNGUELTIGER_PARAMETER is thrown with its
    	// native message, and returnCode keeps its previous value.
    	String ergebnisXml = null;
    	if (nutzdatenblockTags != null &&
    			datenartVersion != null) {
    		
    		StringBuffer theaderOut = new StringBuffer();
    		StringBuffer fehlertext = new StringBuffer();
    		
    		returnCode =  ericJNI.EricCreateTH2(nutzdatenblockTags,
											   datenartVersion,
											   fehlertext,		
											   theaderOut);
    		if (returnCode != ERIC_OK) {
    			// fehlertext.toString() is never null, so the exception carries the native error
    			// text directly and EricErrorMessage is not consulted.
    			throw createEricException(returnCode, fehlertext.toString());
    		}
    		
    		ergebnisXml = theaderOut.toString();
    	}
    	else {
    		throw createEricException(ERIC_UNGUELTIGER_PARAMETER, null);    		
    	}
		return ergebnisXml;
    }

    /**
     * erzeugt ein komplettes xml, in das der übergebene nutzdatenblock
     * mit seinem inhalt eingebaut wird. zusätzlich werden noch hilfsdaten
     * eingebaut, damit man das ergebnis an den server senden kann
     * 
     * @param xml
     * @param version
     * @param verfahren
     * @param datenart
     * @param vorgang
     * @param testmerker
     * @param herstellerId
     * @param datenLieferant
     * @param versionClient
     * @param publicKey
     * @return
     * @throws EricException
     */
    public String makeNorriviaXML(String xml, String version,
							      String verfahren, String datenart,
							      String vorgang,
							      String testmerker,
							      String herstellerId,
							      String datenLieferant,
							      String versionClient,
							      String publicKey) throws EricException {
    	
    	
    	// Only testmerker is checked here; every other argument, including null, is passed to
    	// EricCreateTH1 as given.
    	if (testmerker == null) {
    		throw createEricException(ERIC_UNGUELTIGER_PARAMETER, null);
    	}
    	StringBuffer theaderOut = new StringBuffer();
    	StringBuffer fehlertext = new StringBuffer();
    	
    	returnCode = ericJNI.EricCreateTH1(xml, 
								    		version,
								    		verfahren,
								    		datenart,
								    		vorgang,
								    		testmerker,
								    		herstellerId,
								    		datenLieferant,
								    		versionClient,
								    		publicKey,
								    		fehlertext,
								    		theaderOut);
		if (returnCode != ERIC_OK) {
			// As with EricCreateTH2, the native error text from fehlertext becomes the exception
			// message.
			throw createEricException(returnCode, fehlertext.toString());
		}
		
		return theaderOut.toString();
    }
    
    public int validateNorriviaXML(int xmlType, 
    						 	 String pathToXmlFile, 
    						 	 String pathToXsdFile)
    throws EricException {
    	
    	StringBuffer errorMsg = new StringBuffer();
    	// xmlType and both paths are passed through unchecked; errorMsg collects the native
    	// validation message used for the exception.
    	returnCode = ericJNI.EricCheckXml(xmlType,
    					  pathToXmlFile,
    					  pathToXsdFile,
    					  errorMsg);
    	
    	if (returnCode != ERIC_OK) {
    		throw createEricException(returnCode, errorMsg.toString());
    	}
    	
        return returnCode;
    }    

    
    //Funktionen für Einstellungen 
    public int propertyResetAll( ) throws EricException
    { 
    	// Resets all settings in one native call and returns 0 when it does not throw.
    	returnCode = ericJNI.EricEinstellungAlleZuruecksetzen();
    	if (returnCode != ERIC_OK) {
    		throw createEricException(returnCode, null);
    	}
        return returnCode;
    }  	

    public int propertyRead(String propName, StringBuffer propertyValue) throws EricException
    {
    	if (propertyValue == null) {
    		throw createEricException(ERIC_UNGUELTIGER_PARAMETER, null);
    	}
    	
    	// Clearing the caller's buffer first keeps old content from mixing with the value the
    	// native side writes.
    	propertyValue.delete(0, propertyValue.length());
    	returnCode = ericJNI.EricEinstellungLesen(propName, propertyValue);

    	// Exactly one retry is made with the same buffer; a second overflow falls through to the
    	// exception below.
    	if (returnCode == ERIC_BUFFER_OVERFLOW) {
    		//bei pufferueberlauf Methode erneut aufrufen
    		returnCode = ericJNI.EricEinstellungLesen(propName, propertyValue);
    	}
    	
    	if (returnCode != ERIC_OK) {
    		throw createEricException(returnCode, null);
    	}
    	
        return returnCode;
    }

    public int propertyWrite(String propName, String propertyValue) throws EricException
    {
		// The name and value are passed unchecked, so a null is left to the native side.
		returnCode = ericJNI.EricEinstellungSetzen(propName, propertyValue);
		if (returnCode != ERIC_OK) {
			throw createEricException(returnCode, null);
		}
        return returnCode;
    }
    
    public int propertyReset(String propName) throws EricException
    {
		returnCode = ericJNI.EricEinstellungZuruecksetzen(propName);
		if (returnCode != ERIC_OK) {
			throw createEricException(returnCode, null);
		}
        return returnCode;
    }

    
    /**
     * Package-private; it initialises settings natively and, like the property methods, throws on
     * any nonzero status.
     */
    int EricInitialisiereEinstellungen() throws EricException
    {
    	returnCode = ericJNI.EricInitialisiereEinstellungen();
		if (returnCode != ERIC_OK) {
			throw createEricException(returnCode, null);
		}
		return returnCode;
    }

}
