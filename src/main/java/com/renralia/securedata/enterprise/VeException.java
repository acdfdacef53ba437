/*
 * Checked exception carrying a message, an integer error code that defaults to
 * ErrorCodes.ERROR_GENERAL, and optional error details. The toolkit-wrapping constructor copies
 * the cause's code and joins the messages, and getDetailedMessage appends the details when
 * present.
 */
package com.renralia.securedata.enterprise;

import com.renralia.toolkit.ToolkitException;

/**
 * Main exception for all the library functions
 */
public class VeException extends Exception implements VeErrorStrings {
    private int errorCode = ErrorCodes.ERROR_GENERAL;
    private String errorStack = null;

    VeException(String message) {
        super(message);
    }

    VeException(String message, Throwable cause) {
        super(message, cause);
    }

    VeException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    VeException(/*Nullable*/String message, /*NotNull*/ToolkitException cause, /*Nullable*/LibraryContext libraryContext) {
        // A prefix P and cause message M give "P: M"; a null prefix leaves just M.
        super(createWrappedMessage(message, cause));
        this.errorCode = cause.getErrorCode();
        if (libraryContext != null) {
            // Details are fetched at construction, so they reflect the context's state when the
            // failure was wrapped.
            this.errorStack = libraryContext.getErrorDetails();
        } else {
            this.errorStack = null;
        }
    }

    private static String createWrappedMessage(/*Nullable*/String newMessage, /*NotNull*/ToolkitException cause) {
        String wrappedMessage;
        if (newMessage != null) {
            wrappedMessage = newMessage + ": " + cause.getMessage();
        } else {
            wrappedMessage = cause.getMessage();
        }
        return wrappedMessage;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public String getDetailedMessage() {
        if (this.errorStack != null) {
            return getMessage() + "\nDetails: " + this.errorStack;
        } else {
            return getMessage();
        }
    }
}
