package com.ixvoza.bda.datasourcing.repository.hbase

import com.ixvoza.bda.datasourcing.domain.FeedConfigurationAudit
import com.ixvoza.bda.datasourcing.repository.FeedConfigurationAuditRepository
import com.ixvoza.bda.datasourcing.utils.HBaseUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

/**
  * This class implements FeedConfigurationAuditRepository interface.
  *
  * It contains methods to store FeedConfigurationAudit object as HBase table row
  *
  * @constructor  Create a new feed configuration Audit Repository with a optional configuration file.
  */
class HBaseFeedConfigurationAuditRepository(configurationFile: Option[String]) extends HBaseRepository(configurationFile) with FeedConfigurationAuditRepository {

  private val logger = LoggerFactory.getLogger(getClass)

  /**
   * Prefixed with the namespace by HBaseRepository to give the full table name.
   */
  override val tableName: String = "feed_configuration_audit"

  private val FeedConfigurationRowKey = "feed_configuration_row_key"
  private val User = "user"
  private val CreatedOn = "created_on"

  /**
    * This method creates and commits a timestamped Put operation
    * representing the given feed configuration audit row.
    *
    * @param feedConfigurationAudit The feed configuration object.
    */
  override def insert(feedConfigurationAudit: FeedConfigurationAudit): Unit = {
    val feedConfigurationTable = getTableFromHBaseConnection

    val put = createTimestampedPutOperationForRow(feedConfigurationAudit)

    try {
      feedConfigurationTable.put(put)
      logger.info(s"Added FeedConfiguration=[$feedConfigurationAudit]")
    } catch {
      // Failures are only logged. insert returns Unit, so callers cannot tell whether the row was
      // stored.
      case e: java.io.IOException =>
        logger.error(s"FeedConfiguration=[$feedConfigurationAudit]", e)
    } finally {
      feedConfigurationTable.close()
    }
  }

  /**
   * The cell version is the wall-clock time when the Put is built. The audit's own timestamp goes
   * separately into created_on.
   */
  protected def createTimestampedPutOperationForRow(feedConfigurationAudit: FeedConfigurationAudit): Put = {
    val rowKey = Bytes.toBytes(feedConfigurationAudit.getRowKey)
    val put = new Put(rowKey, new DateTime().getMillis)
    // Holds the audited configuration's row key as text, linking this audit row to that
    // configuration row.
    put.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Bytes.toBytes(FeedConfigurationRowKey), Bytes.toBytes(feedConfigurationAudit.feedConfigurationRowKey.getRowKey))
    put.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Bytes.toBytes(User), Bytes.toBytes(feedConfigurationAudit.user))
    put.addColumn(HBaseUtils.metadataColumnFamilyNameInBytes, Bytes.toBytes(CreatedOn), Bytes.toBytes(feedConfigurationAudit.timestamp.toString))
    put
  }

}
