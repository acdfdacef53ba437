/*
 * Scaldi module that provides a FeedConfigurationService, wiring it to a
 * FeedConfigurationServiceModule built from the optional configuration file path.
 */
package com.ixvoza.bda.datasourcing.ingestion.di

import scaldi.Module

import com.ixvoza.bda.datasourcing.service.FeedConfigurationService
import com.ixvoza.bda.datasourcing.service.di.FeedConfigurationServiceModule

class XmlIngestionConfigurationReaderModule(configurationFile: Option[String]) extends Module {
  // The service gets the nested module as its injector, so its dependencies resolve there, not
  // through this module.
  bind[FeedConfigurationService] to new FeedConfigurationService()(new FeedConfigurationServiceModule(configurationFile))
}
