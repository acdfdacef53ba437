/*
 * Reads a text file through the CSV reader so that each line arrives as one string column. It then
 * repartitions the lines with a configured optimizer and passes each partition's lines to
 * textStreamToRows to become rows, so textStreamToRows does the field splitting.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition._
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity.DataFrameType
import com.ixvoza.bda.datasourcing.domain.RequestContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, DataFrameReader, Row}

class ReadFromEncodedCsvAction extends ReadCsvAction {
  /**
   * A one-character delimiter built from code point 7, so a line without that character stays a
   * single column.
   */
  private val INVALID_DELIMITER = Character.toString(7)

  override protected def readRDD(spark: Spark, configurationConversion: ConfigurationConversion, requestContext: RequestContext, from: String): RDD[Row] = {

    //read spark-csv
    val dataFrameReader: DataFrameReader = spark.getSparkSqlContext.read

    setOptions(dataFrameReader, configurationConversion)
    val dataframe = dataFrameReader.load(from)

    // Repartitioning runs before the per-partition parse, so the partitioning it picks decides how
    // mapPartitions spreads the work.
    val dataframeRepartitioned = optimallyRepartitionedDataFrame(dataframe, configurationConversion, requestContext)
    // Column 0 holds the whole line when no code point 7 occurs in it.
    dataframeRepartitioned.rdd.map(_.getString(0)).mapPartitions(lines => textStreamToRows(configurationConversion)(lines))
  }

  private def setOptions(dataFrameReader: DataFrameReader, dataConversionConfiguration: ConfigurationConversion): Unit = {
    val charset = dataConversionConfiguration.conversionAction.readAction.sourceFileDetails.charset

    // No header, so the first line is kept as data. The charset decides how bytes become text
    // before parsing. Quotes are turned off so quoted fields reach the parser as written.
    dataFrameReader.format("csv")
      .option("header", "false")
      .option("charset", charset)
      .option("delimiter", INVALID_DELIMITER)
      .option("quote", "")
  }

  private def optimallyRepartitionedDataFrame(dataframe: DataFrame, dataConversionConfiguration: ConfigurationConversion, context: RequestContext): DataFrame = {
    val repartitionOptimizer = RepartitionOptimizerFactory.create(dataConversionConfiguration, context)
    // Wraps the DataFrame for the optimizer and unwraps its result.
    repartitionOptimizer.process(new DataFrameType(dataframe)).getDataFrame
  }
}
