package com.ixvoza.bda.datasourcing.exception

/**
  * This will extends the class of ConversionServiceException
  * @param message: String containing the message
  * @param throwable: Throwable the inner exception
  */
class ConversionReadActionException(message: String, throwable: Throwable) extends ConversionServiceException(message, throwable) {
  /**
   * Same layout as the other help texts: a heading line, then four-space-indented bullets, with no
   * trailing newline.
   */
  override val helpMessage: String = "  * Errors in reading. The exception thrown is of type ConversionReadActionException:\n    " +
    "* Input File to read not found\n    " +
    "* Corrupted file"
}
