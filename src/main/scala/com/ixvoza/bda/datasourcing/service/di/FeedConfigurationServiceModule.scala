/*
 * Binds the feed configuration repository and its audit repository to HBase implementations in a
 * Scaldi module, passing both the same optional configuration file path.
 */
package com.ixvoza.bda.datasourcing.service.di

import com.ixvoza.bda.datasourcing.repository.FeedConfigurationAuditRepository
import com.ixvoza.bda.datasourcing.repository.FeedConfigurationRepository
import com.ixvoza.bda.datasourcing.repository.hbase.HBaseFeedConfigurationAuditRepository
import com.ixvoza.bda.datasourcing.repository.hbase.HBaseFeedConfigurationRepository
import scaldi.Module

class FeedConfigurationServiceModule(configurationFile : Option[String]) extends Module {

  // Scaldi's `to` creates each instance only when it is first injected, and then reuses it.
  bind [FeedConfigurationRepository] to { new HBaseFeedConfigurationRepository(configurationFile) }
  bind [FeedConfigurationAuditRepository] to { new HBaseFeedConfigurationAuditRepository(configurationFile) }

}
