/*
 * Applies a conversion to each piece of input data while isolating failures. Items that have
 * already failed pass through unchanged. An exception from the abstract per-item conversion is
 * logged and turned into a failed Data that keeps the request context, so one bad item never
 * aborts the whole set.
 */
package com.ixvoza.bda.datasourcing.conversion.action

import com.ixvoza.bda.datasourcing.conversion.action.entity.Data
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.exception.ConversionOperationActionException
import org.apache.spark.broadcast.Broadcast
import org.slf4j.LoggerFactory

import scala.util.{Failure, Success, Try}

/**
  * Trait wrapping the main conversion logic.
  */
trait ConversionAction extends Serializable {
  private val logger = LoggerFactory.getLogger(this.getClass)

  def action(spark: Spark,
             commandLineParameters: Option[ConversionCommandLineParameters],
             configurationConversion: ConfigurationConversion,
             broadcast: Option[Broadcast[_]],
             inputData: Set[Data]): Set[Data] = {
    // Because the result is a Set, items that map to equal Data values merge into one.
    inputData.map(currentData => {
      if (currentData.hasSucceeded) {
        Try {
          convertToOutputData(spark, configurationConversion, currentData)
        } match {
          case Success(result) => result
          // The cause is wrapped so that later steps see a failed item instead of an exception.
          case Failure(exception) => {
            val errorMessage = s"Failure when applying conversion for ${currentData.requestContext}"
            logger.error(errorMessage, exception)
            Data(currentData.requestContext, new ConversionOperationActionException(errorMessage, exception))
          }
        }
      } else currentData
    })
  }

  def convertToOutputData(spark: Spark, dataConversion: ConfigurationConversion, inputData: Data): Data

}
