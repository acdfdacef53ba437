/*
 * Lets the injected FeedConfigurationService decide whether a feed is enabled, by checking that
 * its stored CONVERSION status for the configuration and root path equals ENABLED.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationProperty
import com.ixvoza.bda.datasourcing.service.FeedConfigurationService
import com.ixvoza.bda.datasourcing.tools.{FeedConfigurationStatus, FeedConfigurationType}
import scaldi.{Injectable, Injector}

/**
 * propertyMapper defaults to the identity function, so properties pass through unchanged unless a
 * caller supplies a mapping.
 */
class XmlConfigurationConversionReaderDecorator(override val propertyMapper: (List[ConfigurationProperty]) => List[ConfigurationProperty] = props => props)(implicit inj: Injector) extends XmlConfigurationConversionReader with Injectable {
	private val feedConfigurationService: FeedConfigurationService = inject[FeedConfigurationService]

	override def isFeedEnabled(configurationId: UUID, rootDataPath: String): Boolean =
		feedConfigurationService.status(configurationId, rootDataPath, FeedConfigurationType.CONVERSION) == FeedConfigurationStatus.ENABLED
}
