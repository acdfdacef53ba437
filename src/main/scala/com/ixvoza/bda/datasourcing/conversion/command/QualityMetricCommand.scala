/*
 * Builds a spark-submit command for the job named "dateQualityMetricJob" and submits it, returning
 * the Status the executor reports. Spark properties are read from the configured file on each run.
 * The command-configuration file path and the quality-reporting date are passed to the job as
 * named arguments, with the path rendered according to whether spark-submit runs in cluster mode.
 */
package com.ixvoza.bda.datasourcing.conversion.command

import com.ixvoza.bda.datasourcing.command.Command
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.spark.{SparkConfigurationReader, SparkSubmitJobExecutor}
import com.ixvoza.bda.datasourcing.domain.Status
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}
import com.ixvoza.bda.datasourcing.conversion.util.ConversionCommandLineParametersUtil._
import com.ixvoza.bda.datasourcing.conversion.spark.SparkConfigurationReader.Property

class QualityMetricCommand(commandLineParameters: ConversionCommandLineParameters)
                          (implicit val injector: Injector)
                           extends Command with Injectable {
  private val logger = LoggerFactory.getLogger(this.getClass)

  /**
   * execute obtains its executor only through this method, so each run gets a new one.
   */
  def createSparkSubmitJobExecutor() = new SparkSubmitJobExecutor()

  def readSparkProperties = SparkConfigurationReader.getListOfPropertiesFromFile(commandLineParameters.sparkConfigProperties.sparkConfigurationFilePath)

  override def execute(): Status = {
    val sparkJobExecutor = createSparkSubmitJobExecutor()
    val sparkProperties: List[Property] = readSparkProperties

    val isClusterMode = isRunningClusterMode(commandLineParameters.sparkConfigProperties.sparkSubmitProperties)
    // Both .get calls throw NoSuchElementException when the command configuration path or
    // reporting date was not supplied, so nothing is submitted in that case.
    val sparkSubmitCommand = sparkJobExecutor.constructMetricJob(commandLineParameters, sparkProperties,
      Map("configFile" -> filePathToArg(commandLineParameters.commandConfigurationFilePath.get, isClusterMode), "dateQualityReporting" -> commandLineParameters.dateQualityReporting.get),
      "dateQualityMetricJob")

    // The job outcome is whatever Status submitJob returns; this command adds no handling of its
    // own.
    sparkJobExecutor.submitJob(sparkSubmitCommand)
  }
}
