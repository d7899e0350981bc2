/*
 * Unchecked IllegalStateException subtype that carries a message and cause and adds no behaviour.
 */
package com.pelmemex.fieldops;

final class NativePersistenceException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    NativePersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
