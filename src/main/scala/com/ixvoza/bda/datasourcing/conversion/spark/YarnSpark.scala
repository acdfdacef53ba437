package com.ixvoza.bda.datasourcing.conversion.spark

import org.apache.hadoop.fs.FileSystem
import org.apache.spark.SparkContext
import org.apache.spark.sql.{SQLContext, SparkSession}

/**
 * The Hive-enabled session of the running Spark application, with the spark.* properties of the Spark
 * configuration file applied. The session is shared, so it may be used from parallel threads.
 */
class YarnSpark(sparkConfigurationFilePath: Option[String]) extends Spark {

  private lazy val sparkSession: SparkSession = {
    val builder = SparkSession.builder().enableHiveSupport()
    SparkConfigurationReader.getListOfPropertiesFromFile(sparkConfigurationFilePath)
      .filter(_.name.startsWith("spark."))
      .foreach(property => builder.config(property.name, property.value))
    builder.getOrCreate()
  }

  override def getSparkContext(): SparkContext = sparkSession.sparkContext

  override def getSparkSqlContext(): SQLContext = sparkSession.sqlContext

  override def setConversionName(conversionName: String): Unit = getSparkContext().setJobDescription(conversionName)

  override def getDefaultFilesystemUri: String = FileSystem.getDefaultUri(getSparkContext().hadoopConfiguration).toString
}
