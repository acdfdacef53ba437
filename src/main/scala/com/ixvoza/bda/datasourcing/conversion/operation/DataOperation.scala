/*
 * Rewrites Parquet data one partition directory at a time. processPartitions finds the
 * deepest-level directories under the data location, keeps those within the optional range, and
 * lets the transformation pick which parquet files to rewrite. processPartition reads the selected
 * files, transforms them, stores metrics, reapplies the configured schema and writes the result to
 * a temporary directory. It then renames the written files into the partition's output directory
 * and deletes the originals. The loop handles one partition at a time, and the shared temporary
 * directory is deleted after each partition, so every partition starts from an empty temporary
 * location.
 */
package com.ixvoza.bda.datasourcing.conversion.operation

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.{ConfigurationConversion, ConfigurationConversionDataLocation}
import com.ixvoza.bda.datasourcing.conversion.operation.transformation.{Transformation, TransformationDirectories, TransformedDataFrame}
import com.ixvoza.bda.datasourcing.conversion.partition.PartitionManager
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.domain.{FileSystemPartition, HDFSPartitionRange}
import com.ixvoza.bda.datasourcing.event.SequentialEventPublisher
import com.ixvoza.bda.datasourcing.event.types.ErrorOperation
import com.ixvoza.bda.datasourcing.file.{FileManager, FileProperties, FileSizeRange}
import com.ixvoza.bda.datasourcing.repository.DataMetricRepository
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.storage.StorageLevel
import org.slf4j.LoggerFactory

object DataOperation {

  private val logger = LoggerFactory.getLogger(getClass)

  /**
   * Drives the whole run and never rethrows a partition failure: each one becomes a log line and
   * an ErrorOperation event. For example, with partitions of depth 1 and 2 under the location,
   * only the depth-2 directories are considered.
   */
  def processPartitions(spark: Spark,
                        hdfsFileManager: FileManager,
                        partitionManager: PartitionManager,
                        configurationConversion: ConfigurationConversion,
                        transformation: Transformation,
                        dataMetricRepository: DataMetricRepository,
                        dataOperationRange: DataOperationRange,
                        eventPublisher: SequentialEventPublisher
                       ): Unit = {
    val directoryPartitions = partitionManager.getDirectoryPartitions(configurationConversion.getDataLocation.toPath)
    // max throws on an empty list, so a data location with no partition directories fails here.
    // Only directories at the deepest level are processed.
    val deepestDirLevel = directoryPartitions.map(_.partitionValues.size).max

    // Kept for the start log and for every error event, so published failures can be matched to
    // this Spark run.
    val applicationId = spark.getSparkContext.applicationId

    logger.info(s"Runnning ${transformation.name} with Spark application id ${applicationId}.")
    directoryPartitions
      .filter(partition => partition.partitionValues.size == deepestDirLevel)
      .filter(partitionDirectory => dataOperationRange.HDFSPartitionRange.isEmpty ||
        HDFSPartitionRange.isPartitionWithinRange(partitionDirectory, dataOperationRange.HDFSPartitionRange.get)
      )
      .foreach(partition => {

        val partitionFiles = getPartitionFiles(partitionManager, partition)
        // Only this selected subset is read, rewritten and later deleted; the full list is used
        // just for logging.
        val selectedPartitionFiles = transformation.getFilesToProcess(dataOperationRange.fileSizeRange, partitionFiles)

        // When no file is selected, no temporary directory is created and nothing is written or
        // deleted.
        if (!selectedPartitionFiles.isEmpty) {
          logger.info(s"Running ${transformation.name} over partition ${partition.getPath} with ${selectedPartitionFiles.size} selected files on a total of ${partitionFiles.size} available files...")

          val tempDirectory = getTemporaryDirectory(transformation.name, configurationConversion.getDataLocation, partition)
          // The output is the partition's path under the data location root, so renamed files land
          // back in a directory named for the partition.
          val outputDirectory = getOutputDataPartitionDirectory(configurationConversion.getDataLocation, partition)
          val transformationDirectories = TransformationDirectories(tempDirectory, outputDirectory)

          try {
            processPartition(
              spark = spark,
              hdfsFileManager = hdfsFileManager,
              transformation = transformation,
              configurationConversion = configurationConversion,
              partitionFiles = selectedPartitionFiles,
              transformationDirectories = transformationDirectories,
              dataMetricRepository = dataMetricRepository,
              fileSizeRange = dataOperationRange.fileSizeRange
            )
            logger.info(s"Execution of ${transformation.name} over partition ${partition.getPath}" + "processed successfully.")
          } catch {
            // Caught per partition, so one failing partition is reported as an event and the
            // remaining partitions still run.
            case exception: Exception => {
              logger.error(s"Execution of ${transformation.name} over partition ${partition.getPath} failed.", exception)

              // The event carries the exception message, partition path, transformation name,
              // configuration id and Spark application id.
              eventPublisher.triggerEvent(
                ErrorOperation(
                  exception.getMessage,
                  partition.getPath,
                  transformation.name,
                  configurationConversion.configurationId,
                  applicationId)
              )
            }
          } finally {
            // Runs on success and failure alike, so the next partition starts with no leftover
            // temporary data.
            hdfsFileManager.deleteDirectory(tempDirectory)
          }
        } else {
          logger.info(s"Skipping ${transformation.name} over partition ${partition.getPath} with ${selectedPartitionFiles.size} selected files on a total of ${partitionFiles.size} available files...")
        }
      })
  }

  /**
   * Processes one partition and throws on any failure, leaving the caller to report it and remove
   * the temporary directory. The steps run in order: read, transform, metrics, write to temporary
   * storage, move, then delete the originals.
   */
  def processPartition(spark: Spark,
                       hdfsFileManager: FileManager,
                       transformation: Transformation,
                       configurationConversion: ConfigurationConversion,
                       partitionFiles: Set[FileProperties],
                       transformationDirectories: TransformationDirectories,
                       dataMetricRepository: DataMetricRepository,
                       fileSizeRange: FileSizeRange
                      ): Unit = {
    val parquetPartition = readPartitionParquet(spark, configurationConversion, partitionFiles)

    // Persisted because both the metric functions and the write consume this frame. Without the
    // cache, each of those actions would recompute the transformation from the source files.
    // MEMORY_AND_DISK spills to disk rather than dropping blocks.
    val transformedParquetPartition = transformation.getTransformation(parquetPartition)
      .persist(StorageLevel.MEMORY_AND_DISK)

    try {
      // Pairs the original and transformed frames with the configuration so metric functions can
      // compare before and after.
      val dataFrameModification = TransformedDataFrame(parquetPartition, transformedParquetPartition, configurationConversion)

      // No metric function yields an empty list, so nothing is inserted.
      val metrics = transformation.getMetrics(spark)
        .map(f => f(dataFrameModification))
        .getOrElse(Nil)

      metrics
        .foreach(metric => dataMetricRepository.insert(metric))

      // Becomes the repartition count below and so sets how many write tasks produce output files.
      // Spark rejects a count of zero.
      val filesInPartitionNumber = transformation.getFilesInPartitionNumber(fileSizeRange, partitionFiles)

      // Re-apply the configured schema to the transformed data
      val sqlContext = spark.getSparkSqlContext
      import sqlContext.implicits._

      // The row layout of the transformed data must match toStructType field by field, or creating
      // or writing the DataFrame fails.
      implicit val dataframeWithAppliedSchema = spark.getSparkSqlContext.
        createDataFrame(transformedParquetPartition.rdd, configurationConversion.toStructType)

      val repartitionedTransformedParquetPartition = dataframeWithAppliedSchema
        .repartition(filesInPartitionNumber)

      // Overwrite clears anything already under the temporary directory. partitionBy creates
      // name=value subdirectories beneath it, one level per configured partition field.
      repartitionedTransformedParquetPartition
        .write
        .mode(SaveMode.Overwrite)
        .partitionBy(configurationConversion.conversionPartitionFields.map(partitionField => partitionField.partitionName): _*)
        .parquet(transformationDirectories.tempDirectory)
    } finally {
      // Runs even when metrics or the write fail, so cached blocks are always released.
      transformedParquetPartition.unpersist()
    }
    logger.debug(s"Temporary data was written to directory=[${transformationDirectories.tempDirectory}]")

    // Originals are deleted only when every rename succeeded. On any failed rename the source
    // files are kept and the exception is logged and published like any other failure.
    if (moveTransformedDataToOutputDirectory(hdfsFileManager, transformationDirectories.tempDirectory, transformationDirectories.outputDirectory))
      deleteOriginalData(hdfsFileManager, partitionFiles)
    else
      // Caught by processPartitions, which logs it and publishes it as an error event.
      throw new Exception(s"Failed to move files from temporary directory into output directory")
  }

  /**
   * Keeps only files whose type is parquet, compared case-insensitively, so "PARQUET" and
   * "parquet" both pass.
   */
  private def getPartitionFiles(partitionManager: PartitionManager, partition: FileSystemPartition): Set[FileProperties] = {
    val partitionFiles = partitionManager.getPartitionFiles(partition)
    val parquetPartitionFiles = partitionFiles
      .filter(fileProperties => fileProperties.fileType.equalsIgnoreCase("parquet"))
    logger.debug(s"Partition=[$partition], NumberOfPartitionFiles=[${parquetPartitionFiles.size}],PartitionFiles=[${parquetPartitionFiles.map(_.fullFilename).mkString(",")}]")
    parquetPartitionFiles
  }

  private def readPartitionParquet(spark: Spark, configurationConversion: ConfigurationConversion, partitionFiles: Set[FileProperties]): DataFrame = {
    lazy implicit val sqlContext = spark.getSparkSqlContext

    logger.debug(s"Reading parquet files=[${partitionFiles.map(_.fullFilename).mkString(",")}]")
    // basePath makes Spark treat the data location as the table root, so key=value directory names
    // between it and the files are read as columns.
    sqlContext
      .read
      .option("basePath", configurationConversion.getDataLocation.toPath)
      .parquet(partitionFiles.map(_.fullFilename).toSeq: _*)
  }

  /**
   * Deletes the selected source files one by one, immediately rather than through any deferred
   * mechanism.
   */
  private def deleteOriginalData(hdfsFileManager: FileManager, partitionFiles: Set[FileProperties]): Unit = {
    partitionFiles
      .foreach(file => {
        // Only the selected files are removed. Files not chosen by getFilesToProcess stay in
        // place.
        hdfsFileManager.deleteFileNow(file.fullFilename)
        logger.debug(s"Deleted file=[${file.fullFilename}]")
      })
  }

  private def moveTransformedDataToOutputDirectory(hdfsFileManager: FileManager, temporaryDirectory: String, outputDirectory: String): Boolean = {
    // Lists recursively to reach files inside the subdirectories created by partitionBy. Names
    // starting with "_", such as Spark's _SUCCESS marker, are left behind.
    val filesToMove = hdfsFileManager
      .getFiles(temporaryDirectory, recursively = true)
      .filterNot(_.filename.startsWith("_"))

    // ACLs are copied from the output folder onto the files before renaming, so the files carry
    // them once they arrive.
    hdfsFileManager.copyAclFromFolderToFiles(filesToMove, outputDirectory)

    filesToMove
      .map(file => {
        // Each file goes directly into outputDirectory under its bare filename, dropping the
        // partitionBy subdirectory it was written into.
        val result = hdfsFileManager.rename(file.fullFilename, Seq(outputDirectory, file.filename).mkString("/"))
        if (result) logger.debug(s"Renamed file=[${file.filename}] from [$temporaryDirectory] to [$outputDirectory]")
        else logger.error(s"Error on rename of the file=[${file.filename}] from [$temporaryDirectory] to [$outputDirectory]")
        // Every rename is attempted even after one fails, and the fold returns false if any
        // failed. With no files to move it returns true.
        result
      })
      .fold(true)(_ && _)
  }

  private def getTemporaryDirectory(transformationName: String, dataLocation: ConfigurationConversionDataLocation, partition: FileSystemPartition): String = {
    // The same directory is reused for every partition of this transformation. That holds only
    // because the finally block deletes it after each partition and the write uses Overwrite.
    s"${dataLocation.getConvertingFolderRootLocation}/${transformationName}"
  }

  /**
   * Joins the location root and the partition path, e.g. root "/data/x" with partition path
   * "a=1/b=2" gives "/data/x/a=1/b=2".
   */
  private def getOutputDataPartitionDirectory(dataLocation: ConfigurationConversionDataLocation, partition: FileSystemPartition): String = {
    s"${dataLocation.toPath}/${partition.getPartitionPath}"
  }

}
