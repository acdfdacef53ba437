package com.ixvoza.bda.datasourcing.metric.executor.dataquality

import com.ixvoza.bda.datasourcing.metric.MetricName
import org.apache.spark.rdd.RDD.rddToPairRDDFunctions
import org.apache.spark.sql.DataFrame

/**
 * Quantile of a column; metricName prefixes the percent, e.g. 0.25 gives "25.0" before the base
 * name.
 */
abstract class PercentRangeDoubleValueMetricExecutor(percentValue: Double) extends AbstractDoubleValueExecutor {
  val metricName = percentValue * 100 + MetricName.percentageValueQuality

  override def computeColumnValue(dataFrameInput: DataFrame, column: String) = {
    require(percentValue >= 0 && percentValue <= 1)
    // Nulls are left out, as Spark's aggregates do, so the Double read below never meets one.
    val dataframe = dataFrameInput.select(column).na.drop()
    val count = dataframe.count()
    // No values give null, as max and min do; a single row returns its raw value without the
    // Double read used below.
    if (0 == count) null
    else if (1 == count) dataframe.head.get(0)
    else {
      val r = dataframe.orderBy(column).rdd.map(_.getDouble(0))
      // Rank is p*(count+1): count 10, p 0.25 gives n 2.75, k 2, so the result is v[1] +
      // 0.75*(v[2]-v[1]).
      val n = {
        percentValue * (count + 1D)
      }
      val k = math.floor(n).toLong
      if (k <= 0) r.first()
      else {
        // Keys each sorted value by its position so lookup can fetch ranks.
        val index = r.zipWithIndex().map(_.swap)
        if (k >= count) {
          // Ranks past the end take the largest value.
          index.lookup(count - 1).head
        } else {
          index.lookup(k - 1).head + (n - k) * (index.lookup(k).head - index.lookup(k - 1).head)
        }
      }
    }
  }
}

class Percent01DoubleValueMetricExecutor extends PercentRangeDoubleValueMetricExecutor(0.01)

class Percent25DoubleValueMetricExecutor extends PercentRangeDoubleValueMetricExecutor(0.25)

class Percent50DoubleValueMetricExecutor extends PercentRangeDoubleValueMetricExecutor(0.5)

class Percent75DoubleValueMetricExecutor extends PercentRangeDoubleValueMetricExecutor(0.75)

class Percent99DoubleValueMetricExecutor extends PercentRangeDoubleValueMetricExecutor(0.99)
