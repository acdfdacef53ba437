/*
 * Converts parsed input rows to the configured output schema as one Spark step. Each row goes
 * through a DynamicRowConverter, and a failing row becomes an ErrorRow instead of stopping the
 * job. Successes become a DataFrame, and new errors are merged with those already carried on the
 * input Data. Input that has already failed is returned unchanged.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl

import com.ixvoza.bda.datasourcing.anonymisation.AnonymiseManagerSwitch
import com.ixvoza.bda.datasourcing.conversion.action.entity.Data
import com.ixvoza.bda.datasourcing.conversion.action.{ConversionAction, ConversionActionOperations}
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.entity.{ErrorRow, ParsedRow}
import com.ixvoza.bda.datasourcing.conversion.row.DynamicRowConverter
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.exception.ConversionOperationActionException
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{DataFrame, Row}

import scala.util.{Failure, Success, Try}

class BasicConversionAction extends ConversionAction with Serializable {

  override def convertToOutputData(spark: Spark, dataConversion: ConfigurationConversion, inputData: Data) = {
    if (inputData.hasFailed) {
      inputData
    } else {
      val rowConverter = new DynamicRowConverter(dataConversion, inputData.requestContext.fileMetadata)
      val resultRDD = parseInputData(inputData.parsedRows.get.rdd, dataConversion, rowConverter.convert)
      val (errorRows, outputRDD) = ConversionActionOperations.splitParsedAndErrorRows(resultRDD)
      val outputData = convertToDataFrame(spark, outputRDD, dataConversion.toStructType)
      // With no new errors the input's error RDD is kept; otherwise existing Some(a) plus new b
      // gives Some(a union b), and None plus b gives Some(b).
      val allErrorRows = if (errorRows.isEmpty()) inputData.rowsWithErrors else Some(inputData.rowsWithErrors.map(_.union(errorRows)).getOrElse(errorRows))
      Data(inputData.requestContext, outputData, allErrorRows)
    }
  }

  private def parseInputData(inputDataRDD: RDD[Row], dataConversion: ConfigurationConversion, convertToOutputRowFunction: Row => Row): RDD[ParsedRow[Row]] = {
    inputDataRDD.map(row => {
      // This runs inside the map closure, so the check and the switch happen once per row whenever
      // any field action's parameter is anonymise.
      val requiresAnonymiser = dataConversion.fieldActions.exists(_.actionParameter == "anonymise")
      if (requiresAnonymiser) {
        AnonymiseManagerSwitch(dataConversion).switch()
      }
      Try(convertToOutputRowFunction(row)) match {
        case Success(parsedRow) => Right[ErrorRow, Row](parsedRow)
        // Error text is the row's string form and the exception message joined by ###.
        case Failure(errorRow) => Left[ErrorRow, Row](ErrorRow(s"$row###${errorRow.getMessage}"))
      }
    })
  }

  private def convertToDataFrame(spark: Spark, parquetRDD: RDD[Row], structType: StructType): Either[Exception, DataFrame] = {
    // An exception from createDataFrame comes back as Left wrapping
    // ConversionOperationActionException instead of being thrown.
    Try(Right(spark.getSparkSqlContext().createDataFrame(parquetRDD, structType))) match {
      case Success(dataFrame) => dataFrame
      case Failure(ex) => Left[Exception, DataFrame](new ConversionOperationActionException("Failed when converting to DataFrame", ex))
    }
  }

}
