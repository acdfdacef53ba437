/*
 * Filters a batch of incoming files against HDFS so that only files not yet ingested go on to the
 * next task. The files come from the previous task's context, or from a listing of the data flow's
 * source directory when that context carries none. Each file that passes the integrity check gets
 * its target HDFS path rebuilt from the destination path and partitions. Files already present
 * there are relocated under moveToDir, the rest are collected, and a new context holding that list
 * and the same data flow is returned.
 */
package com.ixvoza.bda.datasourcing.ingestion.task.impl

import java.nio.file.Paths

import com.ixvoza.bda.datasourcing.file.validator.IntegrityChecker
import com.ixvoza.bda.datasourcing.file.{HDFSFileManager, IngestionFile, LocalFileManager}
import com.ixvoza.bda.datasourcing.ingestion.configuration.{ConfigurationDataFlow, ConfigurationIngestionTask}
import com.ixvoza.bda.datasourcing.ingestion.task.{IngestionTask, IngestionTaskContext}
import com.ixvoza.bda.datasourcing.partition.PartitionBuilder
import com.ixvoza.bda.datasourcing.utils.PathUtils
import org.slf4j.LoggerFactory
import scaldi.Injector

class RemoveFilesAlreadyIngestedTask(ingestionTaskConfiguration: ConfigurationIngestionTask)(implicit inj: Injector) extends IngestionTask(ingestionTaskConfiguration) {
  private val logger = LoggerFactory.getLogger(this.getClass)

  /**
   * The context must be Some and must hold a data flow, because the .get calls throw
   * NoSuchElementException otherwise. Files rejected by the integrity checker are neither moved
   * nor passed on.
   */
  override def execute(context: Option[IngestionTaskContext], integrityChecker: IntegrityChecker): Option[IngestionTaskContext] = {
    logger.info(s"Executing [${ingestionTaskConfiguration.getTaskName}] ingestion task with configuration [$ingestionTaskConfiguration]")
    var ingestionFileList = List[IngestionFile]()
    val hdfsFileManager = new HDFSFileManager
    val localFileManager = new LocalFileManager
    val dataFlow = context.get.getConfigurationDataFlow.get
    val moveToDir = getParameterOrDefault("moveToDir", dataFlow.getDefaultDestinationFolder)

    val ingestionFiles = if (context.get.getIngestionFiles.isEmpty) localFileManager.getDirectoryFiles(dataFlow.from.getPath) else context.get.getIngestionFiles.get

    for (
      ingestFile <- ingestionFiles if integrityChecker.check(ingestFile)
    ) {
      val partitionBuilder = new PartitionBuilder(dataFlow.to.getPartitions, Some(ingestFile))
      val partitionPath = partitionBuilder.getPartitionPath(dataFlow.to.getPartitions)
      val hdfsPath = PathUtils.joinPaths(PathUtils.replaceIngestionFileProperty(dataFlow.to.getPath, ingestFile), partitionPath)
      // The target is the destination path with the file's properties filled in, then the
      // partition path, then the file name; for example /data/x, p=1 and a.csv give
      // /data/x/p=1/a.csv.
      val filePath = Paths.get(hdfsPath.get, ingestFile.filename).toString

      // Files already present in HDFS are moved aside through the task's own file manager
      if (hdfsFileManager.checkIfExists(filePath)) {
        this.localFileManager.createDirectory(s"$moveToDir/$filePath")
        this.localFileManager.moveFile(ingestFile, s"$moveToDir/$filePath")
      } else {
        // Appending keeps the input order in the returned list.
        ingestionFileList = ingestionFileList ::: List(ingestFile)
      }
    }

    Some(new IngestionTaskContext {
      def getConfigurationDataFlow: Option[ConfigurationDataFlow] = Some(dataFlow)

      def getIngestionFiles: Option[List[IngestionFile]] = Some(ingestionFileList)

      def isSuccess: Boolean = true
    })
  }
}
