/*
 * Reads typed values from the "metadata" column family of an HBase Result and takes the request
 * id, file name and checksum from its row key. Each column getter goes through one of two private
 * getColumnValue overloads: a missing cell yields a default (empty string, None, zero or a value
 * the caller passes), or null where no default is given. The row-key getters split the row on
 * RowKeyPrefixSeparator and treat a key of one or two parts as having no file name or checksum.
 */
package com.ixvoza.bda.datasourcing.utils

import java.sql.Timestamp
import java.util.UUID

import com.ixvoza.bda.datasourcing.domain.{Request, RequestStatus}
import com.ixvoza.bda.datasourcing.utils.Constants.HBaseConfiguration.RowKeyPrefixSeparator
import org.apache.hadoop.hbase.client.Result
import org.apache.hadoop.hbase.util.Bytes
import org.joda.time.DateTime
import org.joda.time.format.{DateTimeFormatter, ISODateTimeFormat}

/**
  * Wraps HBase utilities
  */
object HBaseUtils {

  val metadataColumnFamilyName = "metadata"
  val metadataColumnFamilyNameInBytes = Bytes.toBytes(metadataColumnFamilyName)

  /**
   * Bytes are decoded with the platform default charset. A missing cell gives an empty string.
   */
  def getString(result: Result, columnName: String) = getColumnValue(result, columnName, (x: Array[Byte]) => new String(x), "")

  def getOptionalString(result: Result, columnName: String) = getColumnValue(result, columnName, (x: Array[Byte]) => Some(new String(x)), None)

  /**
   * A cell that holds text that is not a number throws NumberFormatException instead of giving
   * None.
   */
  def getOptionalInt(result: Result, columnName: String) = getColumnValue(result, columnName, (x: Array[Byte]) => Some(new String(x).toInt), None)

  def getInt(result: Result, columnName: String) = getColumnValue(result, columnName, (x: Array[Byte]) => new String(x).toInt, 0)

  def getLong(result: Result, columnName: String) = getColumnValue(result, columnName, (x: Array[Byte]) => new String(x).toLong, 0L)

  def getDateTime(result: Result, columnName: String) = getColumnValue(result, columnName, (value: Array[Byte]) => new DateTime(new String(value)))

  /**
   * The value must be an ISO date-time with milliseconds and an offset, or parseMillis throws. A
   * missing cell gives null.
   */
  def getTimestamp(result: Result, columnName: String) = getColumnValue(result, columnName, (value: Array[Byte]) => {
    val dateTimeFormatter: DateTimeFormatter = ISODateTimeFormat.dateTime
    new Timestamp(dateTimeFormatter.parseMillis(new String(value)))
  })

  def getUUID(result: Result, columnName: String) = getColumnValue(result, columnName, (value: Array[Byte]) => UUID.fromString(new String(value)))

  def getDateTimeOrDefault(result: Result, columnName: String, defaultDateTime:DateTime) = getColumnValue(result, columnName, (value: Array[Byte]) => new DateTime(new String(value)), defaultDateTime)

  def getStatusOrDefault(result: Result, columnName: String, defaultStatus:RequestStatus) = getColumnValue(result, columnName, (value: Array[Byte]) => RequestStatus.getStatus(new String(value)), defaultStatus)

  /**
   * A missing cell reaches here as an empty string, so a missing, empty or whitespace-only value
   * all return defaultString.
   */
  def getStringOrDefault(result: Result, columnName: String, defaultString: String) = {
    val stringValue = getString(result, columnName)
    if (stringValue.trim.isEmpty) {
      defaultString
    } else {
      stringValue
    }
  }

  private def getColumnValue[T](result: Result, columnName: String, converter: (Array[Byte]) => T, default: T) = {
    Option(result.getValue(metadataColumnFamilyNameInBytes, Bytes.toBytes(columnName))).map(converter).getOrElse(default)
  }

  /**
   * The Null <:< T evidence limits T to types that can be null, so orNull can return null for a
   * missing cell.
   */
  private def getColumnValue[T](result: Result, columnName: String, converter: (Array[Byte]) => T)(implicit ev: Null <:< T) = {
    Option(result.getValue(metadataColumnFamilyNameInBytes, Bytes.toBytes(columnName))).map(converter).orNull(ev)
  }

  def getRequestFileNameFromRowKey(result: Result): Option[String] = {
    // Keys of three or more parts are indexed by the position constants on Request.
    val rowKeyArray = new String(result.getRow).split(RowKeyPrefixSeparator)
    rowKeyArray.length match {
      // a request id alone, followed in history rows by their creation time
      case 1 | 2 => None
      case _ => Some(rowKeyArray(Request.FileNamePositionInRowKey))
    }
  }

  def getChecksumFromRowKey(result: Result): Option[String] = {
    val rowKey = new String(result.getRow)
    val components = rowKey.split(RowKeyPrefixSeparator)
    components.length match {
      case 1 | 2 => None
      case _ => Some(components(Request.ChecksumPositionInRowKey))
    }
  }

  def getRequestIdFromRowKey(result: Result): UUID = {
    val rowKey = new String(result.getRow)
    val rowKeyArray = rowKey.split(RowKeyPrefixSeparator)
    val requestId = rowKeyArray.length match {
      // A key of the request id alone (and the creation time in history rows) starts with the id.
      // UUID.fromString throws if it is not a UUID.
      case 1 | 2 => rowKeyArray.head
      case _ => rowKeyArray(Request.RequestIdPositionInRowKey)
    }
    UUID.fromString(requestId)
  }
}
