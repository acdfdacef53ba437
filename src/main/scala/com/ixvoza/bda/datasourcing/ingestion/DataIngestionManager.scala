package com.ixvoza.bda.datasourcing.ingestion

import com.ixvoza.bda.datasourcing.event.SequentialEventPublisher
import com.ixvoza.bda.datasourcing.event.types._
import com.ixvoza.bda.datasourcing.ingestion.configuration.{Configuration, ConfigurationDataFlow, ConfigurationIngestionTask, IngestionServiceCommandLineParameters}
import com.ixvoza.bda.datasourcing.ingestion.file.FileUploader
import com.ixvoza.bda.datasourcing.ingestion.task.{IngestionTaskContext, IngestionTaskExecutor}
import com.ixvoza.bda.datasourcing.file.{FileManager, IngestionFile}
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}

/**
  * End to end processor class that manages all individual components in order for an ingestion process to complete for a given configuration.
  * It will process sequentially each data flow in the configuration, using the ingestion task executor (@IngestionTaskExecutor) to process pre and after-ingestions tasks
  * and uploading the files using the file uploader @FileUploader. It publishes application events using the @SequentialEventPublisher
  *
  * @param commandLineParameters Service's command line parameters
  * @param inj                   Scaldi's dependency injection helper object
  *
  */
class DataIngestionManager(commandLineParameters: IngestionServiceCommandLineParameters)(implicit inj: Injector) extends Injectable {

  private val logger = LoggerFactory.getLogger(this.getClass)
  private val eventPublisher = inject[SequentialEventPublisher]
  private val localFileManager = inject[FileManager]
  private val fileUploader = inject[FileUploader]
  private val ingestionTaskExecutor = new IngestionTaskExecutor

  /**
    * Run data ingestion for all the dataflows specified in the ingestion configuration
    * @param ingestionConfiguration Ingestion configuration. May contain one or more dataflows configuration
    * @return Success or failure
    */
  def runIngestionDataFlows(ingestionConfiguration: Configuration): Boolean = {
    eventPublisher triggerEvent OnStartIngestion(commandLineParameters)
    val result = processDataFlows(ingestionConfiguration)
    // The end event follows every processed data flow and is published for both success and
    // failure.
    eventPublisher triggerEvent OnEndIngestion()
    result
  }

  private def processDataFlows(ingestionConfiguration: Configuration): Boolean = {
    val commitSuccess = true
    val result = for {
      dataFlow <- ingestionConfiguration.dataFlows
      if dataFlow.enabled
    } yield {
      logger.debug(s"Processing data flow with configurationId={${dataFlow.configurationId}}")
      ingestDataFlow(dataFlow)
    }
    // The result is true only if every enabled data flow succeeded. An empty configuration, or one
    // where every flow is disabled, counts as success.
    result.forall(r => r == commitSuccess)
  }

  private def ingestDataFlow(dataFlow: ConfigurationDataFlow): Boolean = {
    eventPublisher triggerEvent StartOfDataFlow(dataFlow)
    eventPublisher triggerEvent StartOfPreIngestionTasks()
    var ingestionTaskContext: Option[IngestionTaskContext] = createIngestionTaskContext(dataFlow)
    if (dataFlow.preIngestionTasks.nonEmpty) {
      logger.debug(s"Processing pre-ingestion tasks for data flow with configurationId={${dataFlow.configurationId}}")
      // The context returned by the tasks replaces the seeded one, so later steps see only what
      // the tasks produced.
      ingestionTaskContext = executeTasks(ingestionTaskContext, dataFlow.preIngestionTasks)
    }
    eventPublisher triggerEvent EndOfPreIngestionTasks()
    // The initial context never carries files, so an explicit file list only reaches the uploader
    // when pre-ingestion tasks return a context that provides one. Otherwise, including when the
    // tasks return None, the source directory is listed.
    val result = if (ingestionTaskContext.nonEmpty) uploadFiles(dataFlow, ingestionTaskContext.get.getIngestionFiles) else uploadFiles(dataFlow, None)
    eventPublisher triggerEvent StartOfAfterIngestionTasks()
    logger.debug(s"Processing after-ingestion tasks for data flow with configurationId={${dataFlow.configurationId}}")
    // After-ingestion tasks run whatever the upload result was. They receive the context left by
    // the pre-ingestion step, and the context they return is discarded.
    executeTasks(ingestionTaskContext, dataFlow.afterIngestionTasks)
    eventPublisher triggerEvent EndOfAfterIngestionTasks()
    eventPublisher triggerEvent EndOfDataFlow(dataFlow)
    result
  }

  /**
   * Seeds each data flow with a context that reports success and no files. When there are no
   * pre-ingestion tasks, this makes the upload fall back to the directory listing.
   */
  private def createIngestionTaskContext(dataFlow: ConfigurationDataFlow) = Some(new IngestionTaskContext() {
    override def getConfigurationDataFlow(): Option[ConfigurationDataFlow] = Some(dataFlow)

    override def getIngestionFiles(): Option[List[IngestionFile]] = None

    override def isSuccess(): Boolean = true
  })

  private def executeTasks(ingestionTaskContext: Option[IngestionTaskContext], ingestionTasks: List[ConfigurationIngestionTask]) = {
    ingestionTaskExecutor.executeTasks(ingestionTasks, ingestionTaskContext)
  }

  private def uploadFiles(dataFlow: ConfigurationDataFlow, filesToIngest: Option[List[IngestionFile]]): Boolean = {
    // Without files from the task context, the data flow's source directory is scanned instead
    filesToIngest.isDefined match {
      case true => fileUploader.uploadFiles(dataFlow, filesToIngest.get)
      case false => fileUploader.uploadFiles(dataFlow, localFileManager.getDirectoryFiles(dataFlow.from.getPath, dataFlow.from.getFilePattern))
    }
  }
}
