/*
 * Stores Event objects as rows of the "event" HBase table and rebuilds them from those rows.
 * insert packs every field into one Put in the metadata column family and writes only the optional
 * fields that are present. get fetches a row, and convert turns it back into an Event through the
 * HBaseUtils readers. The column-name constants tie writing and reading together. Each call opens
 * its own table from hbaseConnection and closes it in finally, and an IOException is logged and
 * becomes false or None.
 */
package com.ixvoza.bda.datasourcing.repository.hbase

import com.ixvoza.bda.datasourcing.domain.Event
import com.ixvoza.bda.datasourcing.repository.EventRepository
import com.ixvoza.bda.datasourcing.utils.HBaseUtils
import org.apache.hadoop.hbase.client.{Get, Put, Result}
import org.apache.hadoop.hbase.util.Bytes
import org.joda.time.{DateTime, DateTimeZone}
import org.slf4j.{Logger, LoggerFactory}

import scala.language.implicitConversions

/**
  * This class implements EventRepository interface.
  *
  * It contains methods to store [[Event]] object as HBase table row and to retrieve [[Event]] object from row of HBase table.
  *
  *@constructor  Create a new Event Rrepository with a optional configuration file.
  */
class HBaseEventRepository(configurationFile: Option[String]) extends HBaseRepository(configurationFile) with EventRepository {

  private val logger: Logger = LoggerFactory.getLogger(getClass)

  /**
   * These implicit conversions let addColumn take String qualifiers and values directly, so each
   * column below is stored as UTF-8 text.
   */
  implicit def stringToBytes(s: String): Array[Byte] = Bytes.toBytes(s)

  /**
   * An Int is stored as its decimal text, not as a 4-byte binary value, so 7 becomes the bytes of
   * "7".
   */
  implicit def intToBytes(s: Int): Array[Byte] = Bytes.toBytes(s.toString)

  /**
   * The DateTime is shifted to UTC before toString, so the stored text carries a UTC offset
   * whatever zone the value had.
   */
  implicit def dateTimeToBytes(s: DateTime): Array[Byte] = Bytes.toBytes(s.withZone(DateTimeZone.UTC).toString)

  override val tableName: String = "event"

  /**
   * These qualifiers are shared by insert and convert, so renaming one stops existing rows from
   * being read back under that name.
   */
  private val SparkId = "spark_id"
  private val Node = "node"
  private val ConversionUser = "conversion_user"
  private val BdaVersion = "bda_version"
  private val OpType = "op_type"
  private val EventName = "event_name"
  private val ConfigId = "config_id"
  private val ConfigValue = "config_value"
  private val FileId = "file_id"
  private val FilePath = "file_path"
  private val Timestamp = "timestamp"
  private val NodeName = "node_name"
  private val Level = "level"
  private val Year = "year"
  private val Month = "month"
  private val Day = "day"

  def insert(event: Event): Boolean = {
    val eventTable = hbaseConnection.getTable(hbaseTableName)
    // Every cell gets the event's creation time in millis as its HBase version, not the write
    // time. Inserting the same row key with the same createdOn again replaces those cell versions.
    val putRequest = new Put(event.getRowKey, event.createdOn.getMillis)
    putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, SparkId, event.sparkId)
    putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Node, event.node)
    putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, ConversionUser, event.user)
    putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, BdaVersion, event.bdaVersion)
    putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, OpType, event.opType)
    putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, EventName, event.eventName)
    // UUIDs are stored as their string form, and convert reads them back with getUUID.
    putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, ConfigId, event.configurationId.toString)
    putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, ConfigValue, event.configValue)
    putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, FileId, event.fileId.toString)
    putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, FilePath, event.filePath)
    // createdOn.toString is a String, so stringToBytes applies here instead of dateTimeToBytes,
    // and the text keeps its original zone offset.
    putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Timestamp, event.createdOn.toString)
    // Optional fields are written only when defined, so a None leaves no column at all, and
    // convert reads such columns back as optional values.
    event.level.foreach(
      level => putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Level, level)
    )
    event.nodeName.foreach (
      nodeName => putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, NodeName, nodeName)
    )
    event.year.foreach (
      year => putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Year, year)
    )
    event.month.foreach (
      month => putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Month, month)
    )
    event.day.foreach (
      day => putRequest.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Day, day)
    )

    // The put sits inside try so the table is closed on every path. Only an IOException is turned
    // into false, and any other exception propagates after the close.
    try {
      eventTable.put(putRequest)
      logger.info(s"Added Event=[$event]")
      true
    } catch {
      case e: java.io.IOException =>
        logger.error(s"Failed to add event=[$event] due to IOException=[$e]")
        false
    } finally {
      eventTable.close()
    }
  }

  /**
    * This method retrieves the row of event table as Event object.
    *
    * @param rowKey The key of the row to be fetched.
    * @return The Event object wrapped in Option.
    */
  override def get(rowKey: String): Option[Event] = {
    val eventTable = hbaseConnection.getTable(hbaseTableName)
    try {
      val result = eventTable.get(new Get(Bytes.toBytes(rowKey)))
      logger.info(s"Get event=[$rowKey]")
      // A missing row comes back as an empty result
      if (result.isEmpty) None else Some(convert(result))
    } catch {
      case e: java.io.IOException =>
        logger.error(s"Event rowKey=[$rowKey], IOException=[$e]")
        None
    } finally {
      eventTable.close()
    }
  }

  private def convert(result: Result): Event = {

    // The event id is recovered from the row key bytes rather than from a column.
    val eventId = new String(result.getRow)
    val sparkId = HBaseUtils.getString(result, SparkId)
    val node = HBaseUtils.getString(result, Node)
    val user = HBaseUtils.getString(result, ConversionUser)
    val bdaVersion = HBaseUtils.getString(result, BdaVersion)
    // The op_type column fills the constructor argument named stageType.
    val stageType = HBaseUtils.getString(result, OpType)
    val name = HBaseUtils.getString(result, EventName)
    val configurationId = HBaseUtils.getUUID(result, ConfigId)
    val configValue = HBaseUtils.getString(result, ConfigValue)
    val fileId = HBaseUtils.getUUID(result, FileId)
    val filePath = HBaseUtils.getString(result, FilePath)
    // createdOn is parsed from the timestamp text column, not from the cell version set by insert.
    val createdOn = HBaseUtils.getDateTime(result, Timestamp)
    val level = HBaseUtils.getOptionalString(result, Level)
    val nodeName = HBaseUtils.getOptionalString(result, NodeName)
    // Year, month and day were written as decimal text by intToBytes.
    val year = HBaseUtils.getOptionalInt(result, Year)
    val month = HBaseUtils.getOptionalInt(result, Month)
    val day = HBaseUtils.getOptionalInt(result, Day)

    new Event(eventId, sparkId, node, user, bdaVersion, stageType, name, configurationId, configValue, fileId,
      filePath, createdOn, level, nodeName, year, month, day)
  }
}
