/*
 * Contract for uploading a data flow's files, reporting success as a Boolean.
 */
package com.ixvoza.bda.datasourcing.ingestion.file

import com.ixvoza.bda.datasourcing.file.IngestionFile
import com.ixvoza.bda.datasourcing.ingestion.configuration.ConfigurationDataFlow

trait FileUploader {
  def uploadFiles(dataFlow: ConfigurationDataFlow, filesToIngest: List[IngestionFile]): Boolean
}
