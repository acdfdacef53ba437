/*
 * Conversion event that passes its configuration, optional command-line parameters and file
 * metadata to MainConversion and adds a Spark identifier.
 */
package com.ixvoza.bda.datasourcing.event.types

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.FileMetadata

/**
 * sparkId overrides an inherited member, so code reading it through a parent type gets this value;
 * commandLineParameters may be None.
 */
case class EndConversion(  configurationConversion: ConfigurationConversion,
                           commandLineParameters: Option[ConversionCommandLineParameters],
                           fileMetadata: FileMetadata,
                           override val sparkId: String) extends MainConversion(configurationConversion, commandLineParameters, fileMetadata) {}
