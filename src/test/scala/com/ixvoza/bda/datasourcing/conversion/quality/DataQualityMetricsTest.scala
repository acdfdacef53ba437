/*
 * Runs every default quality executor over small frames and checks the metrics returned for the
 * single field the configuration covers. One test uses a numeric column that contains zeros, with
 * a null placed in another column. The other test uses an all-null column, with and without rows,
 * which yields metrics that carry no number.
 */
package com.ixvoza.bda.datasourcing.conversion.quality

import java.util.UUID

import com.ixvoza.bda.LocalSpark
import com.ixvoza.bda.datasourcing.conversion.configuration.XmlConfigurationConversionReader
import com.ixvoza.bda.datasourcing.metric.DefaultQualityMetrics
import org.junit.Assert.assertEquals
import org.junit.Test

/** The data-quality metrics of the qualityMetricsJob, computed for the fields the conversion configures. */
class DataQualityMetricsTest {

  /**
   * Built once per test instance. isFeedEnabled is forced to true, so the read needs no stored
   * feed state.
   */
  private val conversion = new XmlConfigurationConversionReader() {
    override protected def isFeedEnabled(configurationId: UUID, rootDataPath: String) = true
  }.readConfiguration("conf/conversion.xml").dataConversions.head

  @Test
  def everyMetricOfTheConfiguredFieldAndNoneOfTheOthers(): Unit = {
    val spark = LocalSpark.session
    import spark.implicits._
    // The amounts 0, 0, 10, 30 and 40 give a mean of 16 and a sample deviation of sqrt(1320 / 4).
    // The null sits in customer, so amount has no nulls.
    val data = Seq((1L, 0.0, "ANN"), (2L, 0.0, "BOB"), (3L, 10.0, "ANN"), (4L, 30.0, null), (5L, 40.0, "ANN")).toDF("id", "amount", "customer")

    val metrics = DefaultQualityMetrics.qualityExecutors.toList.flatMap(_.calculate(conversion, data))

    // Only amount receives metrics, although id and customer are also in the frame.
    assertEquals(Set("amount"), metrics.flatMap(_.metricColumnName).toSet)
    val (topN, single) = metrics.partition(_.metricName == "topN")
    val values = single.map(m => m.metricName -> m.metricValue.get).toMap
    // Equal sizes show that no metric name appears twice.
    assertEquals(single.size, values.size)
    assertEquals(math.sqrt(330), values("stdv"), 1e-9)
    // The 75th percentile, 35, lies between 30 and 40, while the 99th is reported as 40 itself.
    assertEquals(Map("count" -> 5.0, "distinct" -> 4.0, "max_value" -> 40.0, "min_value" -> 0.0, "mean" -> 16.0,
      "null_count" -> 0.0, "zero_count" -> 2.0, "1.0percentile" -> 0.0, "25.0percentile" -> 0.0, "50.0percentile" -> 10.0,
      "75.0percentile" -> 35.0, "99.0percentile" -> 40.0), values - "stdv")
    // The most frequent value comes first: zero, seen twice. There are four entries, one for each
    // distinct amount.
    assertEquals(("0.0", Some(2.0)), (topN.head.metricValueString, topN.head.metricValue))
    assertEquals(4, topN.size)
  }

  @Test
  def aFieldWithoutValuesGivesMetricsWithoutNumbers(): Unit = {
    val spark = LocalSpark.session
    import spark.implicits._
    val nulls = Seq((1L, None: Option[Double], "ANN"), (2L, None, "BOB")).toDF("id", "amount", "customer")

    // Runs once with two null rows and once with the same frame emptied by limit(0).
    for ((data, nullCount) <- Seq((nulls, 2.0), (nulls.limit(0), 0.0))) {
      val metrics = DefaultQualityMetrics.qualityExecutors.toList.flatMap(_.calculate(conversion, data))
      val (topN, single) = metrics.partition(_.metricName == "topN")
      // Only these four metrics keep a number. count is 0 even with two rows, so only non-null
      // values are counted.
      val numbers = Map("count" -> 0.0, "distinct" -> 0.0, "null_count" -> nullCount, "zero_count" -> 0.0)
      assertEquals(single.map(m => m.metricName -> numbers.get(m.metricName)).toMap, single.map(m => m.metricName -> m.metricValue).toMap)
      // topN reports the nulls as one "null" entry, and reports nothing when there are no rows.
      assertEquals(if (nullCount > 0) List(("null", Some(nullCount))) else Nil, topN.map(m => (m.metricValueString, m.metricValue)))
    }
  }
}
