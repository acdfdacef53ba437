/*
 * The Spark application's contexts, a conversion name setter and its default filesystem URI.
 */
package com.ixvoza.bda.datasourcing.conversion.spark

import org.apache.spark.SparkContext
import org.apache.spark.sql.SQLContext

trait Spark {
  def getSparkContext(): SparkContext
  def getSparkSqlContext(): SQLContext
  def setConversionName(conversionName: String): Unit
  def getDefaultFilesystemUri: String
}
