package com.ixvoza.bda.datasourcing.exception

/**
  * This will wrap all type of inner exceptions.
  * @param message: String containing the message
  * @param throwable: Throwable the inner exception
  */
class ConversionOperationActionException(message: String, throwable: Throwable) extends ConversionServiceException(message, throwable) {
  /**
   * Each cause after the heading is on its own line, indented four spaces, in the same bullet
   * style; the last cause has no trailing newline.
   */
  override val helpMessage: String = "  * Conversion Errors:\n    " +
    "* HDFS insufficient permissions\n    " +
    "* Mismatch in the number of columns defined in the configuration and the number of columns in the data source\n    " +
    "* Missing required values\n    " +
    "* HBase endpoint not reachable\n    " +
    "* Spark environment issue: Not defined properly, not available\n    " +
    "* Anonymization errors due to configuration\n    " +
    "* Anonymization errors due to remote API not available\n    " +
    "* Runtime errors"
}
