/*
 * Result a task hands on: the optional data flow and files it used, and whether it succeeded.
 */
package com.ixvoza.bda.datasourcing.ingestion.task

import com.ixvoza.bda.datasourcing.file.IngestionFile
import com.ixvoza.bda.datasourcing.ingestion.configuration.ConfigurationDataFlow

trait IngestionTaskContext {
  def getConfigurationDataFlow(): Option[ConfigurationDataFlow]
  def getIngestionFiles(): Option[List[IngestionFile]]
  def isSuccess(): Boolean
}
