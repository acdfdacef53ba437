/*
 * Stores and reads feed configurations as rows of an HBase table, with every field written as a
 * string column in the metadata column family. insert builds a timestamped Put from a
 * FeedConfiguration and writes it. get rebuilds the row key from id, path and type, fetches that
 * row and maps it back into a FeedConfiguration. Each call opens its own Table and closes it in
 * finally. IOExceptions are only logged: insert then returns normally and get returns None.
 */
package com.ixvoza.bda.datasourcing.repository.hbase

import java.io.IOException
import java.util.UUID

import com.ixvoza.bda.datasourcing.domain.{FeedConfiguration, FeedConfigurationRowKey}
import com.ixvoza.bda.datasourcing.repository.FeedConfigurationRepository
import com.ixvoza.bda.datasourcing.tools.FeedConfigurationType.FeedConfigurationType
import com.ixvoza.bda.datasourcing.utils.HBaseUtils
import org.apache.hadoop.hbase.client._
import org.apache.hadoop.hbase.util.Bytes
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import org.slf4j.LoggerFactory

class HBaseFeedConfigurationRepository(configurationFile: Option[String]) extends HBaseRepository(configurationFile) with FeedConfigurationRepository {

  private val logger = LoggerFactory.getLogger(this.getClass)

  override val tableName = "feed_configuration"

  /**
   * These qualifiers are used both for writing in createTimestampedPutOperationForRow and for
   * reading in mapResultToObject, so renaming one makes existing rows unreadable by that column.
   */
  private val ConfigurationID = "configuration_id"
  private val FilePath = "file_path"
  private val Enabled = "enabled"
  private val ConfigurationType = "configuration_type"
  private val CreatedOn = "created_on"

  override def insert(feedConfiguration: FeedConfiguration): Unit = {
    val feedConfigurationTable: Table = getTableFromHBaseConnection
    val put = createTimestampedPutOperationForRow(feedConfiguration)
    try {
      feedConfigurationTable.put(put)
      logger.info(s"Added FeedConfiguration=[$feedConfiguration]")
    } catch {
      // The caller is not told the write failed; only the log shows it.
      case exception: IOException => logger.error(s"FeedConfiguration=[$feedConfiguration]", exception)
    } finally {
      feedConfigurationTable.close()
    }
  }

  protected def createTimestampedPutOperationForRow(feedConfiguration: FeedConfiguration): Put = {
    // The cell version is the current wall-clock time in milliseconds, not the configuration's own
    // timestamp; that value is stored separately in the created_on column.
    val put = new Put(Bytes.toBytes(feedConfiguration.getRowKey), new DateTime().getMillis)
    // Values are stored through toString, so enabled becomes the text true or false and
    // mapResultToObject parses it back with toBoolean.
    put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, ConfigurationID.getBytes, Bytes.toBytes(feedConfiguration.configurationId.toString))
    put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, FilePath.getBytes, Bytes.toBytes(feedConfiguration.filePath))
    put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, Enabled.getBytes, Bytes.toBytes(feedConfiguration.enabled.toString))
    put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, ConfigurationType.getBytes, Bytes.toBytes(feedConfiguration.configurationType.toString))
    // Prints the full ISO date-time with milliseconds and zone offset, and HBaseUtils.getTimestamp
    // reads this text back.
    val formattedDateTimeString = ISODateTimeFormat.dateTime().print(feedConfiguration.timestamp.getTime)
    logger.debug(s"formattedDateTimeString=$formattedDateTimeString")
    put.addColumn(HBaseUtils.metadataColumnFamilyName.getBytes, CreatedOn.getBytes, Bytes.toBytes(formattedDateTimeString))
    put
  }

  override def get(configurationId: UUID, filePath: String, configurationType: FeedConfigurationType): Option[FeedConfiguration] = {
    val feedConfigurationTable: Table = getTableFromHBaseConnection
    try {
      val get = createGetOperation(configurationId, filePath, configurationType)
      // A missing row comes back as an empty result
      val feedConfiguration = Some(feedConfigurationTable.get(get)).filterNot(_.isEmpty).map(mapResultToObject)
      logger.info(s"Get configurationId=[$configurationId] and filePath=[$filePath]: [$feedConfiguration]")
      feedConfiguration
    } catch {
      // An IOException also gives None; other exceptions propagate after the table is closed.
      case exception: IOException =>
        logger.error(s"Get configurationId=[$configurationId] and filePath=[$filePath]", exception)
        None
    } finally {
      feedConfigurationTable.close()
    }
  }

  /**
   * For get to find a row, this key must equal the one insert used, built here from
   * configurationId, filePath and configurationType.
   */
  protected def createGetOperation(configurationId: UUID, filePath: String, configurationType: FeedConfigurationType): Get = {
    val rowKey = FeedConfigurationRowKey(configurationId, filePath, configurationType).getRowKey
    new Get(Bytes.toBytes(rowKey))
  }

  protected def mapResultToObject(result: Result): FeedConfiguration = {
    val configurationId = HBaseUtils.getUUID(result, ConfigurationID)
    val filePath = HBaseUtils.getString(result, FilePath)
    val enabledString = HBaseUtils.getString(result, Enabled)
    // An empty enabled value reads as false. Any text other than true or false makes toBoolean
    // throw, and get does not catch that because it is not an IOException.
    val enabled = if(enabledString=="") false else enabledString.toBoolean
    // withName throws NoSuchElementException for a stored type name the enumeration does not know.
    val configurationType = com.ixvoza.bda.datasourcing.tools.FeedConfigurationType.withName(HBaseUtils.getString(result, ConfigurationType))
    val timestamp = HBaseUtils.getTimestamp(result, CreatedOn)
    FeedConfiguration(configurationId, filePath, enabled, configurationType, timestamp)
  }

}
