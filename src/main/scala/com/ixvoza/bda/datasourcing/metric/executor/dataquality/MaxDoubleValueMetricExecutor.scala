/*
 * Supplies the largest value of one column to AbstractDoubleValueExecutor, which this class
 * extends.
 */
package com.ixvoza.bda.datasourcing.metric.executor.dataquality

import com.ixvoza.bda.datasourcing.metric.MetricName
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.max

class MaxDoubleValueMetricExecutor  extends AbstractDoubleValueExecutor {
  override val metricName: String = MetricName.maxValueQuality

  /**
   * Returns the raw value as Any. An empty frame or an all-null column gives null, because Spark's
   * max skips nulls.
   */
  override def computeColumnValue(dataframe: DataFrame, column: String): Any = {
    // Max works on any orderable column type, including text.
    dataframe.select(max(column)).head.get(0)
  }
}
