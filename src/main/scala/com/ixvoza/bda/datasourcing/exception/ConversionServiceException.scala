package com.ixvoza.bda.datasourcing.exception

/**
  * This will wrap all type of inner exceptions.
  * @param message: String containing the message
  * @param throwable: Throwable the inner exception
  */

abstract class ConversionServiceException(message: String, throwable: Throwable) extends Exception(message, throwable) {
  /**
   * Abstract val set by each subclass; it is still null while this constructor runs.
   */
  val helpMessage: String
}
