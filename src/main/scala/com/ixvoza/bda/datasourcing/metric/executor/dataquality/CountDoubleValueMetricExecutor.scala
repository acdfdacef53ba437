/*
 * Counts the non-null values of each configured column with Spark's count aggregate and reports
 * them under the count-value quality metric name.
 */
package com.ixvoza.bda.datasourcing.metric.executor.dataquality

import com.ixvoza.bda.datasourcing.metric.MetricName
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.count

class CountDoubleValueMetricExecutor extends AbstractDoubleValueExecutor {
  override val metricName: String = MetricName.countValueQuality

  override def computeColumnValue(dataframe: DataFrame, column: String): Any = {
    dataframe.select(count(column)).head()
  }
}
