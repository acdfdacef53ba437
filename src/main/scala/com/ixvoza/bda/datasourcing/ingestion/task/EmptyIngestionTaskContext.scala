/*
 * Context with neither a data flow nor files that still reports success.
 */
package com.ixvoza.bda.datasourcing.ingestion.task

import com.ixvoza.bda.datasourcing.file.IngestionFile
import com.ixvoza.bda.datasourcing.ingestion.configuration.ConfigurationDataFlow

class EmptyIngestionTaskContext extends IngestionTaskContext {
  /**
   * IngestionTask helpers that call get on this value would throw on this context.
   */
  override def getConfigurationDataFlow(): Option[ConfigurationDataFlow] = None
  override def getIngestionFiles(): Option[List[IngestionFile]] = None
  override def isSuccess(): Boolean = true
}
