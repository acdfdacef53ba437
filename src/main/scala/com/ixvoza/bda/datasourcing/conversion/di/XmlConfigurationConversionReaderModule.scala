/*
 * Scaldi module that binds FeedConfigurationService, built with its own module over the optional
 * configuration file path.
 */
package com.ixvoza.bda.datasourcing.conversion.di

import com.ixvoza.bda.datasourcing.service.FeedConfigurationService
import com.ixvoza.bda.datasourcing.service.di.FeedConfigurationServiceModule
import scaldi.Module

class XmlConfigurationConversionReaderModule(configurationFile: Option[String]) extends Module {

  // The path, including None, is passed unchanged to FeedConfigurationServiceModule.
  bind[FeedConfigurationService] to new FeedConfigurationService()(new FeedConfigurationServiceModule(configurationFile))

}
