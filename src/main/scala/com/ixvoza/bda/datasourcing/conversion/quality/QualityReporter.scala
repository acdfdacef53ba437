/*
 * Logs conversion failures at error level and turns one file's conversion metrics plus its
 * conversion configuration into a semicolon-joined text record.
 */
package com.ixvoza.bda.datasourcing.conversion.quality

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.metric.entity.FileConversionMetric
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

trait QualityReporter {
  private val logger = LoggerFactory.getLogger(this.getClass)

  def report(fileConversionMetric: Option[FileConversionMetric], dataConversion: ConfigurationConversion) = {
    // Callers must pass Some, because .get throws NoSuchElementException on None.
    val message = s"FileId=[${fileConversionMetric.get.fileMetadata.fileId}] was not converted correctly. FileConversionMetrics=[$fileConversionMetric]"
    logger.error(message)

  }

  def getEntry(fileConversionMetric: Option[FileConversionMetric], dataConversion: ConfigurationConversion) = {
    // As in report, a None argument makes get throw NoSuchElementException.
    val conversionMetric = fileConversionMetric.get
    // The timestamp is taken at call time, and the data source is the first property whose name
    // equals "datasource" ignoring case, or else NOT_FOUND. The metric pairs follow the five fixed
    // fields in collection order.
    val result = List(
      s"${new DateTime()}",
      s"${conversionMetric.fileMetadata.fileId}",
      s"${conversionMetric.fileMetadata.fileName}",
      s"${dataConversion.properties.find(p => p.name.toLowerCase == "datasource").map(p => p.value).getOrElse("NOT_FOUND")}",
      s"conversionMetric:${conversionMetric}") ++ conversionMetric.conversionMetricCollection.map(metric => s"${metric.metricName}:${metric.metricValue}")
    // Gives e.g. "<now>;42;a.csv;src;conversionMetric:...;rows:10", with one name:value pair per
    // metric.
    result.mkString(";")
  }

}
