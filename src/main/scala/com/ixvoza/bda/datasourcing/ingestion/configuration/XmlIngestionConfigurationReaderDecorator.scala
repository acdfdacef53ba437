/*
 * Supplies the reader's enabled-state hook by asking an injected FeedConfigurationService for each
 * flow's ingestion status.
 */
package com.ixvoza.bda.datasourcing.ingestion.configuration

import java.util.UUID

import com.ixvoza.bda.datasourcing.service.FeedConfigurationService
import com.ixvoza.bda.datasourcing.tools.{FeedConfigurationStatus, FeedConfigurationType}
import scaldi.{Injectable, Injector}

class XmlIngestionConfigurationReaderDecorator(implicit inj: Injector) extends XmlIngestionConfigurationReader with Injectable {

  private val feedConfigurationService = inject[FeedConfigurationService]

  /**
   * Any status other than ENABLED counts as disabled.
   */
  override def isFeedEnabled(configurationId: UUID, rootDataPath: String): Boolean = {
    feedConfigurationService.status(configurationId, rootDataPath, FeedConfigurationType.INGESTION) == FeedConfigurationStatus.ENABLED
  }

}
