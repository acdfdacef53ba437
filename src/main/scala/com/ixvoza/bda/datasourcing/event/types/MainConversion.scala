/*
 * Base for conversion events that take file id, path and configuration id from the file metadata,
 * and the configuration JSON, node and user from optional command-line parameters.
 */
package com.ixvoza.bda.datasourcing.event.types

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.FileMetadata
import com.ixvoza.bda.datasourcing.event.EventConfigColumnValue

abstract class MainConversion(configurationConversion: ConfigurationConversion,
                              commandLineParameters: Option[ConversionCommandLineParameters],
                              fileMetadata: FileMetadata) extends ConversionEventType {
  /**
   * All three identity fields come from the metadata, not from the conversion configuration.
   */
  override protected val fileId = fileMetadata.fileId
  override protected val filePath = fileMetadata.filePath
  override protected val configurationId = fileMetadata.configurationId
  /**
   * With no command-line parameters, the configuration value, node and user each fall back to an
   * empty string instead of failing.
   */
  override protected val configurationValue: String =
    commandLineParameters.map(config => EventConfigColumnValue(configurationConversion, config).toJSONString).getOrElse("")
  override protected val node: String = commandLineParameters.map(config => config.getHost).getOrElse("")
  override protected val user: String = commandLineParameters.map(config => config.getUser).getOrElse("")
}
