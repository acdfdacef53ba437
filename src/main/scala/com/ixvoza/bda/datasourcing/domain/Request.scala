package com.ixvoza.bda.datasourcing.domain

import java.util.UUID

import com.ixvoza.bda.datasourcing.utils.Constants
import com.ixvoza.bda.datasourcing.utils.Constants.HBaseConfiguration
import org.joda.time.DateTime

import scala.util.Try

/**
  * When file name and checksum are known, the HBase rowKey is made up of four parts,
  * joined by the row key prefix separator:
  *
  * RowKey = FileName, Checksum, FileId, RequestId
  *
  * Otherwise the rowKey is the requestId alone.
  *
  * @param fileName - File name
  * @param checksum - File checksum
  * @param requestId - Unique identifier for record
  * @param fileId - UUID for file
  * @param configurationId - Id of the configuration for the file
  * @param filePath - Full path of file including file name
  * @param requestType - type of the request
  * @param createdOn - the timestamp, when the request got created
  * @param updatedOn - the timestamp, when the status of the request got updated last time
  * @param status - request status
  * @param retries - number of retries
  */
case class Request(fileName: Option[String] = None,
                   checksum: Option[String] = None,
                   requestId: UUID,
                   fileId: UUID,
                   configurationId: UUID,
                   filePath: String,
                   requestType: String,
                   createdOn: DateTime,
                   updatedOn: DateTime,
                   status: RequestStatus,
                   retries: Int) extends FormattedResponse with HBaseRow {

  /*
   *  Serialized form of the request, fields joined by the field separator.
   */
  val format: String = Array(requestId.toString, fileId.toString, configurationId.toString,
    filePath, requestType, FormattedResponse.formatDate(createdOn), FormattedResponse.formatDate(updatedOn),
    status.value, retries).mkString(FormattedResponse.fieldSeparator)

  override def toString(): String = s"FileName=[$fileName], RequestId=[$requestId], FileId=[$fileId]," +
    s" ConfigurationId=[$configurationId]," +
    s"FilePath=[$filePath], RequestType=[$requestType], CreatedOn=[$createdOn], UpdatedOn=[$updatedOn]," +
    s" Status=[$status], retries=[$retries]"

  /**
   * Both file name and checksum are needed for the composite key. If either is missing, the key is
   * the bare request id, which the row key parsers recognise because it has a single component.
   */
  override def getRowKey(): String = {
    if (fileName.isDefined && checksum.isDefined) {
      fileName.get.concat(HBaseConfiguration.RowKeyPrefixSeparator)
        .concat(checksum.get)
        .concat(HBaseConfiguration.RowKeyPrefixSeparator)
        .concat(fileId.toString)
        .concat(HBaseConfiguration.RowKeyPrefixSeparator)
        .concat(requestId.toString)
    } else {
      requestId.toString
    }
  }
}

object Request {

  /**
   * These indexes follow the concatenation order in getRowKey, so changing one means changing the
   * other.
   */
  val FileNamePositionInRowKey = 0
  val ChecksumPositionInRowKey = 1
  val FileIdPositionInRowKey = 2
  val RequestIdPositionInRowKey = 3

  def parse(serializedObject: String): Option[Request] = {
    var members = serializedObject.split(FormattedResponse.fieldSeparator)

    // six-field records: reuse createdOn as updatedOn, default status and retries
    if (members.length == 6) {
      members = members :+ members(5)
      members = members :+ RequestStatus.Ingested.value
      members = members :+ "0"
    }

      // Any failure, such as fewer than nine fields, a malformed UUID or date, or a non-numeric
      // retry count, yields None instead of throwing.
      Try {
        // The first field is read as a row key, so it may be either a bare request id or the
        // four-part composite key.
        Request(fileName = getFileNameFromRowKey(members(0)),
          checksum = getChecksumFromRowKey(members(0)),
          requestId = getRequestIdFromRowKey(members(0)),
          fileId = UUID.fromString(members(1)),
          configurationId = UUID.fromString(members(2)),
          filePath = members(3),
          requestType = members(4),
          createdOn = FormattedResponse.parseDate(members(5)),
          updatedOn = FormattedResponse.parseDate(members(6)),
          status = RequestStatus.getStatus(members(7)),
          retries = members(8).toInt)
      }.toOption
  }

  def getFileNameFromRowKey(rowKey: String): Option[String] = {
    // String.split treats the separator as a regular expression, and a file name or checksum that
    // contains it shifts every component position.
    val components = rowKey.split(Constants.HBaseConfiguration.RowKeyPrefixSeparator)
    components.length match {
      case 1 => None
      case _ => Some(components(FileNamePositionInRowKey))
    }
  }

  def getChecksumFromRowKey(rowKey: String): Option[String] = {
    val components = rowKey.split(Constants.HBaseConfiguration.RowKeyPrefixSeparator)
    components.length match {
      case 1 => None
      case _ => Some(components(ChecksumPositionInRowKey))
    }
  }

  def getRequestIdFromRowKey(rowKey: String): UUID = {
    val components = rowKey.split(Constants.HBaseConfiguration.RowKeyPrefixSeparator)
    val requestId = components.length match {
      // Without separators the whole key is the request id. A composite key with fewer than four
      // components throws here.
      case 1 => rowKey;
      case _ => components(RequestIdPositionInRowKey)
    }
    UUID.fromString(requestId)
  }
}
