/*
 * Emits exactly one metric for each file, valued 1 and keyed by the file id. Neither the input nor
 * the output data, nor whether conversion succeeded, affects the result.
 */
package com.ixvoza.bda.datasourcing.metric.executor.conversion

import com.ixvoza.bda.datasourcing.conversion.action.entity.Data
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.RequestContext
import com.ixvoza.bda.datasourcing.metric.MetricName._
import com.ixvoza.bda.datasourcing.metric.entity.DataMetric
import com.ixvoza.bda.datasourcing.metric.{ConversionMetricExecutor, MetricBuilder}

class FileCountMetricExecutor extends ConversionMetricExecutor {
  override val metricName: String = inputFileCount

  override def calculate(dataConversion: ConfigurationConversion, requestContext: RequestContext, inputData: Data, outputData: Data): List[DataMetric] = {
    // The value 1 is given both as the number Some(1) and as the text "1", so the sum of these
    // values across files equals the number of files.
    List(
      MetricBuilder.buildMetric(metricName, None, None, None, Some(1), "1", Some(requestContext.fileMetadata.fileId.toString), dataConversion)
    )
  }
}
