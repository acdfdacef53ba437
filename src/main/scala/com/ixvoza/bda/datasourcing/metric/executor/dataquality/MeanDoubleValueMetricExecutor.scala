/*
 * Reports the average of each configured column's non-null values; for example, 2, 4 and null give
 * 3.0, under the mean-value quality metric name.
 */
package com.ixvoza.bda.datasourcing.metric.executor.dataquality

import com.ixvoza.bda.datasourcing.metric.MetricName
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.mean

class MeanDoubleValueMetricExecutor extends AbstractDoubleValueExecutor {
  override val metricName: String = MetricName.meanValueQuality

  override def computeColumnValue(dataframe: DataFrame, column: String): Any = {
    dataframe.select(mean(column)).head().get(0)
  }
}
