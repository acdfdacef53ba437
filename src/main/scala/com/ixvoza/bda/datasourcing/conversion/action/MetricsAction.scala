/*
 * Contract for processing conversion metrics: given optional command-line parameters and the
 * conversion configuration, an implementation takes a set of file metrics and returns a resulting
 * set.
 */
package com.ixvoza.bda.datasourcing.conversion.action

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.metric.entity.FileConversionMetric

/**
  * Trait wrapping the conversion metrics logic.
  */
trait MetricsAction {

  def action(commandLineParameters: Option[ConversionCommandLineParameters],
             configurationConversion: ConfigurationConversion,
             metrics: Set[FileConversionMetric]): Set[FileConversionMetric]

}
