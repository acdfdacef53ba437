/*
 * Decides whether a file's conversion is acceptable, using the metrics collected for it. Row
 * counts are looked up by name in the metric list. They are then checked against each other and
 * against the configuration's limit on the percentage of error rows.
 */
package com.ixvoza.bda.datasourcing.metric.entity

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.FileMetadata
import com.ixvoza.bda.datasourcing.metric.MetricName

case class FileConversionMetric(fileMetadata: FileMetadata, conversionMetricCollection: List[DataMetric]) {

  private def inputRowCount: Double = getMetricValue(MetricName.inputRowCount)

  private def outputRowCountParsed: Double = getMetricValue(MetricName.outputRowCountParsed)

  private def outputRowCountErrors: Double = getMetricValue(MetricName.outputRowCountErrors)

  private def sameNumberOfRowsInInputAndOutputCheck(dataConversion: ConfigurationConversion): Boolean = {
    // Input rows must equal parsed plus error rows: 100 in, 95 parsed and 5 errors passes. The
    // configuration flag skips this check.
    dataConversion.differentNumberOfRowsInInputAndOutputAllowed || inputRowCount == outputRowCountParsed + outputRowCountErrors
  }

  private def percentageOfRowsWithErrors: Int = {
    // The percentage is truncated to an integer: 7 errors in 300 rows is 2.33, which becomes 2.
    // The guard avoids dividing by zero.
    if (inputRowCount > 0) (outputRowCountErrors * 100 / inputRowCount).toInt else 0
  }

  def isValid(dataConversion: ConfigurationConversion): Boolean = {
    // No rows received = no problem
    inputRowCount == 0 ||
      (inputRowCount > 0 &&
        sameNumberOfRowsInInputAndOutputCheck(dataConversion) && // Unless a different number of rows in output is allowed
        belowOrEqualMaxErrorPercentage(dataConversion)) // When percentage of error rows below conf
  }

  def belowOrEqualMaxErrorPercentage(dataConversion: ConfigurationConversion): Boolean = percentageOfRowsWithErrors <= dataConversion.maximumErrorRowsPercentage

  private def getMetricValue(metricName: String): Double = {
    // A metric that is missing, or present with no value, counts as 0, so a file with no input-row
    // metric passes isValid as empty.
    conversionMetricCollection.find(_.metricName == metricName).flatMap(_.metricValue).getOrElse[Double](0)
  }

  override def toString: String =
    s"FileConversionMetric InputRowCount=[$inputRowCount], OutputRowCountParsed=[$outputRowCountParsed]" +
      s", OutputRowCountErrors=[$outputRowCountErrors], PercentageOfRowsWithErrors=[$percentageOfRowsWithErrors]"
}
