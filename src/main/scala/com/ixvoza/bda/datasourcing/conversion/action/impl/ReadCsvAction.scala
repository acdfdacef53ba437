/*
 * Turns line-oriented text into a DataFrame whose columns are all strings and whose names come
 * from the conversion schema. Each concrete reader supplies readRDD, and readData then checks the
 * column count of every row. Rows that pass become the DataFrame, and rows that fail are carried
 * as error rows. The parsed result is cached before it is split into two branches, so the source
 * is not recomputed for each branch. The header row is removed only when the ExcludeHeader
 * property is true.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl

import com.ixvoza.bda.datasourcing.conversion.action.{ConversionActionOperations, ReadAction}
import com.ixvoza.bda.datasourcing.conversion.action.entity.Data
import com.ixvoza.bda.datasourcing.conversion.configuration.entity._
import com.ixvoza.bda.datasourcing.conversion.entity.{ErrorRow, ParsedRow}
import com.ixvoza.bda.datasourcing.conversion.row.extractor.FieldExtractor
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.domain.RequestContext
import com.ixvoza.bda.datasourcing.utils.Constants.DataConversionProperties.ExcludeHeader
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row}

/**
 * Common abstract operations for read action of text files (CSV, txt etc)
 */
trait ReadCsvAction extends ReadAction {

  protected def readRDD(
    spark: Spark,
    configurationConversion: ConfigurationConversion,
    requestContext: RequestContext,
    from: String
  ): RDD[Row]

  /**
   * Order matters here: the rows are checked, then cached, then split, and the DataFrame is built
   * only from rows that passed. Error rows are attached to Data only when there are some.
   */
  override protected def readData(spark: Spark, configurationConversion: ConfigurationConversion, requestContext: RequestContext, from: String): Data = {
    val rdd = readRDD(spark, configurationConversion, requestContext, from)
    val rowsParsedAndWithErrors = checkRows(rdd, configurationConversion.conversionSchema)
    val dataCached = ConversionActionOperations.cacheParsedRowToAvoidDoubleRecomputation(requestContext, rowsParsedAndWithErrors)
    val (errorRows, convertedData) = ConversionActionOperations.splitParsedAndErrorRows(dataCached)
    val inputDataFrame = createDataFrame(spark, configurationConversion, convertedData)

    if (errorRows.isEmpty) {
      Data(requestContext, inputDataFrame)
    } else {
      Data(requestContext, inputDataFrame, errorRows)
    }
  }

  /**
   * Check is performed over the number of columns, which must be exactly the one specified in the conversion schema
   * The rows with a number of columns different from expected are discarded and reported in error rows
   */
  def checkRows(inputDataRDD: RDD[Row], configurationConversionSchema: ConfigurationConversionSchema): RDD[ParsedRow[Row]] = {
    // Each row becomes Right(row) when its cell count equals the number of configured fields, and
    // Left(ErrorRow) otherwise. For example, with 3 fields, a row of 4 cells becomes a Left whose
    // text is the row's toString followed by the "###Number of columns invalid" marker.
    inputDataRDD.map(row => {
      if (row.length == configurationConversionSchema.getConfigurationFields.length) {
        Right(row)
      } else {
        Left(ErrorRow(row + "###Number of columns invalid"))
      }
    })
  }

  protected def createDataFrame(spark: Spark, configurationConversion: ConfigurationConversion, rdd: RDD[Row]): DataFrame = {
    val readSchema = getReadSchemaWithAllColumnsAsString(configurationConversion)

    // The header is removed by value, not by position, so every row equal to the first row is
    // dropped, wherever it appears.
    if (isToExcludeHeader(configurationConversion.properties)) {
      val header = getFirstRddLineOrFakeFirstLineIfRddEmpty(rdd)
      // filter out header
      val rddWithoutHeader = rdd.filter(row => row != header)
      spark.getSparkSqlContext.createDataFrame(rddWithoutHeader, readSchema)
    } else {
      spark.getSparkSqlContext.createDataFrame(rdd, readSchema)
    }
  }

  /**
   * The first property named ExcludeHeader decides this, and an absent property means false. Its
   * value goes through String.toBoolean, which accepts only "true" or "false" in any letter case
   * and throws IllegalArgumentException for anything else.
   */
  private def isToExcludeHeader(conversionProperties: List[ConfigurationProperty]): Boolean = {
    conversionProperties
      .find(prop => prop.name == ExcludeHeader)
      .exists(prop => prop.value.toBoolean)
  }

  /**
   * Build schema with just StringTypes fields
   */
  private def getReadSchemaWithAllColumnsAsString(configurationConversion: ConfigurationConversion): StructType =
    // Column names and their order follow the configured fields exactly, which is what the
    // column-count check relies on.
    StructType(
      configurationConversion.conversionSchema.getConfigurationFields
        .map((configurationField: ConfigurationConversionField) => StructField(configurationField.name, StringType))
    )

  /**
   * Get first RDD line. If RDD empty, then build a fake one in order to allow processing of empty file
   */
  private def getFirstRddLineOrFakeFirstLineIfRddEmpty(rdd: RDD[Row]): Row =
    try {
      // On an empty RDD, first() throws UnsupportedOperationException. The placeholder row
      // returned instead lets the header filter run without removing any real row.
      rdd.first()
    } catch {
      case e: UnsupportedOperationException => Row("NoHeaderRetrieved")
    }

  /**
   * The method is curried so that applying only the configuration gives an Iterator[String] =>
   * Iterator[Row] for mapPartitions. One FieldExtractor is built per partition, and each cell
   * sequence becomes one Row.
   */
  def textStreamToRows(configurationConversion: ConfigurationConversion)(lines: Iterator[String]): Iterator[Row] = {
    val fieldExtractor = FieldExtractor(configurationConversion.conversionAction.readAction.sourceFileDetails)
    fieldExtractor.getFieldsOverPartition(lines).map(cells => Row(cells: _*))
  }
}
