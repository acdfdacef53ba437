/*
 * Commits the results of file conversions: for each request it checks the file's conversion
 * metrics and then takes a success or a failure path. On success it moves the temporary converting
 * output into the final data, errors and metrics locations, moves the request to history, may
 * delete the input file, and creates the Hive table. On failure it replaces the file's error
 * partition, records a retry or a final failure on the request, and reports quality when metrics
 * exist. Each request that completes ends with an EndConversion event, and the per-request
 * statuses are merged into one result. Leftover converting folders from earlier runs can be
 * renamed aside with archiveExistingConvertingFolderJob.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl

import com.ixvoza.bda.datasourcing.conversion.action.{CommitAction, FileConversion}
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.{ConfigurationConversion, ConfigurationConversionDataLocation}
import com.ixvoza.bda.datasourcing.conversion.hive.HiveMetadata
import com.ixvoza.bda.datasourcing.conversion.quality.QualityReporter
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.domain.Status.{Ok, Warning}
import com.ixvoza.bda.datasourcing.domain._
import com.ixvoza.bda.datasourcing.event.SequentialEventPublisher
import com.ixvoza.bda.datasourcing.event.types.EndConversion
import com.ixvoza.bda.datasourcing.exception.ConversionWriteActionException
import com.ixvoza.bda.datasourcing.file.FileManager
import com.ixvoza.bda.datasourcing.metric.entity.FileConversionMetric
import com.ixvoza.bda.datasourcing.partition.PartitionDirectory
import com.ixvoza.bda.datasourcing.service.RequestService
import com.ixvoza.bda.datasourcing.utils.Constants
import com.ixvoza.bda.datasourcing.utils.FileUtils.getTimestampForFilename
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}
import scala.util.control.NonFatal

class BasicCommitAction(implicit val inj: Injector) extends CommitAction with Injectable with FileConversion {
  private val logger = LoggerFactory.getLogger(getClass)
  /**
   * Compared against request.retries + 1 in updateRequestWithFailure, so a file gets at most three
   * failed conversion attempts.
   */
  private val MaxConversionRetries = 3

  /**
   * The file manager bound under the 'hdfsFileManager identifier; every existence check, rename,
   * delete and ACL step in this class goes through it.
   */
  private val hdfs = inject[FileManager]('hdfsFileManager)
  private val qualityReporter = inject[QualityReporter]
  private val requestService = inject[RequestService]
  private val spark = inject[Spark]
  private val hiveMetadata = inject[HiveMetadata]
  private val sequentialEventPublisher = inject [SequentialEventPublisher]

  override def commitJob(requestContext: List[RequestContext], dataConversion: ConfigurationConversion, metrics: Set[FileConversionMetric]): Status = {
    // The application id is read once per job and attached to every history move and EndConversion
    // event in this loop.
    val sparkId = spark.getSparkContext.applicationId
    val statuses = requestContext.map(context => {
      // Each file converts into its own folder, keyed by its fileId, so files in the same job do
      // not share temporary output.
      val temporaryConversionDataLocation = dataConversion.getDataLocation.getConvertingFolderDataLocation(context.fileMetadata.fileId.toString)
      hdfs.createDirectoryWithTheCorrectACLs(dataConversion.getDataLocation.getConvertingFolderRootLocation)
      // Metrics are matched by fileMetadata equality; a file with no matching metric gives None,
      // which wasFileConvertedSuccessfully treats as a failure.
      val fileConversionMetrics = metrics.find(metric => metric.fileMetadata == context.fileMetadata)
      val status = if (wasFileConvertedSuccessfully(fileConversionMetrics, dataConversion)) {
        logger.info(s"File detected as converted successfully [${temporaryConversionDataLocation.rootDataOutputPath}]")
        // Clearing the output partition has to come before moveFiles, because it deletes
        // toPath/filePartitions, and doing it afterwards would remove the files just moved in.
        deleteOutputDataIfConversionPropertyIsTrue(context, dataConversion)
        moveFiles(dataConversion, context, temporaryConversionDataLocation)
        val updatedRequest = context.request.copy(updatedOn = new org.joda.time.DateTime(), status =  RequestStatus.Converted)
        // The request leaves the active set here, before input deletion and Hive table creation,
        // so an exception in those later steps does not put it back.
        requestService.moveRequestToHistory(updatedRequest, sparkId)
        deleteInputDataIfConversionPropertyIsTrue(context, dataConversion, metrics.find(metric => metric.fileMetadata == context.fileMetadata))
        // Runs once for every successful file, so a job with several successful files calls it
        // several times with the same conversion.
        hiveMetadata.createHiveTable(dataConversion)
        Ok
      } else {
        val warning = Warning(s"File NOT converted successfully [${temporaryConversionDataLocation.rootDataOutputPath}], FileId=[${context.fileMetadata.fileId}], FileConversionMetrics=[$fileConversionMetrics], FileMetadata=[${context.fileMetadata}]")
        warning.logMsg(logger)
        moveErrorFiles(dataConversion, context, temporaryConversionDataLocation)
        updateRequestWithFailure(requestService, context, fileConversionMetrics)

        // A failure with no metrics still updates the request but has nothing to pass to the
        // quality reporter.
        if(fileConversionMetrics.isDefined)
          qualityReporter.report(fileConversionMetrics, dataConversion)

        warning
      }
      // Sent for both outcomes; if any step above throws, no event is sent for this file and the
      // map stops before the remaining files.
      sequentialEventPublisher.triggerEvent(EndConversion(dataConversion, None, context.fileMetadata, sparkId))
      status
    })

    Status.mergeStatuses(statuses)
  }

  private def moveErrorFiles(dataConversion:ConfigurationConversion,
                             context:RequestContext,
                             temporaryConversionDataLocation:ConfigurationConversionDataLocation) = {
    // With errorsPath "/e" and fileId 42, this gives "/e/" followed by the FileId field name,
    // "=42", one partition per file.
    val errorPath = s"${dataConversion.getDataLocation.errorsPath}/${Constants.ConversionSchemaStaticFields.FileId}=${context.fileMetadata.fileId}"
    // The previous error folder of this file is kept under a timestamped name until its new errors
    // are moved in. If the move throws, the archive is not deleted.
    val archiveErrorPath = s"${errorPath}_${getTimestampForFilename}.error.archived"
    logger.info(s"""Check Error file path exists [$errorPath]""")
    if (hdfs.checkIfExists(errorPath)) {
      logger.info(s"""Error path already existing at [$errorPath] archiving it to [$archiveErrorPath]""")
      hdfs.rename(errorPath, archiveErrorPath)
    }

    // Recreated empty, so after this call the file's FileId partition holds only the errors of
    // this conversion; the other files' partitions are kept.
    hdfs.createDirectoryWithTheCorrectACLs(errorPath)

    // If the conversion wrote no errors folder, moveFilesToFinalDirectory only logs a warning and
    // the partition stays empty.
    moveFilesToFinalDirectory(temporaryConversionDataLocation.errorsPath, errorPath)

    logger.info(s"""Delete converting files exists [${temporaryConversionDataLocation.rootDataOutputPath}]""")
    // The converting folder is removed only after its error files were moved out of it.
    hdfs.deleteFile(temporaryConversionDataLocation.rootDataOutputPath)

    logger.info(s"""Delete old error files exists [$archiveErrorPath]""")
    hdfs.deleteFile(archiveErrorPath)
  }

  private def moveFiles(dataConversion:ConfigurationConversion,
                        context:RequestContext,
                        temporaryConversionDataLocation:ConfigurationConversionDataLocation) = {

    // Data files go straight under toPath, keeping any partition subfolders found in their paths,
    // while errors and metrics below go under a per-file FileId partition.
    moveFilesToFinalDirectory(temporaryConversionDataLocation.toPath, dataConversion.getDataLocation.toPath)

    // Unlike moveErrorFiles, the existing error partition is neither archived nor recreated here,
    // so files already in it stay next to the new ones.
    moveFilesToFinalDirectory(temporaryConversionDataLocation.errorsPath,
      s"${dataConversion.getDataLocation.errorsPath}/${Constants.ConversionSchemaStaticFields.FileId}=${context.fileMetadata.fileId}")

    moveFilesToFinalDirectory(temporaryConversionDataLocation.metricsPath,
      s"${dataConversion.getDataLocation.metricsPath}/${Constants.ConversionSchemaStaticFields.FileId}=${context.fileMetadata.fileId}")

    logger.info(s"Deleting file temporary directory [${temporaryConversionDataLocation.rootDataOutputPath}]")
    // Deletes the whole converting folder, including anything that none of the three moves picked
    // up.
    hdfs.deleteFile(temporaryConversionDataLocation.rootDataOutputPath)
  }

  private def updateRequestWithFailure(requestService: RequestService,
                                       context: RequestContext,
                                       fileConversionMetrics: Option[FileConversionMetric]) = {
    val sparkId = spark.getSparkContext.applicationId
    val message = s"FileMetadata=[${context.fileMetadata}] was not converted correctly. FileConversionMetrics=[$fileConversionMetrics]"

    logger.error(message)
    // Worked cases: prior retries 0 gives 1 and prior retries 1 gives 2, both below 3, so
    // ConversionAttempted; prior retries 2 gives 3, so ConversionFailed.
    val totalRetries = context.request.retries + 1
    if (totalRetries < MaxConversionRetries) {
      val updatedRequest = context.request.copy(
        updatedOn = new org.joda.time.DateTime(),
        status = RequestStatus.ConversionAttempted,
        retries = totalRetries)

      requestService.updateRequest(updatedRequest, sparkId)
      logger.debug(s"FileId=[${context.fileMetadata.fileId}] was NOT converted correctly. Status updated to CONVERSION_ATTEMPTED, total re-tries for this file are: $totalRetries")
    } else {
      val updatedRequest = context.request.copy(
        updatedOn = new org.joda.time.DateTime(),
        status = RequestStatus.ConversionFailed,
        retries = totalRetries)
      // The request is deleted only when the failed status was written, so a failed update leaves
      // it in place.
      if (requestService.updateRequest(updatedRequest, sparkId)) {
        requestService.deleteRequest(updatedRequest)
      }
      logger.debug(s"FileId=[${context.fileMetadata.fileId}] was NOT converted correctly. Status updated to CONVERSION_FAILED.")
    }
  }

  override def archiveExistingConvertingFolderJob(requestContext: List[RequestContext], dataConversion: ConfigurationConversion): Boolean = {

    // Becomes true as soon as at least one rename succeeds.
    var anyArchived = false

    requestContext.foreach(context => {
      val temporaryConversionDataLocation = dataConversion.getDataLocation.getConvertingFolderDataLocation(context.fileMetadata.fileId.toString)
      val rootDataPath = temporaryConversionDataLocation.rootDataOutputPath

      if (hdfs.checkIfExists(rootDataPath)) {
        // The timestamp suffix moves the old folder off the path that the next conversion of this
        // fileId writes to.
        val targetFailedPath = s"${rootDataPath}_${getTimestampForFilename}.failed.archived"

        logger.info(s"Converting rootDataPath already existing at [$rootDataPath], archiving it to [$targetFailedPath]")
        // The rename is on the left of || so it runs for every file; with anyArchived first, the
        // short circuit would skip renames once one had succeeded.
        anyArchived = hdfs.rename(rootDataPath, targetFailedPath) || anyArchived
      }
    })

    anyArchived
  }

  override def wasFileConvertedSuccessfully(fileConversionMetrics: Option[FileConversionMetric], dataConversion: ConfigurationConversion): Boolean = {
    // None gives false, so a file without metrics always counts as not converted.
    fileConversionMetrics.exists(_.isValid(dataConversion))
  }

  private def moveFilesToFinalDirectory(conversionTemporaryDirectory: String,
                                finalConversionDirectory: String): Unit = {
    logger.info(s"ConversionTemporaryDirectory=[$conversionTemporaryDirectory], FinalConversionDirectory=[$finalConversionDirectory]")

    // A missing source folder is not an error; for example, a conversion that produced no errors
    // has no errors folder to move.
    if (hdfs.checkIfExists(conversionTemporaryDirectory)) {

      // Listed recursively, so files inside nested partition folders are moved as well.
      val outputFiles = hdfs.getFiles(conversionTemporaryDirectory, recursively = true)

      try {
        // ACLs are copied onto all files before any rename, so a failure here stops the move
        // before any file has left the temporary folder.
        hdfs.copyAclFromFolderToFiles(outputFiles, finalConversionDirectory)
      } catch {
        case NonFatal(exception) =>
          val errorMessage = s"Failure when trying to assign ACL permissions before moving the files filesToUpdateACL: [$outputFiles], destinationPathWithCorrectACL: [$finalConversionDirectory]"
          logger.error(errorMessage, exception)
          throw new ConversionWriteActionException(errorMessage, exception)
      }

      outputFiles.foreach(outputFile => {
        val partitions = PartitionDirectory.getPartitionDirectories(outputFile.fullFilename)
        val fileName = outputFile.filename

        // If partitions is "a=1/b=2" and fileName is "part-0", the destination is
        // final/a=1/b=2/part-0; with no partitions it is final/part-0.
        val moveToDestination = if(partitions.nonEmpty) s"$finalConversionDirectory/$partitions/$fileName" else s"$finalConversionDirectory/$fileName"
        try {
          // The parent is everything before the last slash, and it is created so the rename has a
          // directory to land in.
          val moveToDestinationDirectory = moveToDestination.substring(0, moveToDestination.lastIndexOf("/"))
          hdfs.createDirectory(moveToDestinationDirectory)
          // A false result is only logged; only an exception stops the loop.
          val result = hdfs.rename(outputFile.fullFilename, moveToDestination)

          logger.info(s"OutputFile=[$outputFile], MoveToDestination=[$moveToDestination], Result=[$result]")
        } catch {
          case NonFatal(exception) =>
            val errorMessage = s"Failure when trying to copy $outputFile to $moveToDestination"
            logger.error(errorMessage, exception)
            // Files renamed before the failing one stay at their destination.
            throw new ConversionWriteActionException(errorMessage, exception)
        }
      })
    } else {
      logger.warn(s"conversionTemporaryDirectory not found on [$conversionTemporaryDirectory]")
    }
  }

  private def deleteInputDataIfConversionPropertyIsTrue(requestContext: RequestContext, dataConversion: ConfigurationConversion, metrics: Option[FileConversionMetric]) = {

    // The input path is filePath/filePartitions/fileName, joined with "/".
    val fileToDelete = Array(requestContext.fileMetadata.filePath, requestContext.fileMetadata.filePartitions, requestContext.fileMetadata.fileName).mkString("/")

    // An absent property means false; a value that is neither "true" nor "false" (ignoring case)
    // makes toBoolean throw IllegalArgumentException.
    val deleteInputDataAfterSuccessfulConversion: Boolean = dataConversion.properties.find(_.name == Constants.DataConversionProperties.DeleteInputDataAfterSuccessfulConversion).map(_.value.toBoolean).getOrElse(false)

    logger.debug(s"File to be deleted [$fileToDelete] with metrics [${metrics.getOrElse("")}] and DeleteInputDataAfterSuccessfulConversion property [$deleteInputDataAfterSuccessfulConversion]")

    if (deleteInputDataAfterSuccessfulConversion) {

      hdfs.deleteFile(fileToDelete)

      logger.info(s"DELETED INPUT FILE [$fileToDelete] with metrics [${metrics.getOrElse("")}] and DeleteInputDataAfterSuccessfulConversion property [$deleteInputDataAfterSuccessfulConversion]")
    }
  }

  private def deleteOutputDataIfConversionPropertyIsTrue(requestContext: RequestContext, configurationConversion: ConfigurationConversion) = {
    val clearAllOutputDataWhenNewFileConverted: Boolean = configurationConversion.properties.find(_.name == Constants.DataConversionProperties.ClearAllOutputDataWhenNewFileConverted).map(_.value.toBoolean).getOrElse(false)
    // Only the partition of the current file is cleared, not the whole output location.
    val outputDirectoryToDelete = Array(configurationConversion.getDataLocation.toPath, requestContext.fileMetadata.filePartitions).mkString("/")

    logger.debug(s"Deleting output data from directory=[$outputDirectoryToDelete], clearAllOutputDataWhenNewFileConverted=[$clearAllOutputDataWhenNewFileConverted]")

    if (clearAllOutputDataWhenNewFileConverted) {

      val deletionResult = hdfs.deleteDirectory(outputDirectoryToDelete)
      // The directory is recreated only when the delete reported success; otherwise creationResult
      // is logged as false.
      val creationResult = if(deletionResult) hdfs.createDirectory(outputDirectoryToDelete) else false

      logger.info(s"DELETED OUTPUT DIRECTORY [$outputDirectoryToDelete], ClearAllOutputDataWhenNewFileConverted=[$clearAllOutputDataWhenNewFileConverted], DeletionResult=[$deletionResult], CreationResult=[$creationResult]")
    }
  }
}
