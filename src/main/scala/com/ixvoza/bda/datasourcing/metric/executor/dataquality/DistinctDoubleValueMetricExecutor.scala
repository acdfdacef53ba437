/*
 * Reports how many different non-null values each configured column holds; for example, 1, 1, 2
 * and null give 2, and no rows give 0.
 */
package com.ixvoza.bda.datasourcing.metric.executor.dataquality

import com.ixvoza.bda.datasourcing.metric.MetricName
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.countDistinct

class DistinctDoubleValueMetricExecutor extends AbstractDoubleValueExecutor {
  override val metricName: String = MetricName.distinctValueQuality

  override def computeColumnValue(dataframe: DataFrame, column: String): Any = {
    dataframe.select(countDistinct(column)).head.get(0)
  }
}
