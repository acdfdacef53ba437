/*
 * Counts the rows whose configured column is null; for example, 5, null and null give 2, and an
 * empty frame yields 0 rather than null.
 */
package com.ixvoza.bda.datasourcing.metric.executor.dataquality

import com.ixvoza.bda.datasourcing.metric.MetricName
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

class NullCountDoubleValueMetricExecutor extends AbstractDoubleValueExecutor {
  override val metricName: String = MetricName.nullCountValueQuality

  override def computeColumnValue(dataframe: DataFrame, column: String): Any = {
    dataframe.where(col(column).isNull).count()
  }
}
