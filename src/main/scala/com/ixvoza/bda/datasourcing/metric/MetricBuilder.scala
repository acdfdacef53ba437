/*
 * Builds DataMetric records for the metrics database. buildMetric reads country, datasource,
 * interface and version from a ConfigurationConversion through getCommonConversionProperties. It
 * copies the caller's metric fields into the record unchanged and stamps it with a timestamp and a
 * year, month and day. All four time fields come from one Calendar captured when the properties
 * object is created.
 */
package com.ixvoza.bda.datasourcing.metric

import java.util.Calendar

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.metric.entity.DataMetric
import com.ixvoza.bda.datasourcing.utils.Constants.DataConversionProperties

/**
  * Class containing metric internal logic for metric database operations
  */
object MetricBuilder {

  /**
    * Obtain all metric information available in a metric builder object for writing a metric record on database
    *
    * @return DataMetric object with all the metric information
    */
  def buildMetric(metricName: String,
                  metricType: Option[String],
                  metricColumnName: Option[String] = None,
                  metricColumnType: Option[String] = None,
                  metricValue: Option[Double] = None,
                  metricValueString: String,
                  fileId: Option[String] = None,
                  dataConversion: ConfigurationConversion): DataMetric = {

    // A new CommonConversionProperties is built on each call, so createdOn and the date fields
    // reflect the moment of this call rather than any earlier one.
    val conversions = getCommonConversionProperties(dataConversion)

    // When metricType is None, the type falls back to DataConversionMetricName. Country is always
    // wrapped in Some, even when it holds the empty-string default.
    DataMetric(metricName = metricName,
               metricType = metricType.getOrElse(DataConversionProperties.DataConversionMetricName),
               metricColumnName = metricColumnName,
               metricColumnType = metricColumnType,
               metricValue = metricValue,
               metricValueString = metricValueString,
               dataSource = conversions.dataSource,
               interface = conversions.interface,
               technologyVersion = conversions.version,
               country = Some(conversions.country),
               fileId = fileId,
               createdOn = conversions.getCreatedOn,
               year = conversions.getYear,
               month = conversions.getMonth,
               day = conversions.getDay)

  }

  def getCommonConversionProperties(dataConversion: ConfigurationConversion): CommonConversionProperties = {
    // Missing keys yield empty strings, except version, which yields "1.0".
    CommonConversionProperties(country = dataConversion.getPropertyValueOrDefault("country", ""),
                               dataSource = dataConversion.getPropertyValueOrDefault("datasource", ""),
                               interface = dataConversion.getPropertyValueOrDefault("interface", ""),
                               version = dataConversion.getPropertyValueOrDefault("version", "1.0"))

  }

  case class CommonConversionProperties(country: String, dataSource: String, interface: String, version: String) {
    /**
     * The Calendar is taken once at construction in the default time zone, so every getter reads
     * the same instant.
     */
    private val cal              = Calendar.getInstance()
    def getCreatedOn: Long       = cal.getTimeInMillis
    def getYear: Integer         = cal.get(Calendar.YEAR)
    /**
     * Calendar.MONTH counts from zero, so January (0) is stored as 1 and December (11) as 12.
     */
    def getMonth: Integer        = cal.get(Calendar.MONTH) + 1
    def getDay: Integer          = cal.get(Calendar.DAY_OF_MONTH)
  }

}
