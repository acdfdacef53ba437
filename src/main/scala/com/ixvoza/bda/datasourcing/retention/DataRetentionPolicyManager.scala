/*
 * Applies the configured retention policies by reading them from the configuration file and
 * refusing the whole set when it is empty or when two policies share a path. For each enabled
 * policy it computes a cutoff as the current time minus the period to keep, then finds the dated
 * partitions under the policy path that fall before that cutoff. Those partitions are either
 * deleted as whole directories, or, when conversion status must be checked, file by file, and only
 * for files whose request history shows them Converted. Every deletion yields a Boolean, and a run
 * succeeds only when all of them are true.
 */
package com.ixvoza.bda.datasourcing.retention

import com.ixvoza.bda.datasourcing.conversion.partition.PartitionManager
import com.ixvoza.bda.datasourcing.domain.{FileSystemPartition, RequestHistory, RequestStatus}
import com.ixvoza.bda.datasourcing.event.SequentialEventPublisher
import com.ixvoza.bda.datasourcing.event.types.DeleteParquetRetentionPolicy
import com.ixvoza.bda.datasourcing.file.{FileManager, FileManagerFactory, IngestionFile, PartitionManagerFactory}
import com.ixvoza.bda.datasourcing.repository.entity.FileMetadataFilterParameters
import com.ixvoza.bda.datasourcing.repository.{FileMetadataRepository, RequestHistoryRepository}
import com.ixvoza.bda.datasourcing.retention.configuration.{RetentionPolicy, RetentionPolicyConfigurationReader}
import com.ixvoza.bda.datasourcing.utils.FileUtils
import com.ixvoza.bda.datasourcing.utils.Constants.DataIngestionProperties.ChecksumExtension
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}
import scaldi.{Injectable, Injector}

import scala.util.{Failure, Success, Try}
/**
 * All collaborators are resolved through the implicit injector when the object is built, and the
 * configuration file path is taken once from the command-line parameters.
 */
class DataRetentionPolicyManager(commandLineParametersConfiguration: CommandLineParametersConfiguration)(implicit val inj: Injector) extends Injectable with DataRetentionDeleteDirectory{
  private val logger: Logger = LoggerFactory.getLogger(getClass)
  private val configurationFilePath: String = commandLineParametersConfiguration.configurationFilePath
  private val retentionPolicyConfigurationReader: RetentionPolicyConfigurationReader = inject[RetentionPolicyConfigurationReader]
  private val fileManagerFactory: FileManagerFactory = inject[FileManagerFactory]
  private val partitionManagerFactory: PartitionManagerFactory = inject[PartitionManagerFactory]
  private val sequentialEventPublisher: SequentialEventPublisher = inject[SequentialEventPublisher]
  private val fileMetadataRepository: FileMetadataRepository = inject[FileMetadataRepository]
  private val requestHistoryRepository: RequestHistoryRepository = inject[RequestHistoryRepository]

  def runRetentionPolicies(): Boolean = {
    val retentionPolicies = retentionPolicyConfigurationReader.read(configurationFilePath)
    retentionPolicies.foreach(retentionPolicy => logger.info(s"Retrieved policy[$retentionPolicy]"))
    // Duplicate paths make the whole set invalid. For example, two policies both on "/a" give a
    // group length of 2, so no policy runs and the method returns false.
    val retentionPoliciesValid = retentionPolicies.nonEmpty && !retentionPolicies.groupBy(_.path).mapValues(_.length).exists(_._2 > 1)
    if(retentionPoliciesValid)
    {
       // Disabled policies are skipped. A policy whose reference date cannot be computed adds Nil,
       // so it is only logged and does not turn the run result false.
       val list = retentionPolicies.filter(_.enabled).flatMap(retentionPolicy =>
         getReferenceDateForDeletion(retentionPolicy)
           .map(referenceDateForDeletion => executePolicy(retentionPolicy, referenceDateForDeletion))
           .getOrElse(Nil))
      // An empty list, meaning nothing was due for deletion, counts as success; reduce is reached
      // only for a non-empty list.
      list.isEmpty || list.reduce(_ && _)
    }
    else{
      logger.error(s"Data Retention Policy Manager failed due to empty or multiple retention policies.")
      false
    }
  }

  /**
   * An exception thrown while a policy is processed becomes a single false, so the remaining
   * policies still run.
   */
  private def executePolicy(policy: RetentionPolicy, date: DateTime): List[Boolean] = {
    Try(deleteDirectories(policy, date)) match {
      case Success(x) => x
      case Failure(ex) =>
        logger.error("Failure on executing retention policy", ex)
        List(false)
    }
  }

  override def deleteDirectories(retentionPolicy: RetentionPolicy, datetime: DateTime): List[Boolean] = {
    val fileSystem: FileManager = fileManagerFactory.getFileManagerByName(retentionPolicy.fileSystem)
    val partitionManager: PartitionManager = partitionManagerFactory.getFileManagerByName(retentionPolicy.fileSystem)
    val directories = partitionManager.getDirectoryPartitions(retentionPolicy.path)
    logger.info(s"Retrieved Directory partitions:${directories.map(_.toString)}")
    // Only partitions strictly before the reference date are removed. A partition dated exactly at
    // the reference date is kept.
    // Deepest first, so a directory is gone only after the partitions inside it were deleted one by one.
    // A directory that holds a partition inside the period stays; its old partitions are still deleted.
    val (old, young) = directories.partition(_.getDateTime.isBefore(datetime))
    // A partition that holds a younger partition under the same root is kept. For example, with
    // old [year=2020] and [year=2020, month=01] and young [year=2020, month=06], [year=2020] is
    // dropped as a subset and [year=2020, month=01] is still deleted. Sorting by negative size
    // puts the deepest partitions first.
    val directoriesToDelete = old.filterNot(directory => young.exists(partition => partition.rootDirectory == directory.rootDirectory &&
      directory.partitionValues.toSet.subsetOf(partition.partitionValues.toSet))).toList.sortBy(-_.partitionValues.size)
    if(retentionPolicy.checkConversionStatus)
    {
      // Checksum files are excluded from the listing, and each remaining file yields its own
      // Boolean. If listing or checking a directory throws, that directory yields a single false
      // and the loop moves on to the next directory.
      for(path <- directoriesToDelete;
          file <- {
            logger.info(s"Checking converted files to delete in path=[$path]")
            Try(fileSystem.getDirectoryFiles(path.getPath)
              .filter(!_.filename.endsWith(ChecksumExtension))
              .map(checkFileStatusAndDeleteConvertedFiles(_, fileSystem))) match {
              case Success(x) => x
              case Failure(ex) =>
                logger.error(s"Exception [$ex] deleting the file [$path]", ex)
                List(false)}}
      ) yield file
    }
    else {
      logger.info("Checking directories to delete")
      // Without the conversion check, each old directory is removed whole, with one Boolean per
      // directory.
      directoriesToDelete.map(deleteDirectoryContentByRetentionPolicy(_, fileSystem))
    }
  }

  /**
   * The delete event is published only after a successful removal, and the filesystem's result is
   * returned unchanged.
   */
  private def deleteDirectoryContentByRetentionPolicy(directory: FileSystemPartition, fileSystem: FileManager): Boolean = {
    val deletionResult = fileSystem.deleteDirectory(directory.getPath)
    if (deletionResult){
      logger.info(s"Deleted folder=[${directory.getPath}]")
      sequentialEventPublisher.triggerEvent(DeleteParquetRetentionPolicy(directory.getPath))
    }
    else {
      logger.error(s"Couldn't delete folder=[${directory.getPath}]")
    }
    deletionResult
  }

  /**
   * The status comes from the first request-history entry. No history gives None, which the caller
   * treats as not converted.
   */
  private def getStatusForFile(file: IngestionFile, fileSystem: FileManager): Option[RequestStatus] = {
    val checksumFile = fileSystem.getFileCheckSum(file.fileFullPath)
    logger.info(s"Retrieved checksum=[${checksumFile.getOrElse("NONE")}] for file=[${file.filename}]")
    val requestHistoryList = calculateRequestHistory(file, checksumFile)
    logger.info(s"Retrieved RequestHistory=$requestHistoryList list for file=[$file]")
    requestHistoryList.headOption.map(_.request.status)
  }

  /**
   * The lookup by filename and checksum is tried first. A missing checksum or zero hits falls back
   * to the metadata search by name and size.
   */
  private def calculateRequestHistory(file: IngestionFile, checksumFile: Option[String]): List[RequestHistory] = {
     val requestList = checksumFile
      .map(requestHistoryRepository.getRequestHistoryByFileNameAndChecksum(file.filename,_))
      .getOrElse(List.empty[RequestHistory])
     if (requestList.size == 0) getRequestHistoryForFileByFileMetadataFilters(file) else requestList
  }

  /**
   * Exactly one metadata match is required. Zero or several matches return an empty list, so the
   * file's status stays unknown and the file is kept.
   */
  def getRequestHistoryForFileByFileMetadataFilters(file: IngestionFile): List[RequestHistory] = {
    val metadataList = fileMetadataRepository.getAllFiltered(FileMetadataFilterParameters(fileName = Some(file.filename), fileSize = Some(file.size)))
    logger.info(s"Retrieved FileMetadata results=[${metadataList}] for file=[$file]")
    if(metadataList.size != 1){
      logger.warn(s"Found=[${metadataList.size}] results when searching for a file in the FileMetadata Table. The Conversion status can't be verified and the file can't be deleted")
      List.empty[RequestHistory]
    }
    else requestHistoryRepository.getRequestHistoryByFileId(metadataList.head.fileId)
  }

  /**
   * Only a Converted status leads to deletion. The event is triggered before deleteFile, so it is
   * published even if the delete then fails. The checksum companion is removed only after a
   * successful delete, and its own result is ignored.
   */
  private def checkFileStatusAndDeleteConvertedFiles(file: IngestionFile, fileSystem: FileManager):Boolean =
    getStatusForFile(file, fileSystem) match {
      case Some(status) if status == RequestStatus.Converted =>
      logger.info(s"Using [${fileSystem.getClass.getName}] filesystem to delete path [${file.fileFullPath}].")
      sequentialEventPublisher.triggerEvent(DeleteParquetRetentionPolicy(file.fileFullPath))
      val deleteResult = fileSystem.deleteFile(file.fileFullPath)
        if(deleteResult) {
          fileSystem.deleteFile(FileUtils.getCheckSumFileName(file.fileFullPath))
        }
      deleteResult
      case _ =>
      logger.warn(s"File=[$file] not deleted. File status is not Converted")
      false
    }

  /**
   * For example, periodType "m" with periodToKeep Some(3) gives now minus three months. An unknown
   * periodType, a missing periodToKeep or a zero periodToKeep all give None, so the policy is
   * skipped.
   */
  override def getReferenceDateForDeletion(retentionPolicy: RetentionPolicy): Option[DateTime] =
  {
    // The clock is read on each call, so every policy gets a cutoff measured from its own
    // evaluation time.
    val currentTime = new DateTime
    val referenceDateForDeletion = retentionPolicy.periodType match {
      case "y" => retentionPolicy.periodToKeep.map(currentTime.minusYears(_))
      case "m" => retentionPolicy.periodToKeep.map(currentTime.minusMonths(_))
      case "d" => retentionPolicy.periodToKeep.map(currentTime.minusDays(_))
      case _ =>
        logger.error(s"Data Retention Policy Manager failed due to periodType parameter is not valid.")
        None
    }

    if(retentionPolicy.periodToKeep.getOrElse(0) == 0 || referenceDateForDeletion.isEmpty) {
      logger.error(s"Invalid periodToKeep or periodType value: ${retentionPolicy.periodToKeep}, ${retentionPolicy.periodType}")
      None
    }
    else {
      logger.info(s"Retrieved reference date for deletion=[$referenceDateForDeletion] for policy=[$retentionPolicy]")
      referenceDateForDeletion
    }
  }
}
