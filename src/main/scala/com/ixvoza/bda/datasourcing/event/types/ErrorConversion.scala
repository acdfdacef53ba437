/*
 * Turns a failed conversion into a ConversionEventType, taking file id, path and configuration id
 * from the file metadata. The exception's message and class name are packed into a JSON string as
 * the configuration value.
 */
package com.ixvoza.bda.datasourcing.event.types

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.domain.FileMetadata
import scala.util.parsing.json.{JSONObject => JSON}

case class ErrorConversion(
                  exception: Throwable,
                  commandLineParams: Option[ConversionCommandLineParameters],
                  fileMetadata: FileMetadata,
                  override val sparkId: String) extends ConversionEventType  {
  override protected val fileId: UUID = fileMetadata.fileId
  override protected val filePath: String = fileMetadata.filePath
  override protected val configurationId: UUID = fileMetadata.configurationId
  override protected val configurationValue: String = JSON(Map(
    "errorMessage" -> Option(exception.getMessage).getOrElse(""),
    "errorType" -> exception.getClass.getName
  )).toString()
  /**
   * Without command-line parameters, node and user fall back to empty strings.
   */
  override protected val node: String = commandLineParams.map(_.getHost).getOrElse("")
  override protected val user: String = commandLineParams.map(_.getUser).getOrElse("")
}
