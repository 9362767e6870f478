package com.android.setupwizard;

/**
 * Subclass of Exception that wraps all HTTP exceptions. 
 * These exceptions are thrown by {@link HttpHelper}.
 */
public class HttpHelperException extends Exception {
    /**
     * Fixed so serialized instances stay compatible across changes to the class.
     */
    private static final long serialVersionUID = 8753991112730781898L;

    /**
     * Constructs an <code>HttpHelperException</code>.
     */
    public HttpHelperException() {
      super();
    }

    /**
     * Constructs an <code>HttpHelperException</code> wrapping the given <code>Throwable</code>.
     */
    public HttpHelperException(Throwable cause) {
      // HttpHelper wraps UnknownHostException and ConnectException through this constructor.
      super(cause);
    }

    /**
     * Constructs an <code>HttpHelperException</code> with the given message.
     */
    public HttpHelperException(String message) {
      super(message);
    }
}
