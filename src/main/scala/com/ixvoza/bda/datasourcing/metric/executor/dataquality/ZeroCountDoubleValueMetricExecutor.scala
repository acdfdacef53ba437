/*
 * Counts the rows where a column equals zero, through the shared double-value executor.
 */
package com.ixvoza.bda.datasourcing.metric.executor.dataquality

import com.ixvoza.bda.datasourcing.metric.MetricName
import org.apache.spark.sql.DataFrame

class ZeroCountDoubleValueMetricExecutor extends AbstractDoubleValueExecutor {
  override val metricName: String = MetricName.zeroCountValueQuality

  override def computeColumnValue(dataframe: DataFrame, column: String) = {
    import org.apache.spark.sql.functions.{count}
    // The filter is a SQL expression string, and the whole Row holding the count is returned.
    dataframe.filter(column + "=0").select(count(column)).head()
  }
}
