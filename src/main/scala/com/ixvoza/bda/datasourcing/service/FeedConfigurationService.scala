/*
 * Records, for each combination of configuration id, file path and configuration type, whether a
 * feed is enabled, and who last switched it and when. Reads turn the stored row into one of three
 * statuses. Each switch writes a configuration row and then an audit row. Both rows share one key
 * triple and one timestamp.
 */
package com.ixvoza.bda.datasourcing.service

import java.sql.Timestamp
import java.util.UUID

import com.ixvoza.bda.datasourcing.domain.{FeedConfigurationAudit, FeedConfiguration, FeedConfigurationRowKey}
import com.ixvoza.bda.datasourcing.repository.{FeedConfigurationRepository, FeedConfigurationAuditRepository}
import com.ixvoza.bda.datasourcing.tools.FeedConfigurationStatus
import scaldi.{Injector, Injectable}
import com.ixvoza.bda.datasourcing.tools.FeedConfigurationType.FeedConfigurationType
import com.ixvoza.bda.datasourcing.tools.FeedConfigurationStatus.FeedConfigurationStatus

class FeedConfigurationService(implicit inj: Injector) extends Injectable {

  private val feedConfigurationRepository = inject[FeedConfigurationRepository]
  private val feedConfigurationAuditRepository = inject[FeedConfigurationAuditRepository]

  /**
   * A missing row gives NOT_CONFIGURED. A row with enabled false gives DISABLED.
   */
  def status(configurationId: UUID, filePath: String, configurationType: FeedConfigurationType): FeedConfigurationStatus ={
    feedConfigurationRepository.get(configurationId, filePath, configurationType) match {
      case Some(feedConfiguration) => {
        if (true == feedConfiguration.enabled) FeedConfigurationStatus.ENABLED
        else FeedConfigurationStatus.DISABLED
      }
      case None => FeedConfigurationStatus.NOT_CONFIGURED
    }
  }

  def enable(configurationId: UUID, filePath: String, configurationType: FeedConfigurationType, user: String) = {
    // The time is taken once so the configuration row and its audit row carry the same instant and
    // can be matched on it.
    val timestamp = generateTimestamp
    // The configuration row is written before the audit row, so if this insert throws, no audit
    // row is written.
    feedConfigurationRepository.insert(FeedConfiguration(configurationId, filePath, enabled = true, configurationType, timestamp))
    feedConfigurationAuditRepository.insert(FeedConfigurationAudit(FeedConfigurationRowKey(configurationId, filePath, configurationType), user, timestamp))
  }

  def disable(configurationId: UUID, filePath: String, configurationType: FeedConfigurationType, user: String) = {
    val timestamp = generateTimestamp
    // Same flow as enable. The audit record holds only the key, user and timestamp, so it does not
    // show whether the feed was enabled or disabled.
    feedConfigurationRepository.insert(FeedConfiguration(configurationId, filePath, enabled = false, configurationType, timestamp))
    feedConfigurationAuditRepository.insert(FeedConfigurationAudit(FeedConfigurationRowKey(configurationId, filePath, configurationType), user, timestamp))
  }

  /**
   * Current wall-clock time in milliseconds. Being protected, a subclass can override it with
   * another time source.
   */
  protected def generateTimestamp = new Timestamp(new org.joda.time.DateTime().getMillis)
}
