/*
 * Reports the input file's size as one conversion metric, tagged with the file id. Neither the
 * input nor the output data is read; the size goes to MetricBuilder as a number and as a string,
 * with the conversion configuration passed along.
 */
package com.ixvoza.bda.datasourcing.metric.executor.conversion

import com.ixvoza.bda.datasourcing.conversion.action.entity.Data
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.RequestContext
import com.ixvoza.bda.datasourcing.metric.MetricName._
import com.ixvoza.bda.datasourcing.metric.entity.DataMetric
import com.ixvoza.bda.datasourcing.metric.{ConversionMetricExecutor, MetricBuilder}

class InputFileSizeMetricExecutor extends ConversionMetricExecutor {
  /**
   * inputFileSize comes from MetricName and is the name given to the built metric.
   */
  override val metricName: String = inputFileSize

  override def calculate(dataConversion: ConfigurationConversion, requestContext: RequestContext, inputData: Data, outputData: Data): List[DataMetric] = {
    // Taken from the file metadata rather than from the read data, so it is reported even when
    // parsing failed.
    val metricValue = requestContext.fileMetadata.fileSize

    List(
      MetricBuilder.buildMetric(metricName, None, None, None, Some(metricValue), metricValue.toString, Some(requestContext.fileMetadata.fileId.toString), dataConversion)
    )
  }
}
