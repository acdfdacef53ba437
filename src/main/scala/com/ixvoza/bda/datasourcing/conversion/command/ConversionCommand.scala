/*
 * Builds a conversion command whose collaborators are injected through scaldi when the object is
 * constructed, and whose conversion configuration is read right away from the file path given on
 * the command line. As written, execute reports Ok and does nothing else. The protected helpers
 * build job names, explain why no configuration matched, load Spark properties and create a
 * spark-submit executor, so subclasses can use them.
 */
package com.ixvoza.bda.datasourcing.conversion.command

import java.util.UUID

import com.ixvoza.bda.datasourcing.command.Command
import com.ixvoza.bda.datasourcing.conversion.action.factory.ConversionWorkflowFactory
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.{ConfigurationConversion, ConfigurationConversionGeneral}
import com.ixvoza.bda.datasourcing.conversion.configuration.{ConfigurationConversionReader, ConversionCommandLineParameters}
import com.ixvoza.bda.datasourcing.domain.Status.Ok
import com.ixvoza.bda.datasourcing.domain.Status
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load.JobLoadParser
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.planner.JobsPlanner
import com.ixvoza.bda.datasourcing.conversion.tuning.JobTuning
import com.ixvoza.bda.datasourcing.conversion.spark.SparkConfigurationReader.Property
import com.ixvoza.bda.datasourcing.conversion.spark.{SparkConfigurationReader, SparkSubmitJobExecutor}
import com.ixvoza.bda.datasourcing.repository.FileMetadataRepository
import com.ixvoza.bda.datasourcing.service.RequestService
import com.ixvoza.bda.datasourcing.service.util.ServiceQuery
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}

import scala.collection.immutable.List

class ConversionCommand(commandLineParameters: ConversionCommandLineParameters)(implicit val inj: Injector) extends Injectable with Command {

  private val logger = LoggerFactory.getLogger(this.getClass)

  protected val serviceQuery = inject[ServiceQuery]
  protected val jobsPlanner = inject[JobsPlanner]
  protected val requestService = inject[RequestService]
  protected val fileMetadataRepository = inject[FileMetadataRepository]
  protected val jobLoadParser = inject[JobLoadParser]
  protected val dataConversionConfigurationReader = inject[ConfigurationConversionReader]
  /**
   * Vals initialise in declaration order, so the reader must be injected above this line. A
   * missing configuration path is passed to the reader as an empty string.
   */
  protected val dataConversionConfiguration = dataConversionConfigurationReader.readConfiguration(commandLineParameters.commandConfigurationFilePath.getOrElse(""))
  protected val jobTuning = inject[JobTuning]
  protected val conversionWorkflowFactory = inject[ConversionWorkflowFactory]

  /**
   * Returns Ok without touching any injected collaborator or the loaded configuration.
   */
  override def execute(): Status = {
      Ok
    }


  /**
   * For example, prefix "conv", fromPath "/in", 2 and 5 give "conv_/in_[2-of-5]".
   */
  def getJobName(prefixJob:String,configuration:ConfigurationConversion, numInProcess:Int, totalToProcess:Int) =
    prefixJob+"_"+configuration.getDataLocation.fromPath+"_["+numInProcess.toString+"-of-"+totalToProcess+"]"

  /**
   * Needs conversionFromPath to be set, because Option.get throws NoSuchElementException on None.
   * It tells apart an unknown configurationId from a known id whose fromPath differs, and lists
   * each mismatched path.
   */
  protected def logNotFoundAnyConfigurationId(configurationId: UUID, dataConversionConfiguration: ConfigurationConversionGeneral) = {
    val fileFromPath = commandLineParameters.conversionFromPath.get
    logger.warn(s"Not found any ConversionConfiguration matching the requirements:")
    logger.warn(s"> Required configurationId: [$configurationId]")
    logger.warn(s"> Required FromPath: [$fileFromPath]")

    val configsWithSameId = dataConversionConfiguration.dataConversions.filter(_.configurationId == configurationId)
    if (configsWithSameId.isEmpty)
      logger.warn(s"Not found any matching configurationId in the configuration file, check that your ConfigurationId is not wrong!")
    else {
      logger.warn(s"Found some configurations that match only the configurationId but don't match the FromPath")
      configsWithSameId.foreach(conf => logger.warn(s"> Unmatching FromPath Found: [${conf.getDataLocation.fromPath}] / Required: [$fileFromPath]"))
    }
  }

  /**
   * Rereads the properties file on every call, because this is a def and the result is not cached.
   */
  protected def retrieveSparkPropertiesFromConfigurationFile : List[Property] =
    SparkConfigurationReader.getListOfPropertiesFromFile(commandLineParameters.sparkConfigProperties.sparkConfigurationFilePath)

  /**
   * Returns a new executor on each call instead of sharing one.
   */
  protected def createSparkSubmitJobExecutor : SparkSubmitJobExecutor = new SparkSubmitJobExecutor()

}
