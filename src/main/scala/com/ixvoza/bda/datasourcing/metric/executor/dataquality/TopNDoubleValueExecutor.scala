/*
 * Finds the most frequent values of selected columns and makes one metric per value. calculate
 * keeps the schema fields configured for this metric and calls computeColumnValue on each one.
 * computeColumnValue counts each distinct value and keeps the n highest counts.
 */
package com.ixvoza.bda.datasourcing.metric.executor.dataquality

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.metric.entity.DataMetric
import com.ixvoza.bda.datasourcing.metric.executor.dataquality.TopNDoubleValueExecutor.DefaultNValue
import com.ixvoza.bda.datasourcing.metric.{DataQualityMetricExecutor, MetricBuilder, MetricName}
import org.apache.spark.rdd.RDD.rddToPairRDDFunctions
import org.apache.spark.sql.DataFrame

class TopNDoubleValueExecutor(n: Integer = DefaultNValue)
  extends DataQualityMetricExecutor {
  val metricName: String = MetricName.topNValueQuality

  override def calculate(dataConversion: ConfigurationConversion, inputData: => DataFrame): List[DataMetric] = {
    val fields = getFilterFieldsByMetric(dataConversion, metricName)
    // Fields come out in schema order, not in configured order.
    val fieldsWithMetrics = dataConversion.conversionSchema.fields.filter(field => fields.contains(field.name))
    // Each count goes in the optional slot and its value is passed as a string, so a null value
    // becomes "null".
    fieldsWithMetrics.flatMap(field => computeColumnValue(inputData, field.name, n)
      .map(value => MetricBuilder.buildMetric(metricName, Some(field.fieldType), Some(field.name), Some(field.fieldType)
        , Some(value._2), String.valueOf(value._1), None, dataConversion)))
  }

  def computeColumnValue(dataframe: DataFrame, column: String, n: Integer) = {
    // Counts are summed Doubles, and equal counts have no fixed order. For values a, b, a with n =
    // 1, the result is List((a, 2.0)).
    dataframe.select(column)
      .rdd.map(row => {
      (row.get(0), 1D)
    }).reduceByKey(_ + _)
      .sortBy(_._2, ascending = false)
      .take(n).toList
  }
}

object TopNDoubleValueExecutor {
  val DefaultNValue = 10
}
