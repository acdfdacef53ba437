/*
 * Records a failed operation as an operation event, with path, configuration id and spark id all
 * supplied by the caller.
 */
package com.ixvoza.bda.datasourcing.event.types

import java.util.UUID

case class ErrorOperation(errorMessage: String,
                          override val filePath: String,
                          operation: String,
                          override val configurationId: UUID,
                          override val sparkId: String) extends OperationEventType {
  /**
   * The JSON holds only the operation name and error message, because path and ids travel in their
   * own fields.
   */
  override protected val configurationValue = scala.util.parsing.json.JSONObject(Map("operation" -> operation,
                                                                                     "errorMessage" -> errorMessage)).toString()
}
