package com.ixvoza.bda.datasourcing.domain

import java.util.UUID

import org.joda.time.DateTime

import scala.util.{Failure, Success, Try}

/**
 * File Metadata (stored to HBase)
 *
 * @param fileId          Row unique identifier
 * @param configurationId Configuration identifier
 * @param fileName        File name
 * @param fileType        File type / extension
 * @param fileSize        File size (bytes)
 * @param filePath        File path
 * @param filePartitions  Partitions
 * @param checksum        File checksum
 * @param createdOn       File created on (timestamp)
 */
case class FileMetadata(fileId: UUID,
                        configurationId: UUID,
                        fileName: String,
                        fileType: String,
                        fileSize: Long,
                        filePath: String,
                        filePartitions: String,
                        checksum: Option[String] = None,
                        createdOn: DateTime) extends Metadata with FormattedResponse with HBaseRow {
  override def toString(): String = {
    s"FileId=[$fileId], " +
      s"FileName=[$fileName], FileType=[$fileType], FileSize=[$fileSize], FilePath=[$filePath], " +
      s"FilePartitions=[$filePartitions], checksum=[${checksum.getOrElse("NONE")}], CreatedOn=[$createdOn]"
  }

  /**
   * Field order here must match the indices read in parse. The checksum is not written, so a
   * parsed copy always has None.
   */
  override def format(): String =
    Array(
      fileId.toString,
      configurationId.toString,
      fileName,
      fileType,
      fileSize.toString,
      filePath,
      filePartitions,
      FormattedResponse.formatDate(createdOn)
    ).mkString(FormattedResponse.fieldSeparator)

  /**
   * Rows are keyed by the file id alone.
   */
  override def getRowKey(): String = fileId.toString
}

object FileMetadata {
  /**
   * Returns None when there are fewer than eight fields, a UUID is malformed, the size is not
   * numeric or the date won't parse. Fields past the eighth are ignored.
   */
  def parse(serializedObject: String): Option[FileMetadata] = {
    val members = serializedObject.split(FormattedResponse.fieldSeparator)
    Try {
      FileMetadata(
        UUID.fromString(members(0)),
        UUID.fromString(members(1)),
        members(2),
        members(3),
        members(4).toLong,
        members(5),
        members(6),
        createdOn = FormattedResponse.parseDate(members(7))
      )
    } match {
      case Success(metadata) => Some(metadata)
      case Failure(_) => None
    }
  }
}
