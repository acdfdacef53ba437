/*
 * A conversion-service exception that wraps its cause and sets a fixed help line saying the file's
 * conversion errors went over the configured percentage.
 */
package com.ixvoza.bda.datasourcing.exception

class ConversionErrorPercentageException(message: String, throwable: Throwable) extends ConversionServiceException(message, throwable) {
  override val helpMessage: String = "  * Percentage of errors converting the file exceeded the configured one."
}
