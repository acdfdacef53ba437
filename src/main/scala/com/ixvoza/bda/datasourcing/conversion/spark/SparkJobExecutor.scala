/*
 * Contract for building command lines for Spark jobs and submitting them. Each construct method
 * combines the conversion's command-line parameters, the Spark properties and a map of job
 * arguments into a command given as a sequence of strings. submitJob runs such a sequence and
 * reports the outcome as a Status. The builders only produce commands, so a command is run only
 * when it is passed to submitJob.
 */
package com.ixvoza.bda.datasourcing.conversion.spark

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.spark.SparkConfigurationReader.Property
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load.JobLoad
import com.ixvoza.bda.datasourcing.domain.Status

trait SparkJobExecutor {

  /**
   * Unlike the other builders, this one is sized by a JobLoad instead of being given a job name.
   */
  def constructMultipleFeedsConversionJob(commandLineParameters: ConversionCommandLineParameters,
                                          sparkProperties: List[Property], arguments: Map[String, String],
                                          jobLoad: JobLoad): Seq[String]

  def constructConversionJob(commandLineParameters: ConversionCommandLineParameters,
                             sparkProperties: List[Property], arguments: Map[String, String],
                             jobName: String): Seq[String]

  def constructMetricJob(commandLineParameters: ConversionCommandLineParameters,
                         sparkProperties: List[Property], arguments: Map[String, String],
                         jobName: String): Seq[String]

  /**
   * It also takes the name of the operation to run, besides the job name.
   */
  def constructOperationJob(operationName: String, commandLineParameters: ConversionCommandLineParameters,
                            sparkParameters: List[Property], arguments: Map[String, String],
                            jobName: String): Seq[String]

  def submitJob(sparkSubmitCommand: Seq[String]): Status
}
