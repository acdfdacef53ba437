package com.ixvoza.bda.datasourcing.repository

import com.ixvoza.bda.datasourcing.domain.FeedConfigurationAudit

/**
  * FeedConfiguration Audit repository handles operations on feed_configuration_audit table
  */
trait FeedConfigurationAuditRepository {

  /**
    * Inserts a FeedConfigurationAudit into the database
    *
    * @param feedConfigurationAudit to be inserted
    */
  def insert(feedConfigurationAudit: FeedConfigurationAudit): Unit

}
