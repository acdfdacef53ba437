/*
 * Builds spark-submit command lines for four kinds of job and runs them as a child process. Each
 * construct method joins the configuration file paths that are present into a comma-separated list
 * and picks a main class and a command name. It hands these to getSparkCommand, which lays out the
 * argument sequence. submitJob runs that sequence, blocks until the process exits and turns the
 * exit code or any exception into a Status. Apart from the jar path, which is read once when the
 * executor is created, calls share no state.
 */
package com.ixvoza.bda.datasourcing.conversion.spark

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.spark.SparkConfigurationReader.Property
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load.JobLoad
import com.ixvoza.bda.datasourcing.domain.Status
import com.ixvoza.bda.datasourcing.domain.Status.{Error, Ok}
import com.ixvoza.bda.datasourcing.utils.Constants
import org.slf4j.LoggerFactory

import scala.sys.process._

case class ServiceCommand(classPath: String, commandName: String)

class SparkSubmitJobExecutor extends SparkJobExecutor {

  private val logger = LoggerFactory.getLogger(getClass)

  /**
   * The class path becomes the --class value, and commandName is placed as the first application
   * argument right after the jar.
   */
  case class ServiceCommand(classPath: String, commandName: String)

  /**
   * Evaluated once per instance; when SERVICES_JAR_FULLPATH is unset, the bare jar file name is
   * used instead of a full path.
   */
  val bdaJarFullPath = Option(System.getenv("SERVICES_JAR_FULLPATH")).getOrElse("bda-core-complete-assembly-2.0.0.jar")

  override def constructMultipleFeedsConversionJob(commandLineParameters: ConversionCommandLineParameters,
                                                   sparkProperties:List[Property], arguments: Map[String, String],
                                                   jobLoad: JobLoad):Seq[String] = {
    logger.debug("Calling constructMultipleFeedsConversionJob")
    // Options are flattened, so configuration files that are absent drop out instead of leaving
    // empty entries. The job load file is always appended; its location comes from the temporary
    // path found in the Spark properties. With only the command and Spark files set, the result is
    // "cmd.conf,spark.conf,<job load path>".
    val filesToSendToExecutors = Array(commandLineParameters.commandConfigurationFilePath,
      commandLineParameters.sparkConfigProperties.sparkConfigurationFilePath,
      commandLineParameters.voltageApiConfigurationFilePath,
      commandLineParameters.userCredentialsConfigurationFilePath,
      commandLineParameters.hbaseConfigurationFilePath,
      Some(jobLoad.getFilePath(Some(SparkConfigurationReader.getTmpPathWriteJsonJobsLoads(sparkProperties))))).flatten.mkString(",")
    val command = ServiceCommand("com.ixvoza.bda.datasourcing.conversion.DataConversionService", "conversionMultipleFeeds")
    // The YARN job name comes from the job load rather than from a name given by the caller.
    getSparkCommand(command, commandLineParameters.sparkConfigProperties.sparkConfigurationFilePath, commandLineParameters, filesToSendToExecutors, arguments, jobLoad.getYarnJobName)
  }

  override def constructConversionJob(commandLineParameters: ConversionCommandLineParameters,
                                      sparkProperties:List[Property], arguments: Map[String, String],
                                      jobName: String):Seq[String] = {

    // Same file set as the multi-feed job, but without a job load file.
    val filesToSendToExecutors = Array(commandLineParameters.commandConfigurationFilePath,
      commandLineParameters.sparkConfigProperties.sparkConfigurationFilePath,
      commandLineParameters.voltageApiConfigurationFilePath,
      commandLineParameters.userCredentialsConfigurationFilePath,
      commandLineParameters.hbaseConfigurationFilePath).flatten.mkString(",")
    val command = ServiceCommand("com.ixvoza.bda.datasourcing.conversion.DataConversionService", "conversion")
    getSparkCommand(command, commandLineParameters.sparkConfigProperties.sparkConfigurationFilePath, commandLineParameters, filesToSendToExecutors, arguments, jobName)
  }

  override def constructMetricJob(commandLineParameters: ConversionCommandLineParameters,
                                  sparkProperties:List[Property], arguments: Map[String, String],
                                  jobName: String):Seq[String] = {

    // Only the command, Spark and HBase configuration files are shipped here, so the Voltage and
    // credentials files never reach executors for metric jobs.
    val filesToSendToExecutors = List(commandLineParameters.commandConfigurationFilePath,
      commandLineParameters.sparkConfigProperties.sparkConfigurationFilePath,
      commandLineParameters.hbaseConfigurationFilePath).flatten.mkString(",")
    val command = ServiceCommand("com.ixvoza.bda.datasourcing.conversion.DataConversionUtilities", "qualityMetricsJob")
    getSparkCommand(command, commandLineParameters.sparkConfigProperties.sparkConfigurationFilePath, commandLineParameters, filesToSendToExecutors, arguments, jobName)
  }

  override def constructOperationJob(operationName: String, commandLineParameters: ConversionCommandLineParameters,
                                     sparkParameters:List[Property], arguments: Map[String, String],
                                     jobName: String):Seq[String] = {

    val filesToSendToExecutors = List(commandLineParameters.commandConfigurationFilePath,
      commandLineParameters.sparkConfigProperties.sparkConfigurationFilePath,
      commandLineParameters.hbaseConfigurationFilePath).flatten.mkString(",")
    // operationName is passed through unchanged as the command name, so it becomes the first
    // argument after the jar.
    val command = ServiceCommand("com.ixvoza.bda.datasourcing.conversion.DataConversionUtilities", operationName)
    getSparkCommand(command, commandLineParameters.sparkConfigProperties.sparkConfigurationFilePath, commandLineParameters, filesToSendToExecutors, arguments, jobName)
  }

  override def submitJob(sparkSubmitCommand: Seq[String]): Status = {
    try{
      logger.info(s"Before executing command [$sparkSubmitCommand]")
      // The ! operator starts the process with its output going to this process's stdout and
      // stderr, and blocks until it exits, returning the exit code.
      val returnCode = sparkSubmitCommand.!
      logger.info(s"After executing command [$sparkSubmitCommand]")
      if(returnCode == 0){
        Ok
      }else {
        Error(s"Returned $returnCode returnCode by the sparkSubmitCommand")
      }
    }
    catch {
      // Failures such as a missing binary are caught here and returned as an Error carrying the
      // exception, instead of propagating.
      case e: Exception => Error(s"Exception [${e.getMessage}] executing the command [$sparkSubmitCommand]", Some(e))
    }
  }

  private def getSparkCommand(serviceCommand: ServiceCommand,
                              sparkConfigurationFilePath: Option[String],
                              commandLineParameters:ConversionCommandLineParameters,
                              filesToSendToExecutors: String,
                              arguments: Map[String, String],
                              jobName: String): Seq[String] = {
    // Spark options must come before the jar, because everything after it is handed to the main
    // class. The order is: extra conf parameters, then options read from the Spark configuration
    // file, then submit properties with name forced to jobName, then --class and --files.
    // Arguments Map("feed" -> "sales") end the command with jar, commandName, "--feed", "sales".
    Seq(Constants.SparkBinaryName) ++
      mapPropertiesToSeq(commandLineParameters.sparkConfigProperties.sparkExtraConfParameters) ++
      PropertiesToSparkSubmitArgs.getConcatenatedConfArgs(sparkConfigurationFilePath) ++
      mapPropertiesToSeq(commandLineParameters.sparkConfigProperties.sparkSubmitProperties.updated("name", jobName)) ++ Seq("--class",
      s"${serviceCommand.classPath}",
      "--files",
      s"$filesToSendToExecutors") ++ Seq(bdaJarFullPath,
      serviceCommand.commandName) ++ mapPropertiesToSeq(arguments)
  }

  /**
   * Each entry becomes "--key" followed by its value, in the map's iteration order; an empty map
   * adds nothing. Map("name" -> "job1") gives Seq("--name", "job1").
   */
  private def mapPropertiesToSeq(map: Map[String, String]): Seq[String] = {
    map.flatMap(property => {
      Seq("--".concat(property._1), property._2)
    }).toSeq
  }
}
