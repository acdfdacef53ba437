/*
 * Builds the HBase row key for a feed configuration by joining id, file path and type with the
 * configured separator, as a string or as bytes.
 */
package com.ixvoza.bda.datasourcing.domain

import java.util.UUID

import com.ixvoza.bda.datasourcing.tools.FeedConfigurationType.FeedConfigurationType
import com.ixvoza.bda.datasourcing.utils.Constants
import org.apache.hadoop.hbase.util.Bytes

case class FeedConfigurationRowKey(configurationId: UUID,
                                   filePath: String,
                                   configurationType: FeedConfigurationType) extends HBaseRow {

  /**
   * The order is id, then path, then type, so rows for one configuration id sort together in
   * HBase.
   */
  override def getRowKey(): String = {
    configurationId.toString
      .concat(Constants.HBaseConfiguration.RowKeyPrefixSeparator)
      .concat(filePath)
      .concat(Constants.HBaseConfiguration.RowKeyPrefixSeparator)
      .concat(configurationType.toString)
  }

  /**
   * Bytes.toBytes encodes the key string as UTF-8 for HBase client calls.
   */
  def asBytes: Array[Byte] = Bytes.toBytes(getRowKey())
}
