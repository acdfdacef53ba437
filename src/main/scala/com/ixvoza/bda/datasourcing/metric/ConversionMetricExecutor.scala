/*
 * Defines the contract for deriving metrics from one conversion, given its configuration, request
 * context, and the data before and after it.
 */
package com.ixvoza.bda.datasourcing.metric

import com.ixvoza.bda.datasourcing.conversion.action.entity.Data
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.RequestContext
import com.ixvoza.bda.datasourcing.metric.entity.DataMetric

/**
 * One call may return several metrics, or none.
 */
trait ConversionMetricExecutor {

  val metricName: String

  /**
   * Both input and output data are passed, so an implementation may compare them.
   */
  def calculate(dataConversion: ConfigurationConversion, requestContext: RequestContext, inputData: Data, outputData: Data): List[DataMetric]

}
