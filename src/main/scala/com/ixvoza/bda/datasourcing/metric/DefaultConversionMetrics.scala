/*
 * Builds a new array of six conversion metric executors on every call, so no executor instance is
 * shared between callers.
 */
package com.ixvoza.bda.datasourcing.metric

import com.ixvoza.bda.datasourcing.metric.executor.conversion._

object DefaultConversionMetrics {

  def getExecutors: Array[ConversionMetricExecutor] = {
    Array[ConversionMetricExecutor](
      new InputRowCountMetricExecutor(),
      new OutputErrorRowCountMetricExecutor(),
      new OutputParsedRowCountMetricExecutor(),
      new InputFileSizeMetricExecutor(),
      new FileCountMetricExecutor(),
      new CountByPartitionMetricExecutor())
  }

}
