/*
 * Splits the files in the incoming context using the integrity checker. The failing files go to
 * the error-directory move and only the passing files are passed on. The returned context keeps
 * the incoming data flow and always reports success, even when every file was rejected.
 */
package com.ixvoza.bda.datasourcing.ingestion.task.impl

import com.ixvoza.bda.datasourcing.file.IngestionFile
import com.ixvoza.bda.datasourcing.file.validator.IntegrityChecker
import com.ixvoza.bda.datasourcing.ingestion.configuration.{ConfigurationDataFlow, ConfigurationIngestionTask}
import com.ixvoza.bda.datasourcing.ingestion.task._
import scaldi.Injector
import org.slf4j.LoggerFactory

class CleanInvalidFilesTask(ingestionTaskConfiguration: ConfigurationIngestionTask, implicit val inj: Injector)
  extends IngestionTask(ingestionTaskConfiguration)(inj) {
  private val logger = LoggerFactory.getLogger(this.getClass)

  override def execute(context: Option[IngestionTaskContext], integrityChecker: IntegrityChecker): Option[IngestionTaskContext] = {
    logger.info(s"Executing [${ingestionTaskConfiguration.getTaskName}] ingestion task with " +
      s"configuration [${ingestionTaskConfiguration.toString}]")
    val dataFlow = extractDataFlowFromContext(context)
    val allIngestionFiles = extractIngestionFilesFromContext(context, dataFlow)
    // The task's integrity checker decides which files are valid.
    val (validFiles, invalidFiles) = allIngestionFiles.partition(integrityChecker.check(_))
    moveFilesToErrorsDirectory(context, invalidFiles, ingestionTaskConfiguration.taskName)
    resultIngestionTaskContextOpt(context, validFiles)
  }

  private def resultIngestionTaskContextOpt(context: Option[IngestionTaskContext], validFiles: List[IngestionFile]): Option[IngestionTaskContext] = {
    Some {
      new IngestionTaskContext {
        override def getConfigurationDataFlow(): Option[ConfigurationDataFlow] =
          // context.get is evaluated on each call rather than when the task runs, so a task
          // executed with no context throws NoSuchElementException only when a later step asks for
          // the data flow.
          context.get.getConfigurationDataFlow()

        override def getIngestionFiles(): Option[List[IngestionFile]] =
          Some(validFiles)

        override def isSuccess(): Boolean = true
      }
    }
  }
}
