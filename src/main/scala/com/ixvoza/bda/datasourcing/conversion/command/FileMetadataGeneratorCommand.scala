/*
 * Builds metadata and ingestion request records for datalake files in one of two modes, which
 * execute picks from the configuration. In generate mode, each file under the initial path gets a
 * new FileMetadata and a Request with status Ingested. The metadata holds the file's partition
 * path and a date taken from its year/month/day/hour segments, or else its last-modified time. In
 * ingest mode, FileMetadata and Request files already written under an HDFS path are read back and
 * saved through the services, and the stored files for that id are deleted once the request is
 * added. The services and file manager come from the Scaldi injector when the command is built.
 */
package com.ixvoza.bda.datasourcing.conversion.command

import java.util.UUID

import com.ixvoza.bda.datasourcing.command.Command
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.domain._
import com.ixvoza.bda.datasourcing.file.{FileManager, FileProperties}
import com.ixvoza.bda.datasourcing.service.{FileMetadataService, RequestService}
import com.ixvoza.bda.datasourcing.utils.Constants
import org.apache.hadoop.fs.Path
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}

/**
 * Command to generate and save metadata of the files in the datalake.
 *
 * @param commandLineParameters the [[ConversionCommandLineParameters]]
 * @param injector              the Scaldi injector
 */
class FileMetadataGeneratorCommand(commandLineParameters: ConversionCommandLineParameters)(implicit val injector: Injector) extends Command with Injectable {
  private val logger = LoggerFactory.getLogger(getClass)
  /**
   * Resolved from the injector at construction, so a FileManager binding must exist before the
   * command is created.
   */
  private val hdfsFileManager = inject[FileManager]

  private val fileMetadataService = inject[FileMetadataService]
  private val requestService = inject[RequestService]

  /**
   * Generate and save metadata of the files in the datalake or ingest the metadata saved previously in the datalake.
   *
   * @return a [[com.ixvoza.bda.datasourcing.domain.Status.Ok.type]] if the [[FileMetadata]] and [[Request]] files have been saved and
   *         a [[Status.Error]] in other cases
   */
  override def execute(): Status = {
    val fileMetadataConfiguration = commandLineParameters.fileMetadataGeneratorConfiguration
    val initialPath = fileMetadataConfiguration.fileMetadataGeneratorInitialPath
    val hdfsPath = fileMetadataConfiguration.fileMetadataGeneratorHdfsPath

    // Exactly one of the two paths must be set; both or neither lead to Status.Error. For example,
    // initialPath=Some("/data") with hdfsPath=None chooses generation.
    if (initialPath.isDefined && !hdfsPath.isDefined) {
      val configurationId = fileMetadataConfiguration.fileMetadataGeneratorConfigurationId
      // A missing id throws IllegalArgumentException here instead of returning Status.Error.
      require(configurationId.isDefined, "the ConfigurationId is not defined")
      generateMetadata(configurationId, initialPath)
      Status.Ok
    } else if (hdfsPath.isDefined && !initialPath.isDefined) {
      ingestMetadata(hdfsPath)
      Status.Ok
    } else Status.Error(s"Can't execute the FileMetadataGeneratorCommand: InitialPath=[${initialPath}], HdfsPath=[${hdfsPath}]")
  }

  private def generateMetadata(configurationId: Option[UUID], initialPath: Option[String]): Unit = {
    val fileList = hdfsFileManager.getFiles(initialPath.get, true)
    logger.info(s"Found [${fileList.length}] files to import in the directory [${initialPath.getOrElse("")}].")

    fileList.foreach { file =>
      logger.info(s"Found file [${file.fullFilename}]")

      // For "/lake/year=2021/month=03/f.csv" this gives "year=2021/month=03".
      val partitionsPath = parsePartitionsPath(file)
      val fileMetadata = createFileMetadata(configurationId, file, partitionsPath)

      createRequest(configurationId, file, fileMetadata)
    }
  }

  private def ingestMetadata(initialPath: Option[String]): Unit = {
    // Stored metadata files sit in a subdirectory named after FileMetadata's formatted class name.
    val fileList = hdfsFileManager.getFiles(initialPath.get.concat(s"/${FormattedResponse.formattedClassName(FileMetadata.getClass)}"), true)
    logger.info(s"Found [${fileList.length}] files to import in the directory [${initialPath.getOrElse("")}].")

    fileList.foreach { file =>
      logger.info(s"Found file [${file.fullFilename}]")

      // Only the first line is read, and it must parse, because .get throws on None.
      val fileMetadata = FileMetadata.parse(hdfsFileManager.readFileLines(new Path(file.fullFilename)).next())
      fileMetadataService.saveFileMetadata(fileMetadata.get)
      logger.info(s"Saved MetadataFile [${file.fullFilename}]")

      // The Request file is found by the same fileId under the Request-named subdirectory, so the
      // two stored files must share that id.
      val fileRequest = hdfsFileManager.readFileLines(new Path(initialPath.get.concat(s"/${FormattedResponse.formattedClassName(Request.getClass)}/${fileMetadata.get.fileId}"))).next()

      // Passing the path makes addRequest delete the stored files once the request is accepted.
      addRequest(Request.parse(fileRequest).get, initialPath)
    }
  }

  /**
   * Add a [[Request]] to the database
   *
   * @param request     the [[Request]] to be added
   * @param initialPath the path
   */
  def addRequest(request: Request, initialPath: Option[String]): Unit = {
    val requestAdded = requestService.addRequest(request)

    // If the request service refuses the request, nothing is deleted and the stored files stay
    // where they are.
    if (requestAdded) {
      logger.debug(s"Added Request=[${request}]")
      // Generation passes None, so only ingestion removes the FileMetadata, Request and
      // RequestHistory files.
      if (initialPath.isDefined) {
        hdfsFileManager.deleteFile(initialPath.get.concat(s"/${FormattedResponse.formattedClassName(FileMetadata.getClass)}/${request.fileId}"))
        hdfsFileManager.deleteFile(initialPath.get.concat(s"/${FormattedResponse.formattedClassName(Request.getClass)}/${request.fileId}"))
        hdfsFileManager.deleteFile(initialPath.get.concat(s"/${FormattedResponse.formattedClassName(RequestHistory.getClass)}/${request.fileId}"))
        logger.debug(s"Deleted FileMetadata, Request and RequestHistory with id=[${request.fileId}]")
      }
    }
    else logger.error(s"Request not added. Request=[${request}]")
  }

  def createFileMetadata(configurationId: Option[UUID], file: FileProperties, partitionsPath: String): FileMetadata = {
    // A fresh random id is made on every call, so generating twice over the same files creates
    // separate records.
    val fileId = UUID.randomUUID()
    new FileMetadata(fileId,
      configurationId.getOrElse(Constants.EmptyUUID),
      file.filename,
      file.fileType,
      file.fileSize,
      file.path,
      partitionsPath,
      None,
      parsePartitionsDateOrLastModifiedDate(file)
    )
  }

  private def createRequest(configurationId: Option[UUID], file: FileProperties, fileMetadata: FileMetadata): Unit = {
    // The request is added only when saveFileMetadata returns a value; otherwise it is dropped
    // without a log entry.
    val requestId = UUID.randomUUID()
    // createdOn and updatedOn share this one timestamp.
    val creationDate = new DateTime()
    val request = Request(requestId = requestId,
      fileId = fileMetadata.fileId,
      configurationId = configurationId.getOrElse(Constants.EmptyUUID),
      filePath = file.path,
      requestType = RequestType.Ingestion,
      createdOn = creationDate,
      updatedOn = creationDate,
      status = RequestStatus.Ingested,
      retries = 0
    )
    // Add FileMetadata
    if (fileMetadataService.saveFileMetadata(fileMetadata).isDefined) {
      // Add request
      addRequest(request, None)
    }
  }

  // Keeps the "name=value" directory segments of the file's path
  private def parsePartitionsPath(file: FileProperties): String = {
    val segments = file.fullFilename.split("/")
    // dropRight(1) removes the filename, so a name such as "a=b.csv" is not taken as a partition.
    segments.dropRight(1).filter(elem => elem.contains("=")).mkString("/")
  }

  private def parsePartitionsDateOrLastModifiedDate(file: FileProperties): DateTime = {
    val partitionsPath = parsePartitionsPath(file)

    val year = getPartitionValue(partitionsPath, "year")
    val month = getPartitionValue(partitionsPath, "month")
    val day = getPartitionValue(partitionsPath, "day")
    // A missing hour yields 0, so the date falls at hour zero.
    val hour = getPartitionValue(partitionsPath, "hour")

    try {
      // Any missing or non-numeric year, month or day falls back to lastModifiedOn. Out-of-range
      // values such as month=13 make Joda throw, and they fall back the same way.
      if (year <= 0 || month <= 0 || day <= 0) throw new Exception("Invalid date values from partition path")

      // Only year, month, day and hour are set, so minutes, seconds and milliseconds come from the
      // current time.
      new DateTime()
        .withYear(year)
        .withMonthOfYear(month)
        .withDayOfMonth(day)
        .withHourOfDay(hour)
    } catch {
      case e: Exception => file.lastModifiedOn
    }
  }

  // Returns 0 when the partition is missing or its value is not a number
  private def getPartitionValue(partitionsPath: String, partitionName: String): Int = {
    try {
      val partitions = partitionsPath
        .split("/")
        .map {
          partition =>
            // A segment without "=" maps to itself on both sides. An empty path gives the single
            // pair "" -> "", so every lookup returns 0.
            val splits = partition.split("=")
            // Values stay text, so a non-numeric segment such as "country=es" only makes its own
            // lookup return 0; "country=es/year=2021" still gives year 2021.
            splits.head -> splits.last
        }

      // If a partition name repeats, the first match wins.
      partitions.find(_._1 == partitionName).map(_._2.toInt).getOrElse(0)
    } catch {
      case e: Exception => 0
    }
  }

}
