/*
 * Deletes from local storage the files that the incoming task context lists, then returns a new
 * context that marks the step successful and holds nothing for later tasks. The deletions run
 * before the replacement context is built.
 */
package com.ixvoza.bda.datasourcing.ingestion.task.impl

import com.ixvoza.bda.datasourcing.file.IngestionFile
import com.ixvoza.bda.datasourcing.file.validator.IntegrityChecker
import com.ixvoza.bda.datasourcing.ingestion.configuration.{ConfigurationDataFlow, ConfigurationIngestionTask}
import com.ixvoza.bda.datasourcing.ingestion.task.{IngestionTask, IngestionTaskContext}
import scaldi.Injector
import org.slf4j.LoggerFactory

class DeleteFilesTask(ingestionTaskConfiguration: ConfigurationIngestionTask)(implicit inj: Injector)
  extends IngestionTask(ingestionTaskConfiguration) {
  private val logger = LoggerFactory.getLogger(this.getClass)

  override def execute(context: Option[IngestionTaskContext], integrityChecker: IntegrityChecker): Option[IngestionTaskContext] = {
    logger.info(s"Executing [${ingestionTaskConfiguration.getTaskName}] ingestion task with " +
      s"configuration [${ingestionTaskConfiguration.toString}]")

    // The data flow is read first because the file extraction on the next line needs it alongside
    // the context.
    val dataFlow = extractDataFlowFromContext(context)
    // Each file is deleted by its full path through localFileManager, one at a time in list order.
    extractIngestionFilesFromContext(context, dataFlow).foreach(file => localFileManager.deleteFile(file.fileFullPath))
    // The files are gone, so the result carries no data flow and no files for tasks after this one.
    Some {
      new IngestionTaskContext {
        override def getConfigurationDataFlow(): Option[ConfigurationDataFlow] =
          None

        override def getIngestionFiles(): Option[List[IngestionFile]] = None

        // This returns true whatever the deletion calls did, since no result from them is checked.
        override def isSuccess(): Boolean = true
      }
    }
  }
}
