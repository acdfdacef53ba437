/*
 * Reports how many rows were read from the input file as one conversion metric, tagged with the
 * file id. The output data is ignored: the total comes only from the optional parsed and error
 * datasets of the input Data.
 */
package com.ixvoza.bda.datasourcing.metric.executor.conversion

import com.ixvoza.bda.datasourcing.conversion.action.entity.Data
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.RequestContext
import com.ixvoza.bda.datasourcing.metric.MetricName._
import com.ixvoza.bda.datasourcing.metric.entity.DataMetric
import com.ixvoza.bda.datasourcing.metric.{ConversionMetricExecutor, MetricBuilder}

class InputRowCountMetricExecutor extends ConversionMetricExecutor {
  override val metricName: String = inputRowCount

  override def calculate(dataConversion: ConfigurationConversion, requestContext: RequestContext, inputData: Data, outputData: Data): List[DataMetric] = {
    val countRowsWithErrors = inputData.rowsWithErrors.map(_.count()).getOrElse(0L)
    val countInputRows = inputData.parsedRows.map(_.count()).getOrElse(0L)
    // Input rows are parsed rows plus error rows, and an absent dataset counts as 0. Each count
    // runs a separate Spark job.
    val metricValue = countInputRows + countRowsWithErrors

    // The Long total becomes a Double for the numeric value, while the string keeps the integer
    // form: 95 parsed and 5 error rows give 100.0 and "100".
    List(
      MetricBuilder.buildMetric(metricName, None, None, None, Some(metricValue.toDouble), metricValue.toString, Some(requestContext.fileMetadata.fileId.toString), dataConversion)
    )
  }
}
