/*
 * Reports a column's standard deviation with Spark's stddev aggregate, through the shared
 * double-value executor.
 */
package com.ixvoza.bda.datasourcing.metric.executor.dataquality

import com.ixvoza.bda.datasourcing.metric.MetricName
import org.apache.spark.sql.DataFrame

class StdvDoubleValueMetricExecutor extends AbstractDoubleValueExecutor {
  override val metricName: String = MetricName.stdvValueQuality

  override def computeColumnValue(dataframe: DataFrame, column: String) = {
    import org.apache.spark.sql.functions.{stddev}
    // Empty or all-null input gives null, as aggregates do.
    dataframe.select(stddev(column)).head().get(0)
  }
}
