/*
 * Exception that carries an integer error code next to its message: 0 for the no-argument
 * constructor and JNI_ERROR when it is built from a message and a cause. toString appends the code
 * with a label that distinguishes adapter-defined codes from ERiC codes, and getException renders
 * any exception's stack trace as a string.
 */
package de.norrivia.client;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Einfache Exceptionklasse fuer den ERiC-Client
 *
 */
public class EricException extends Exception {
    private static final long serialVersionUID = 2L;
    /**
     * The default 0 equals ERIC_OK, so toString adds no code when this is left unset.
     */
    private int errorCode = 0;
    /**
     * Kept apart from Throwable's message so that getInfo can return it; it stays null for the
     * no-argument constructor.
     */
    private String message = null;
    
    /**
     * default konstruktor
     */
    public EricException() {
        super();
    }
    
    /**
     * erzeugt eine exception mit einem fehlercode
     * @param errorCode
     * @param message
     */
    public EricException(int errorCode, String message) {
        super(message);
        this.message = message;
        this.errorCode = errorCode;
    }
    
    public EricException(String message, Throwable th) {
        super(message, th);
        this.message = message;
        errorCode = ERiCJNIAdapter.JNI_ERROR;
    }
    
    /**
     * liefert den zurückgegebenen Eric-Fehlercode
     * 
     * @return
     */
    public int getFehlerNr() {
        return this.errorCode;
    }
    
    /**
     * liefert die info für die exception
     * 
     * @return
     */
    public String getInfo() {
        return this.message;
    }
    
    /**
     * liefert den string für die exception
     * 
     * @return
     */
    public String toString() {
    	String result;
    	// Codes 0 give the plain Throwable text. JNI_ERROR and -102 get "Fehlercode", and any
    	// other code gets "ERIC-Fehlercode", e.g. "… (ERIC-Fehlercode: 610001222)".
    	if (errorCode != ERiCJNIAdapter.ERIC_OK ) {
        	if (errorCode == ERiCJNIAdapter.JNI_ERROR ||
        			errorCode ==  ERiCJNIAdapter.ERIC_JNI_ADAPTER_UNGUELTIGES_XML) {
            	result = new StringBuffer().append(super.toString()).append(" (Fehlercode: ").append(this.getFehlerNr()).append(")").toString();
        	}
        	else {
        		result = new StringBuffer().append(super.toString()).append(" (ERIC-Fehlercode: ").append(this.getFehlerNr()).append(")").toString();
        	}
    	}
    	else {
    		
            result = super.toString();
    	}
    	return result;
    }
    
    /**
     * printStackTrace writes into the StringWriter, so the returned text includes causes just as
     * console output would.
     */
    public static String getException(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
}
