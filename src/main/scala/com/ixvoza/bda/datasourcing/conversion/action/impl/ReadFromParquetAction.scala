package com.ixvoza.bda.datasourcing.conversion.action.impl

import com.ixvoza.bda.datasourcing.conversion.action.ReadAction
import com.ixvoza.bda.datasourcing.conversion.action.entity.Data
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.domain.RequestContext
import org.apache.spark.sql.{DataFrame, functions}

import scala.annotation.tailrec

class ReadFromParquetAction extends ReadAction {
  @tailrec
  private def addEmptyColumns(df: DataFrame, columns: Array[String]): DataFrame = {
    if (columns.isEmpty) {
      df
    } else {
      // Missing columns get the literal string "Null", not a SQL null.
      addEmptyColumns(df.withColumn(columns.head, functions.lit("Null")), columns.tail)
    }
  }

  override protected def readData(spark: Spark, configurationConversion: ConfigurationConversion, requestContext: RequestContext, from: String): Data = {

    val parquetDataframe = spark.getSparkSqlContext.read.parquet(from)
    val dfFieldNames = parquetDataframe.columns.toList
    val schemaColumnNames: List[String] = configurationConversion.conversionSchema.getConfigurationFields.map(c => c.name)
    // presentFields holds schema fields found in the file, in schema order. missingFields holds
    // those absent from it.
    val (presentFields, missingFields) = schemaColumnNames.partition(dfFieldNames.contains)
    // Extra file columns are dropped and absent ones appended. For schema a,b,c and file a,c the
    // result is a,c,b. If no schema field is in the file, presentFields.head throws.
    val schemaParquetDataframe = addEmptyColumns(parquetDataframe.select(presentFields.head, presentFields.tail: _*), missingFields.toArray)

    Data(requestContext, schemaParquetDataframe)
  }

}
