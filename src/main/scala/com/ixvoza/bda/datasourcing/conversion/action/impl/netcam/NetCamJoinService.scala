/*
 * Builds the final NetCam table in four steps. Records are left-joined to the metric definitions
 * on metric index, then split into frequency and non-frequency rows. The frequency rows are
 * left-joined back onto the rest by resource and interface, so each measurement carries its
 * interface's frequency. Last, a fixed list of columns is selected.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl.netcam

import com.ixvoza.bda.datasourcing.conversion.action.impl.netcam.NetCamDfService.{DateField, DayField, HourField, IdxMetricField, IdxResourceField, MonthField, PollIDField, ValueField, YearField}
import com.ixvoza.bda.datasourcing.conversion.action.impl.netcam.NetCamFrequencyDfService.{FrequencyField, nonFrequencyFormulaDF}
import com.ixvoza.bda.datasourcing.conversion.action.impl.netcam.NetCamMetricsService.{FormulaNameField, IdxIndField, InterfaceField}
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.DataFrame

object NetCamJoinService {

  def joinAndFlattenFreq(netCamRecordsDF: DataFrame, metricsDF: DataFrame): DataFrame = {
    val netCamMetricsDF = leftJoinMetrics(netCamRecordsDF, metricsDF)
    val netCamMetricsFreqDF = NetCamFrequencyDfService.frequencyFormulaDF(netCamMetricsDF)
    val netCamMetricsNonFreqDF = nonFrequencyFormulaDF(netCamMetricsDF)
    val netCamWithFreqDF = leftJoinFrequencyToNonFreq(netCamMetricsFreqDF, netCamMetricsNonFreqDF)
    pickResultColumns(netCamWithFreqDF)
  }

  def leftJoinFrequencyToNonFreq(netCamMetricsFreqDF: DataFrame, netCamMetricsNonFreqDF: DataFrame) = {
    // Every non-frequency row is kept, and Frequency is null where no frequency row matches.
    // Several frequency rows for one resource and interface repeat the row once per match.
    netCamMetricsNonFreqDF.join(netCamMetricsFreqDF, Seq(IdxResourceField, InterfaceField), "left_outer")
  }

  def pickResultColumns(netCamWithFreqDF : DataFrame) = {
    netCamWithFreqDF.selectExpr(
      resultRowNames:_*
    )
  }

  private def metricsRDD(spark: Spark, configurationConversion: ConfigurationConversion): RDD[String] = {
    spark.getSparkContext.textFile(metricsFilePath(configurationConversion))
  }

  private def leftJoinMetrics(netCamRecordsDF: DataFrame, metricsDF: DataFrame): DataFrame = {
    // A record whose IdxMetric has no metric is kept with a null FormulaName, so the frequency
    // filters then place it in neither branch.
    netCamRecordsDF.join(metricsDF, netCamRecordsDF(IdxMetricField) === metricsDF(IdxIndField), "left_outer")
  }

  private def resultRowNames : Array[String] = {
    Array(IdxResourceField, DateField, ValueField, PollIDField, FrequencyField, FormulaNameField, YearField, MonthField, DayField, HourField)
  }

  private def metricsFilePath(configurationConversion: ConfigurationConversion): String = {
    // Throws NoSuchElementException if no property is named metricsRefFilePath.
    configurationConversion.properties.find(_.name == "metricsRefFilePath").get.value
  }
}
