/*
 * Reads the input for each request context through an implementation's readData and gathers the
 * results into a set of Data. Failures are kept per context, so one unreadable input becomes a
 * failed Data entry and the others are still read. read calls the setSparkConfig hook once before
 * any read. It then builds each input location from the context's file metadata.
 */
package com.ixvoza.bda.datasourcing.conversion.action

import com.ixvoza.bda.datasourcing.conversion.action.entity.Data
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.exception.ConversionReadActionException
import com.ixvoza.bda.datasourcing.domain.RequestContext
import org.slf4j.LoggerFactory

import scala.util.{Failure, Success, Try}

trait ReadAction extends Serializable {

  private val logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Hook with an empty default that implementations override to adjust Spark before reading.
   */
  protected def setSparkConfig(spark: Spark): Unit = {}

  protected def readData(spark: Spark,
                         configurationConversion: ConfigurationConversion,
                         requestContext: RequestContext,
                         from: String): Data

  def read(
            spark: Spark,
            commandLineParameters: ConversionCommandLineParameters,
            configurationConversion: ConfigurationConversion,
            requestContext: List[RequestContext]
          ): Set[Data] = {
    setSparkConfig(spark)

    // Data is a case class, so toSet merges entries that are equal.
    requestContext.map { context: RequestContext =>
      // Try also covers building the location, so a failure there is recorded like a read failure.
      Try(readData(spark, configurationConversion, context,readInputDataFrom(context))) match {
        case Success(result) =>
          result
        case Failure(exception) =>
          val errorMessage = s"Failure when reading data for conversion $context"
          logger.error(errorMessage, exception)
          Data(context, new ConversionReadActionException(errorMessage, exception))
      }
    }.toSet
  }

  // Joins path, partitions (when present) and file name with "/"
  def readInputDataFrom(requestContext: RequestContext):String ={
    // Partitions are skipped when empty, so no empty segment is joined in.
    if(requestContext.fileMetadata.filePartitions.nonEmpty)
      Array(requestContext.fileMetadata.filePath,requestContext.fileMetadata.filePartitions,requestContext.fileMetadata.fileName).mkString("/")
    else
      Array(requestContext.fileMetadata.filePath, requestContext.fileMetadata.fileName).mkString("/")
  }
}
