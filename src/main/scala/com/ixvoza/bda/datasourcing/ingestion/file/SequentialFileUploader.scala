/*
 * Copies each local ingestion file into an HDFS directory for a data flow, then archives, deletes
 * or moves the local copy to an errors folder. For each file, uploadFiles resolves the target path
 * (an archive destination, or the flow's target root plus a partition path) and publishes a start
 * event. It optionally removes an existing HDFS file, copies the file, writes the HDFS checksum to
 * a local sidecar file, publishes an end event and calls doArchiveOrDelete. Local and HDFS file
 * managers are injected by name, and the call returns true only when every file's steps succeed.
 */
package com.ixvoza.bda.datasourcing.ingestion.file

import java.nio.file.Paths

import com.ixvoza.bda.datasourcing.event.types.{EndOfFileIngestion, StartOfFileIngestion}
import com.ixvoza.bda.datasourcing.event.SequentialEventPublisher
import com.ixvoza.bda.datasourcing.file.{FileManager, IngestionFile}
import com.ixvoza.bda.datasourcing.ingestion.configuration.{ConfigurationDataFlow, ConfigurationProperty, IngestionServiceCommandLineParameters}
import com.ixvoza.bda.datasourcing.partition.PartitionBuilder
import com.ixvoza.bda.datasourcing.utils.Constants.DataIngestionProperties.{ArchiveFileLocalFilesystem, HdfsArchiveDestinationPath}
import com.ixvoza.bda.datasourcing.utils.Constants.OverwriteFlag
import com.ixvoza.bda.datasourcing.utils.{ConfigurationUtils, FileUtils, PathUtils}
import org.slf4j.{Logger, LoggerFactory}
import scaldi.{Injectable, Injector}

class SequentialFileUploader(
    val eventPublisher: SequentialEventPublisher,
    val commandLineParameters: IngestionServiceCommandLineParameters)(
    implicit inj: Injector)
    extends FileUploader with Injectable {

  private val logger: Logger = LoggerFactory.getLogger(this.getClass)

  private val localFileManager: FileManager = inject[FileManager](identified by 'localFileManager)
  private val hdfsFileManager: FileManager = inject[FileManager](identified by 'hdfsFileManager)

  /**
   * Acts only when hdfsPath/filename exists, renaming it before deleting the renamed path; for
   * hdfsPath "/data/in" and "a.csv" the intermediate name is "/data/in/a.csv_delete".
   */
  private def deleteOutputFileIfExists(hdfsPath: String, fileToIngest: IngestionFile) = {
    val existingPath = Paths.get(hdfsPath, fileToIngest.filename).toString
    val renamedPath =  Paths.get(hdfsPath, fileToIngest.filename + "_delete").toString
    if (hdfsFileManager.checkIfExists(existingPath)) {
      hdfsFileManager.rename(existingPath, renamedPath)
      hdfsFileManager.deleteFileNow(renamedPath)
    }
  }

  /**
   * Every file is mapped before the fold, so a false result for one file does not stop later
   * files, but any exception aborts the rest and returns false; an empty list returns true.
   */
  override def uploadFiles(dataFlow: ConfigurationDataFlow, filesToIngest: List[IngestionFile]): Boolean = {
    try {
      val results = filesToIngest.map { fileToIngest =>
        val hdfsPathMaybe = getHdfsPath(dataFlow, fileToIngest)
        logger.info(s"Setting HDFS path to [$hdfsPathMaybe] for file [$fileToIngest]")
        // Without a path the file is skipped entirely: no events, the local file stays in place,
        // and it counts as false.
        if (hdfsPathMaybe.isDefined) {
          val hdfsPath = hdfsPathMaybe.get
          eventPublisher.triggerEvent(StartOfFileIngestion(fileToIngest, dataFlow))

          val overwriteFlag = dataFlow.getProperty(OverwriteFlag)
          // The property must equal "true" ignoring case; when absent or any other value, an
          // existing HDFS file is left for copyFile to handle.
          if (overwriteFlag.isDefined && overwriteFlag.get.toLowerCase == "true")
            deleteOutputFileIfExists(hdfsPath, fileToIngest)

          logger.info(s"Start moving file=[$fileToIngest] to HDFS=[$hdfsPath]")
          // A failed copy does not short-circuit: checksum lookup and the end event still run, and
          // the status later routes the local file to the errors folder.
          val fileCopyStatus = hdfsFileManager.copyFile(fileToIngest, hdfsPath)

          // When the checksum is None, no sidecar is written and the end event carries no
          // checksum; otherwise the sidecar sits beside the local file and is later moved or
          // deleted with it.
          val fileToIngestWithChecksum: IngestionFile = fileToIngest.copy(
            checksum = hdfsFileManager.getFileCheckSum(s"$hdfsPath/${fileToIngest.filename}"))
          fileToIngestWithChecksum.checksum.foreach { checksum =>
            FileUtils
              .writeStringToFile(FileUtils.getCheckSumFileName(fileToIngest.fileFullPath), checksum)
          }

          logger.debug(s"Finished moving file=[$fileToIngest] to HDFS=[$hdfsPath]")
          eventPublisher.triggerEvent(EndOfFileIngestion(fileToIngestWithChecksum, dataFlow))

          doArchiveOrDelete(dataFlow, fileToIngest, fileCopyStatus)
        } else
          false
      }
      results.fold(true)(_ && _)
    } catch {
      case e: Exception =>
        logger
          .error(s"DataFlow exception [${e.getMessage}].", e)
        false
    }
  }

  /**
   * Archive files target the resolved archive destination with no partition suffix; other files
   * target the substituted root plus the partition path. Only the root or archive directory is
   * created here with ACLs, not the partition subdirectory.
   */
  private def getHdfsPath(conf: ConfigurationDataFlow, file: IngestionFile): Option[String] =
    if (file.isArchiveToHDFS) {
      if (conf.getProperty(HdfsArchiveDestinationPath).isDefined) {
        val archivePath = getHdfsArchiveDestination(conf, file)
        hdfsFileManager.createDirectoryWithTheCorrectACLs(archivePath)
        Some(archivePath)
      } else {
        logger.warn(
          s"Property '$HdfsArchiveDestinationPath' not specified in the configuration, even when isArchiveToHDFS is true for $file.")
        None
      }
    } else {
      val rootPath = PathUtils.replaceIngestionFileProperty(conf.to.getPath, file)
      hdfsFileManager.createDirectoryWithTheCorrectACLs(rootPath)
      PathUtils.joinPaths(rootPath, getPartitionPath(conf, file))
    }

  /**
   * Also used for the local archive folder, so local and HDFS layouts share the same partition
   * path for non-archive files.
   */
  private def getPartitionPath(conf: ConfigurationDataFlow, file: IngestionFile): String =
    if (file.isArchiveToHDFS && conf.getProperty(HdfsArchiveDestinationPath).isDefined)
      getHdfsArchiveDestination(conf, file)
    else
      new PartitionBuilder(conf.to.getPartitions, Some(file))
        .getPartitionPath(conf.to.getPartitions)

  /**
   * The property must be defined, since .get throws otherwise; tags are replaced from the flow's
   * properties followed by the file's properties.
   */
  private def getHdfsArchiveDestination(conf: ConfigurationDataFlow, file: IngestionFile): String = {
    val rootPath = conf
      .getProperty(HdfsArchiveDestinationPath)
      .get
    ConfigurationUtils.replacePropertyTagValues(
      rootPath,
      conf.getProperties ::: file.properties.map(p => ConfigurationProperty(p.propertyName, p.propertyValue))
    )
  }

  /**
   * Copy failed goes to the errors folder. A successful copy is archived locally when
   * ArchiveFileLocalFilesystem is "TRUE" ignoring case and the file is not an HDFS archive file;
   * otherwise the local file is deleted. Any exception yields false.
   */
  def doArchiveOrDelete(
      dataFlow: ConfigurationDataFlow,
      fileToIngest: IngestionFile,
      fileCopyStatus: Boolean): Boolean =
    try {
      logger.debug(s"Starting to move the file [${fileToIngest.filename}] to archive.")
      if (fileCopyStatus) {
        if (dataFlow.getProperties.exists(
              prop =>
                prop.name == ArchiveFileLocalFilesystem && prop.value.toUpperCase == "TRUE") &&
            !fileToIngest.isArchiveToHDFS)
          storeFileInFolder(fileToIngest, getArchiveFolderPath(dataFlow, fileToIngest))
        else
          deleteNonArchiveFile(fileToIngest)
      } else
        storeFileInFolder(fileToIngest, getErrorsFolderPath(dataFlow, fileToIngest))
    } catch {
      case e: Exception =>
        logger.error(s"[${getClass.getSimpleName}] failed due to [${e.getMessage}]", e)
        false
    }

  /**
   * The checksum sidecar is deleted only after the main file is deleted, and its own result is
   * ignored.
   */
  private def deleteNonArchiveFile(fileToIngest: IngestionFile): Boolean = {
    val deleteResult = localFileManager.deleteFile(fileToIngest.getFileFullPath.toString)
    if (deleteResult) {
      localFileManager.deleteFile(
        FileUtils.getCheckSumFileName(fileToIngest.getFileFullPath.toString))
      logger.debug(s"Deleted file ${fileToIngest.filename}")
    } else {
      logger.error(s"Couldn't delete the file ${fileToIngest.filename}")
    }
    deleteResult
  }

  /**
   * Needs dataFlow.errors to be defined; otherwise .get throws, which doArchiveOrDelete turns into
   * false.
   */
  private def getErrorsFolderPath(
      dataFlow: ConfigurationDataFlow,
      fileToIngest: IngestionFile): String =
    dataFlow.errors
      .get
      .getPath(
        fileToIngest
          .properties
          .map(prop => ConfigurationProperty(prop.propertyName, prop.propertyValue)))

  private def getArchiveFolderPath(
      dataFlow: ConfigurationDataFlow,
      fileToIngest: IngestionFile): String =
    Paths
      .get(
        PathUtils.replaceIngestionFileProperty(dataFlow.archive.getPath, fileToIngest),
        getPartitionPath(dataFlow, fileToIngest))
      .toUri
      .getPath

  /**
   * The result reflects only the main file move; the sidecar is moved afterwards and its outcome
   * is not checked.
   */
  private def storeFileInFolder(fileToIngest: IngestionFile, archivePath: String): Boolean = {
    localFileManager.createDirectory(archivePath)
    val storeResult = localFileManager.moveFile(fileToIngest, archivePath)
    if (storeResult) {
      archiveCheckSumFile(fileToIngest, archivePath)
      logger
        .debug(
          s"End moving the file [${fileToIngest.filename}] to folder=[$archivePath].")
    } else {
      logger
        .warn(
          s"Couldn't move the file [${fileToIngest.filename}] to folder=[$archivePath].")
    }
    storeResult
  }

  /**
   * Reuses the ingestion file with the sidecar's name and path so moveFile treats it like the main
   * file.
   */
  private def archiveCheckSumFile(fileToIngest: IngestionFile, archivePath: String): Unit = {
    val checkSumFile = fileToIngest.copy(
      filename = FileUtils.getCheckSumFileName(fileToIngest.filename),
      fileFullPath = FileUtils.getCheckSumFileName(fileToIngest.fileFullPath))
    localFileManager
      .moveFile(checkSumFile, archivePath)
  }
}
