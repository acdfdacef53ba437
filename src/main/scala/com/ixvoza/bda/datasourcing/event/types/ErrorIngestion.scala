/*
 * Builds an ingestion event for a file whose ingestion failed. The configuration id comes from the
 * data flow and the path from the ingested file, and the file name and error message are stored as
 * a JSON string.
 */
package com.ixvoza.bda.datasourcing.event.types

import com.ixvoza.bda.datasourcing.file.IngestionFile
import com.ixvoza.bda.datasourcing.ingestion.configuration.ConfigurationDataFlow

case class ErrorIngestion(ingestionFile: IngestionFile,
                          dataFlow: ConfigurationDataFlow,
                          errorMessage: String) extends IngestionEventType {
  override protected val sparkId: String = "NON-SPARK-JOB"
  override protected val configurationId = dataFlow.configurationId
  override protected val filePath = ingestionFile.fileFullPath
  /**
   * The full file path is recorded twice: once as filePath and once under the JSON key fileName.
   */
  override protected val configurationValue: String = scala.util.parsing.json.JSONObject(Map("fileName" -> ingestionFile.fileFullPath,
                                                                                             "errorMessage" -> errorMessage)).toString()
}
