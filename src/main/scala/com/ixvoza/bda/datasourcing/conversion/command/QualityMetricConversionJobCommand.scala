/*
 * Computes data quality metrics for every configured conversion on one reporting date and stores
 * them. Execution reads the conversion configuration from the command-line file path. For each
 * conversion it reads that conversion's parquet data, filtered to the date's year, month and day,
 * and runs each default quality executor on it. The resulting metrics are inserted through the
 * injected repository, and an executor that throws is logged and adds no metrics.
 */
package com.ixvoza.bda.datasourcing.conversion.command

import com.ixvoza.bda.datasourcing.command.Command
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.{ConfigurationConversion, ConfigurationConversionGeneral}
import com.ixvoza.bda.datasourcing.conversion.configuration.{ConfigurationConversionReader, ConversionCommandLineParameters}
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.domain.Status
import com.ixvoza.bda.datasourcing.domain.Status.Ok
import com.ixvoza.bda.datasourcing.metric.entity.DataMetric
import com.ixvoza.bda.datasourcing.metric.DefaultQualityMetrics
import com.ixvoza.bda.datasourcing.repository.DataMetricRepository
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}

import scala.util.{Failure, Success, Try}

class QualityMetricConversionJobCommand(commandLineParameters: ConversionCommandLineParameters)(implicit val injector: Injector) extends Command with Injectable {

  private val logger = LoggerFactory.getLogger(getClass)

  private val dataMetricRepository = inject[DataMetricRepository]
  private val confReader = inject[ConfigurationConversionReader]
  private val spark = inject[Spark]
  /**
   * The .get and the date parsing run when the command is constructed, so a missing or malformed
   * reporting date fails before execute is ever called.
   */
  private val date = ExecutionDate(commandLineParameters.dateQualityReporting.get)

  override def execute(): Status = {
    logger.info(s"Quality metric Job Command started.")
    getConversion.dataConversions.foreach(calculateMetricsForConversion)
    // Ok is returned even when executors fail, because calculateAllMetrics turns each failure into
    // an empty result.
    Ok
  }

  private def calculateMetricsForConversion(conf: ConfigurationConversion): Unit = {
    persistMetrics(calculateAllMetrics(conf, getInputData(conf)))
  }

  /**
   * inputData is by-name, so the parquet read and filters are rebuilt for each executor call and
   * evaluated inside its Try, so a read failure is caught per executor.
   */
  private def calculateAllMetrics(conf: ConfigurationConversion, inputData: => DataFrame): List[DataMetric] = {
    DefaultQualityMetrics.qualityExecutors.flatMap { executor =>
      Try(executor.calculate(conf, inputData)) match {
        case Success(metrics) =>
          logger.info(s"Quality metric [${executor.metricName}] calculation executed. Retrieved [${metrics.size}]" + s"metrics for configuration[${conf.configurationId}]")
          metrics
        case Failure(exception) =>
          logger.error(s"Quality metric [${executor.metricName}] not executed: [${exception.getMessage}]")
          Nil
      }
    }.toList
  }

  private def getInputData(conf: ConfigurationConversion) = {
    spark.getSparkSqlContext().read.parquet(conf.getDataLocation.toPath)
      .where(col("year") === date.getYear)
      .where(col("month") === date.getMonth)
      .where(col("day") === date.getDay)
  }

  private def getConversion: ConfigurationConversionGeneral = {
    this.confReader.readConfiguration (commandLineParameters.commandConfigurationFilePath.get)
  }

  def persistMetrics(metricList: List[DataMetric]): Unit = {
    metricList.foreach{ conversionMetric => this.dataMetricRepository.insert(conversionMetric) }
  }

}

// Date given as year/month/day
case class ExecutionDate(date: String) {
  /**
   * The date string is split on slashes and each part converted with toInt, so a zero-padded 04
   * becomes 4. Fewer than three parts, or a non-numeric part, throws.
   */
  val getYear = date.split("/")(0).toInt
  val getMonth = date.split("/")(1).toInt
  val getDay = date.split("/")(2).toInt
}
