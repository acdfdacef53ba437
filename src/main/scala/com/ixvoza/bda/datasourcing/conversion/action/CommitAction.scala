/*
 * Contract for finishing a conversion run: committing the converted data for a list of request
 * contexts from the configuration and the collected file metrics, and archiving an existing
 * converting folder, reported as a Boolean.
 */
package com.ixvoza.bda.datasourcing.conversion.action

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.{RequestContext, Status}
import com.ixvoza.bda.datasourcing.metric.entity.FileConversionMetric

/**
  * Trait wrapping the commit of the data.
  */
trait CommitAction {

  def commitJob(requestContext: List[RequestContext],
                configurationConversion: ConfigurationConversion,
                conversionMetrics: Set[FileConversionMetric]): Status

  def archiveExistingConvertingFolderJob(requestContext: List[RequestContext],
                                         dataConversion: ConfigurationConversion): Boolean
}
