package com.ixvoza.bda.datasourcing.exception

/**
  * This will extends the class of ConversionServiceException
  * @param message: String containing the message
  * @param throwable: Throwable the inner exception
  */
class ConversionWriteActionException(message: String, throwable: Throwable) extends ConversionServiceException(message, throwable) {
  /**
   * Single-line help text, unlike the read and operation ones, which list causes.
   */
  override val helpMessage: String = "  * Errors in Writing to parquet"
}
