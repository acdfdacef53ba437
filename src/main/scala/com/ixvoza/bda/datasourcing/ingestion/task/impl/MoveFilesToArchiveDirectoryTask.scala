/*
 * Sorts the context's files by the comma-separated "fileTypes" suffixes. Files ending with none of
 * the suffixes pass through unchanged. Matching files are flagged for HDFS archiving when the data
 * flow has an HDFS archive path; otherwise they are moved to the "processDir" directory and
 * dropped from the list. The outgoing context keeps the same data flow and reports success.
 */
package com.ixvoza.bda.datasourcing.ingestion.task.impl

import com.ixvoza.bda.datasourcing.file.IngestionFile
import com.ixvoza.bda.datasourcing.file.validator.IntegrityChecker
import com.ixvoza.bda.datasourcing.ingestion.configuration.{ConfigurationDataFlow, ConfigurationIngestionTask}
import com.ixvoza.bda.datasourcing.ingestion.task.{IngestionTask, IngestionTaskContext}
import com.ixvoza.bda.datasourcing.utils.Constants.DataIngestionProperties.HdfsArchiveDestinationPath
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}

class MoveFilesToArchiveDirectoryTask(ingestionTaskConfiguration: ConfigurationIngestionTask)(implicit inj: Injector) extends IngestionTask(ingestionTaskConfiguration) with Injectable {

  private val logger = LoggerFactory.getLogger(this.getClass)
  /**
   * Read once, when the task is built.
   */
  private val archivePath = getParameterOrDefault("processDir")

  override def execute(context: Option[IngestionTaskContext], integrityChecker: IntegrityChecker): Option[IngestionTaskContext] = {

    logger.info(s"Executing [${ingestionTaskConfiguration.getTaskName}] ingestion task with configuration [${ingestionTaskConfiguration}]")

    val dataFlow = extractDataFlowFromContext(context)
    val hdfsPath = dataFlow.getProperty(HdfsArchiveDestinationPath)
    val ingestionFiles = extractIngestionFilesFromContext(context, dataFlow)

    val files = processFiles(ingestionFiles, hdfsPath)
    Some(new IngestionTaskContext {
      override def getConfigurationDataFlow(): Option[ConfigurationDataFlow] = Some(dataFlow)

      override def getIngestionFiles(): Option[List[IngestionFile]] = Some(files)

      override def isSuccess(): Boolean = true
    })
  }

  private def processFiles(ingestionFiles: List[IngestionFile], hdfsPath: Option[String]) = {
    // With fileTypes "csv,txt", "a.csv" goes to filteredIngestion and "a.json" to
    // newIngestionFiles.
    val (newIngestionFiles, filteredIngestion) = ingestionFiles.partition(file => splitFileTypes.forall(!file.filename.endsWith(_)))
    newIngestionFiles:::archiveFilesOrMarkForArchive(filteredIngestion, hdfsPath)
  }

  private def archiveFilesOrMarkForArchive(fileItemList: List[IngestionFile], hdfsPath: Option[String]): List[IngestionFile] = {
    // Both checks hold only for Some, so any Some path, even an empty string, flags the files;
    // None moves them.
    if(hdfsPath.isDefined && !hdfsPath.isEmpty){
      fileItemList.map(fileItem => fileItem.copy(isArchiveToHDFS = true))
    } else{
      moveFilesToArchiveDirectory(archivePath, fileItemList)
      Nil
    }
  }

  /**
   * The parameter is read again on each call, and the split pieces are used as suffixes exactly as
   * written.
   */
  def splitFileTypes = getParameterOrDefault("fileTypes").split(",")
}
