/*
 * Base for configured ingestion tasks, with a local FileManager and a SequentialEventPublisher
 * injected through scaldi. Subclasses read parameters from the task configuration and fetch files
 * from the context, or else list the data flow's source directory. They can also move files to an
 * archive directory or to per-file errors directories. Each errors move publishes an
 * ErrorIngestion event for that file. The context-based helpers call get on their options, so they
 * need Some context that holds a data flow.
 */
package com.ixvoza.bda.datasourcing.ingestion.task

import com.ixvoza.bda.datasourcing.event.SequentialEventPublisher
import com.ixvoza.bda.datasourcing.event.types.ErrorIngestion
import com.ixvoza.bda.datasourcing.file.{FileManager, IngestionFile}
import com.ixvoza.bda.datasourcing.ingestion.configuration.{ConfigurationDataFlow, ConfigurationIngestionTask}
import com.ixvoza.bda.datasourcing.utils.IngestionFileUtils._
import scaldi.{Injectable, Injector}

/**
  * Abstraction for all the ingestion tasks
  */
abstract class IngestionTask(ingestionTaskConfiguration: ConfigurationIngestionTask)(implicit inj: Injector)
  extends Task with Injectable {

  /**
   * Resolves the FileManager bound under the 'localFileManager identifier, not the default
   * binding.
   */
  val localFileManager = inject[FileManager](identified by 'localFileManager)
  val eventPublisher = inject[SequentialEventPublisher]

  def isEnabled(): Boolean = ingestionTaskConfiguration.enabled
  def stopOnFailure(): Boolean = ingestionTaskConfiguration.stopOnFailure
  def taskParameters(): List[String] = List()

  /**
   * A missing parameter yields the default, which is an empty string when none is passed.
   */
  def getParameterOrDefault(parameterName: String, parameterDefault : String = "") : String =
    ingestionTaskConfiguration.getParameter(parameterName).getOrElse(parameterDefault)

  /**
   * A None context moves nothing. Otherwise the archive directory is created before any file is
   * moved into it.
   */
  def moveFilesToArchiveDirectory(context : Option[IngestionTaskContext], fileToArchive : List[IngestionFile]): Unit = {

    if(context.isDefined){
      val archivePath = context.get.getConfigurationDataFlow.get.archive.getPath
      localFileManager.createDirectory(archivePath)
      fileToArchive.foreach(file => localFileManager.moveFile(file, archivePath))
    }
  }

  def moveFilesToArchiveDirectory(archivePath: String, fileToArchive : List[IngestionFile]): Unit = {
    localFileManager.createDirectory(archivePath)
    fileToArchive.foreach(file => localFileManager.moveFile(file, archivePath))
  }

  def moveFilesToErrorsDirectory(context : Option[IngestionTaskContext], fileToArchive : List[IngestionFile], errorMessage: String): Unit = {
    if(context.isDefined){
      fileToArchive.foreach(file => {
        // The errors directory is worked out per file, so files can end up in different
        // directories.
        val errorsDirectory = getErrorsPathFromContextAndFile(context.get.getConfigurationDataFlow.get, file)
        localFileManager.createDirectory(errorsDirectory)
        localFileManager.moveFile(file, errorsDirectory)

        val dataFlow = extractDataFlowFromContext(context)
        // The event is published only after that file's move.
        eventPublisher.triggerEvent(ErrorIngestion(file, dataFlow, errorMessage))
      })
    }
  }

  def extractIngestionFilesFromContext(context : Option[IngestionTaskContext], dataFlow: ConfigurationDataFlow): List[IngestionFile] = {
    // When the context holds no file list, the data flow's source directory is listed instead.
    if(context.get.getIngestionFiles.isEmpty)
      localFileManager.getDirectoryFiles(dataFlow.from.getPath)
    else
      context.get.getIngestionFiles.get
  }

  def extractDataFlowFromContext(context : Option[IngestionTaskContext]) : ConfigurationDataFlow = {
    context.get.getConfigurationDataFlow.get
  }

}
