/*
 * Unpacks each incoming archive into a processing directory and passes the unpacked files, not the
 * archives, to the next task. The archives come from the prior context or, if it has none, from a
 * listing of the source directory. Each archive that passes the integrity check is extracted, the
 * newly found files take over its properties, and the archive is then moved to the archive path
 * under its partition. The returned context keeps the data flow, lists the files extracted in this
 * run and always reports success.
 */
package com.ixvoza.bda.datasourcing.ingestion.task.impl

import java.nio.file.Paths

import com.github.nscala_time.time.Imports._
import com.ixvoza.bda.datasourcing.file.validator.IntegrityChecker
import com.ixvoza.bda.datasourcing.file.{IngestionFile, LocalFileManager}
import com.ixvoza.bda.datasourcing.ingestion.configuration.{ConfigurationDataFlow, ConfigurationIngestionTask}
import com.ixvoza.bda.datasourcing.ingestion.task.{IngestionTask, IngestionTaskContext}
import com.ixvoza.bda.datasourcing.partition.PartitionBuilder
import com.ixvoza.bda.datasourcing.utils.{FileUtils, PathUtils}
import org.slf4j.LoggerFactory
import scaldi.Injector

class UntarFilesTask(ingestionTaskConfiguration: ConfigurationIngestionTask)(implicit inj: Injector) extends IngestionTask(ingestionTaskConfiguration) {
  private val logger = LoggerFactory.getLogger(this.getClass)

  override def execute(context: Option[IngestionTaskContext], integrityChecker: IntegrityChecker): Option[IngestionTaskContext] = {
    logger.info(s"Executing [${ingestionTaskConfiguration.getTaskName}] ingestion task with configuration [$ingestionTaskConfiguration]")
    // The context must be Some and must hold a data flow; the .get calls throw otherwise.
    val dataFlow = context.get.getConfigurationDataFlow.get
    var ingestionFileList = List[IngestionFile]()
    val localFileManager = new LocalFileManager
    val processDir = getParameterOrDefault("processDir", dataFlow.getDefaultDestinationFolder)
    val ingestionFiles = if (context.get.getIngestionFiles.isEmpty) localFileManager.getDirectoryFiles(dataFlow.from.getPath) else context.get.getIngestionFiles.get

    for (
      ingestFile <- ingestionFiles if integrityChecker.check(ingestFile)
    ) {
      // Placeholders in processDir are filled from this archive's properties, so each archive is
      // unpacked into the directory resolved for it.
      val newProcessDir = PathUtils.replaceIngestionFileProperty(processDir, ingestFile)
      FileUtils.untarFile(ingestFile.getFileFullPath().toString(), newProcessDir)
      // Lists the whole directory; files already taken from earlier archives of this run are left
      // out, so each keeps its own archive's properties.
      val untarFiles = localFileManager.getDirectoryFiles(newProcessDir).filterNot(file => ingestionFileList.exists(_.fileFullPath == file.fileFullPath))

      // Each extracted file is stamped as modified five minutes ago and takes the archive's
      // properties, so an archive carrying partition properties passes them to every file it
      // contained.
      val ingestionFileMinusMinuteList = untarFiles.map(x => x.copy(lastModifiedDateTime = DateTime.now - 5.minutes, properties = ingestFile.getProperties))
      ingestionFileList = ingestionFileList ::: ingestionFileMinusMinuteList
      val partitionBuilder = new PartitionBuilder(dataFlow.to.getPartitions, Some(ingestFile))
      val partitionPath = partitionBuilder.getPartitionPath(dataFlow.to.getPartitions)

      val archivePath = Paths.get(PathUtils.replaceIngestionFileProperty(dataFlow.archive.getPath, ingestFile), partitionPath).toUri.getPath
      val localFileManagerLocal = new LocalFileManager
      localFileManagerLocal.createDirectory(archivePath)
      // The archive is moved only after extraction and listing, so its contents are already
      // collected when it leaves the source.
      localFileManagerLocal.moveFile(ingestFile, archivePath)
    }

    Some(new IngestionTaskContext {
      def getConfigurationDataFlow: Option[ConfigurationDataFlow] = Some(dataFlow)

      def getIngestionFiles: Option[List[IngestionFile]] = Some(ingestionFileList)

      def isSuccess: Boolean = true
    })
  }
}
