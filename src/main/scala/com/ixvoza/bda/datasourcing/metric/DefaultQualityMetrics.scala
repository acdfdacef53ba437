/*
 * Holds one array of fourteen data quality metric executors, created when the object is first used
 * and shared by every reader. Because it is a mutable Array, an element replaced by any caller is
 * seen by all.
 */
package com.ixvoza.bda.datasourcing.metric

import com.ixvoza.bda.datasourcing.metric.executor.dataquality._

object DefaultQualityMetrics {

  val qualityExecutors: Array[DataQualityMetricExecutor] = Array[DataQualityMetricExecutor](
    new CountDoubleValueMetricExecutor(),
    new DistinctDoubleValueMetricExecutor(),
    new MaxDoubleValueMetricExecutor(),
    new MinDoubleValueMetricExecutor(),
    new MeanDoubleValueMetricExecutor(),
    new NullCountDoubleValueMetricExecutor(),
    new Percent01DoubleValueMetricExecutor(),
    new Percent25DoubleValueMetricExecutor(),
    new Percent75DoubleValueMetricExecutor(),
    new Percent50DoubleValueMetricExecutor(),
    new Percent99DoubleValueMetricExecutor(),
    new StdvDoubleValueMetricExecutor(),
    new TopNDoubleValueExecutor(),
    new ZeroCountDoubleValueMetricExecutor())

}
