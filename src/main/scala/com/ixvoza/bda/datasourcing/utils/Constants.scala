package com.ixvoza.bda.datasourcing.utils

import java.nio.charset.{Charset, StandardCharsets}
import java.nio.file.{Path, Paths}
import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion.configuration.DigitalStorageSizeUtil
import org.apache.hadoop.hbase.util.Bytes

/**
  * In this class will all the constants used on the project be placed.
  */
object Constants {

  val ProjectName: String = "bda-core"

  val EmptyUUID = new UUID(0, 0)

  val DefaultMinimumNumberOfFilesInEachSparkJob = 10

  val DefaultEncoding: Charset = StandardCharsets.UTF_8

  val OverwriteFlag = "overwrite"

  val DefaultNumParallelYarnJobs = 1

  val DefaultMaxNumConcurrentFilesManagedOnSparkDriver = 30

  /**
   * This is an absolute local path, not an HDFS path.
   */
  val DefaultTmpFolderCreationJsonJobsLoads: Path = Paths.get("/var/tmp/")

  val EmptyString: String = ""

  val SparkBinaryName: String = "spark2-submit"

  object InputFileSelectionCriteria {
    val MinimumNumberOfFilesSelectionCriteria = "MinimumNumberOfFiles"
    val MaxNumberOfFilesInTheSameSparkJob = "MaxNumberOfFilesInTheSameSparkJob"
  }

  /**
    * This Object contains all properties string used on the data conversion configuration file.
    */
  object DataConversionProperties {

    val ClearAllOutputDataWhenNewFileConverted = "clear_all_output_data_when_new_file_converted"

    /**
     * This key is camel case, unlike most keys here, and must match the file exactly.
     */
    val DeleteInputDataAfterSuccessfulConversion = "DeleteInputDataAfterSuccessfulConversion"

    val HiveTableNameProperty = "HiveTableName"

    val InputFilePartitionFactor = "input_file_partition_factor"

    val NetcamMetricsRefFilePath = "netcamMetricsRefFilePath"

    /**
     * The configuration key is "contains_header", whatever the constant is called.
     */
    val ExcludeHeader = "contains_header"

    val DataConversionMetricName: String = "CONVERSION"

  }

    /**
      * This Object contains all properties string used on the data ingestion configuration file.
      */
    object DataIngestionProperties {

      val ConcatenatedOutputFileNamePropertyName = "concatenated_output_filename"

      val MinimumNumberOfInputFilesPropertyName = "minimum_number_of_input_files"

      val MinimumSizeOfInputFilesPropertyName = "minimum_size_of_input_files"

      val OutputCompressionFormat = "output_compression_format"

      val InputFilenameRegex = "input_filename_regex"

      val ArchiveFileLocalFilesystem = "archive_file_local_filesystem"

      val ConcatenationFileSeparator = "concatenation_file_separator"

      /**
       * This key is camel case and must be spelled exactly so in the configuration file.
       */
      val HdfsArchiveDestinationPath = "hdfsArchiveDestinationPath"

      /**
       * Both extensions include the leading dot, so they can be appended directly to a file name.
       */
      val EncryptedExtension = ".gpg"

      val ChecksumExtension = ".checksum"

    }

  object HiveTables {
    val DataQualityMetricTableName = "datasourcing_metric_dataquality"
    val ConversionMetricTableName = "datasourcing_metric_conversion"
  }

  /**
    * This Object contains all properties string used on the HBase configuration file.
    */
  object HBaseConfiguration {
    val HBaseSiteFilePath = "hbase.site.file.path"

    val RowKeyPrefixSeparator = "/"

    /**
     * Encoded once here so row key building reuses the same byte array.
     */
    val RowKeyPrefixSeparatorBytes = Bytes.toBytes(RowKeyPrefixSeparator)

    val MetadataColumnFamilyName = "metadata"

  }

  /**
    * This object contains all the static fields/properties in the conversion output format.
    */
  object ConversionSchemaStaticFields {

    /**
      * The processed at data property.
      */
    val ProcessedAt = "service_processed_at"

    val FileId = "service_file_id"

    val HashCode = "service_row_hash"
  }

  object ManifestProperties {

    val BdaVersion = "Bda-Version"
  }

  object ExternalPropertiesMap {

    val Host = "HOST"

    val User = "USER"

  }

  object ConsolidateProperties {

    /**
     * These sizes are parsed from strings when ConsolidateProperties is first accessed.
     */
    val DefaultMinFileSize = DigitalStorageSizeUtil.bytes("256M")

    val DefaultMaxFileSize = DigitalStorageSizeUtil.bytes("1G")

    val HDFSMinimumFileSize = DigitalStorageSizeUtil.bytes("64M")

    val MinimumNumberOfSmallFiles = 4
  }

}
