/*
 * Holds one feed configuration as an HBase row whose key comes from a FeedConfigurationRowKey of
 * id, path and type, so enabled and timestamp never change the key.
 */
package com.ixvoza.bda.datasourcing.domain

import java.sql.Timestamp
import java.util.UUID

import com.ixvoza.bda.datasourcing.tools.FeedConfigurationType.FeedConfigurationType

case class FeedConfiguration(configurationId: UUID,
                             filePath: String,
                             enabled: Boolean,
                             configurationType: FeedConfigurationType,
                             timestamp: Timestamp) extends HBaseRow {

  /**
   * Built once per instance; rows differing only in enabled or timestamp get the same key.
   */
  val feedConfigKey = FeedConfigurationRowKey(configurationId, filePath, configurationType)

  override def toString(): String = s"Feed($configurationId, $filePath, $enabled, $configurationType, $timestamp)"

  override def getRowKey(): String = feedConfigKey.getRowKey()
}
