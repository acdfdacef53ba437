/*
 * Turns text lines into a Spark DataFrame: header lines are filtered out, each remaining line
 * becomes a Row via NetCamMetricsRecordParser.row, and the rows are paired with that parser's
 * schema.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl.netcam

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, SQLContext}

object NetCamMetricsService {
  val FormulaNameField = "FormulaName"
  val IdxIndField = "IdxIndField"
  val InterfaceField = "InterfaceField"

  val CM_US_Frequency_Formula = "CM US Frequency"
  val CM_DS_Frequency_Formula = "CM DS Frequency"
  
  def createMetricsDf(sqlContext: SQLContext, metricsRdd: RDD[String]): DataFrame =
    sqlContext.createDataFrame(rowRdd(metricsRdd), NetCamMetricsRecordParser.schema)

  private def rowRdd(metricsRDD: RDD[String]) = filterOutHeader(metricsRDD) map NetCamMetricsRecordParser.row

  // Drops the header line of the tab-separated metrics export
  private def filterOutHeader(metricsRdd: RDD[String]): RDD[String] =
    // The match is exact, so every identical line is removed wherever it occurs, while a header
    // that differs in quoting or spacing is passed to the parser as data.
    metricsRdd filter (_ != "\"STR_NAME\"\t\"IDX_IND\"")

}
