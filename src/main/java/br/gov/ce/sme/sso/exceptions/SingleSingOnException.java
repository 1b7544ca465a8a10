/*
 * Unchecked exception for single sign-on failures, carrying a message and optionally its cause, so
 * callers need not declare it.
 */
package br.gov.ce.sme.sso.exceptions;

public class SingleSingOnException extends RuntimeException {

    private static final long serialVersionUID = -4570323261569410812L;

    public SingleSingOnException(String message) {
        super(message);    
    }

    public SingleSingOnException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
