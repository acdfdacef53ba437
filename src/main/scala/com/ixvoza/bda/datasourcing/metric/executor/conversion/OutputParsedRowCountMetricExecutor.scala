/*
 * Counts the parsed rows in a conversion's output and reports the count as one metric, tagged with
 * the request's file id and the conversion configuration.
 */
package com.ixvoza.bda.datasourcing.metric.executor.conversion

import com.ixvoza.bda.datasourcing.conversion.action.entity.Data
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.RequestContext
import com.ixvoza.bda.datasourcing.metric.{ConversionMetricExecutor, MetricBuilder, MetricName}
import com.ixvoza.bda.datasourcing.metric.entity.DataMetric

class OutputParsedRowCountMetricExecutor extends ConversionMetricExecutor {
  override val metricName: String = MetricName.outputRowCountParsed

  /**
   * The input data is not used. The result is always a list with a single metric.
   */
  override def calculate(dataConversion: ConfigurationConversion, requestContext: RequestContext, inputData: Data, outputData: Data): List[DataMetric] = {
    // Output with no parsed rows reports 0.0 rather than no metric. count() runs a Spark job over
    // the parsed rows.
    val metricValue: Double = outputData.parsedRows.map(_.count().toDouble).getOrElse(0.0)
    // For example, 1000 parsed rows give a metricValue of 1000.0 and a metricValueString of
    // "1000.0". The type and column fields are None because the count covers the whole output
    // rather than one column.
    List(
      MetricBuilder.buildMetric(
        metricName,
        metricType = None,
        metricColumnName = None,
        metricColumnType = None,
        metricValue = Some(metricValue),
        metricValueString = metricValue.toString,
        fileId = Some(requestContext.fileMetadata.fileId.toString),
        dataConversion = dataConversion
      )
    )
  }
}
