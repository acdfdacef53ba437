/*
 * Turns one data-quality aggregate into a metric per configured column: subclasses name the metric
 * and compute its raw value, while calculate finds the columns configured for that name, runs the
 * computation on each and records the result as text and, when it parses, as a double.
 */
package com.ixvoza.bda.datasourcing.metric.executor.dataquality

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.metric.{DataQualityMetricExecutor, MetricBuilder}
import com.ixvoza.bda.datasourcing.metric.entity.DataMetric
import org.apache.spark.sql.DataFrame
import org.slf4j.LoggerFactory
import scala.util.Try

abstract class AbstractDoubleValueExecutor extends DataQualityMetricExecutor {
  private val logger = LoggerFactory.getLogger(getClass)
  val metricName: String

  def computeColumnValue(dataframe: DataFrame, column: String): Any

  /**
   * inputData is by-name, so it is evaluated again at each use, which is once per matching field.
   */
  override def calculate(dataConversion: ConfigurationConversion, inputData: => DataFrame): List[DataMetric] = {
    val fields = getFilterFieldsByMetric(dataConversion, metricName)

    // Walks the schema rather than the configured list, so metrics follow schema order and
    // configured names missing from the schema get none.
    val fieldsWithMetrics = dataConversion.conversionSchema.fields.filter(field => fields.contains(field.name))

    fieldsWithMetrics.map(field => {
      logger.info(s"Calculating $metricName for field ${field.name}")
      // An aggregate over no values (no rows, or only nulls) is null and gives the text "null" with no number.
      val computedValue = String.valueOf(computeColumnValue(inputData, field.name))
      logger.info(s"Value[${computedValue}]")
      MetricBuilder.buildMetric(
        metricName,
        metricType = Some("Numeric"),
        metricColumnName = Some(field.name),
        metricColumnType = Some(field.fieldType),
        metricValue = Try(computedValue.toDouble).toOption,
        metricValueString = computedValue,
        fileId = None,
        dataConversion = dataConversion
      )
    })
  }
}
