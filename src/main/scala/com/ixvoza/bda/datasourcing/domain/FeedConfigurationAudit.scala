/*
 * Records which user touched a feed configuration and when, as an HBase row keyed by that
 * configuration's key plus a random suffix.
 */
package com.ixvoza.bda.datasourcing.domain

import java.sql.Timestamp
import java.util.UUID

import com.ixvoza.bda.datasourcing.utils.Constants

case class FeedConfigurationAudit(feedConfigurationRowKey: FeedConfigurationRowKey,
                                  user: String,
                                  timestamp: Timestamp) extends HBaseRow {

  override def getRowKey(): String = feedConfigurationRowKey.getRowKey().concat(Constants.HBaseConfiguration.RowKeyPrefixSeparator).concat(uuid.toString)

  /**
   * Drawn fresh for each instance, copies included, and not part of case-class equality.
   */
  val uuid = UUID.randomUUID()
}
