/*
 * Defines data quality metric executors that compute metrics from a DataFrame, and provides a
 * shared lookup of the fields configured for a given metric.
 */
package com.ixvoza.bda.datasourcing.metric

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.{ConfigurationConversion, ConfigurationDataQualityMetric}
import com.ixvoza.bda.datasourcing.metric.entity.DataMetric
import org.apache.spark.sql.DataFrame
import org.slf4j.LoggerFactory

trait DataQualityMetricExecutor {
  private val logger = LoggerFactory.getLogger(getClass)

  /**
   * inputData is by-name, so the DataFrame expression is evaluated only if and when an
   * implementation reads it.
   */
  def calculate(dataConversion: ConfigurationConversion, inputData: => DataFrame): List[DataMetric]

  def getFilterFieldsByMetric(dataConversion: ConfigurationConversion, metricName: String): Set[String] = {
    // A field qualifies when its metric list contains a metric built from metricName; the result
    // is empty if none match.
    val fieldNames = dataConversion.fieldQualityMetrics.filter { fieldWithMetrics =>
      fieldWithMetrics.metricList.contains(ConfigurationDataQualityMetric(metricName))
    }.map(_.fieldName)

    logger.info(s"Fields [${fieldNames.mkString(",")}] retrieved for metric [$metricName]")
    fieldNames
  }

  val metricName: String

}
