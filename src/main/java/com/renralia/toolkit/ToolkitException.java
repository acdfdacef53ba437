package com.renralia.toolkit;

/**
 * Thrown by the native toolkit when a call fails: the message and the toolkit's error code.
 */
public class ToolkitException extends Exception {
  private final int errorCode;

  public ToolkitException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
