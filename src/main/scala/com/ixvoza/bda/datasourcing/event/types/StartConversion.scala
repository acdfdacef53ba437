/*
 * A conversion event built from a conversion configuration, optional command-line parameters, file
 * metadata and a Spark id.
 */
package com.ixvoza.bda.datasourcing.event.types

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.FileMetadata

/**
 * The first three fields go to MainConversion's constructor, while sparkId overrides a member
 * inherited from it. All four fields take part in case-class equality and copy.
 */
case class StartConversion(configurationConversion: ConfigurationConversion,
                           commandLineParameters: Option[ConversionCommandLineParameters],
                           fileMetadata: FileMetadata,
                          override val sparkId:String
                          ) extends MainConversion(configurationConversion, commandLineParameters, fileMetadata)
