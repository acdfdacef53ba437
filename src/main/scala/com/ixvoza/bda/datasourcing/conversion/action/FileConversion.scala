/*
 * Contract deciding, from optional file conversion metrics and the conversion configuration,
 * whether a file counts as successfully converted.
 */
package com.ixvoza.bda.datasourcing.conversion.action

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.metric.entity.FileConversionMetric

/**
  * Trait checking whether files have been successfully converted.
  */
trait FileConversion {

  def wasFileConvertedSuccessfully(fileConversionMetrics: Option[FileConversionMetric], dataConversion: ConfigurationConversion): Boolean

}
