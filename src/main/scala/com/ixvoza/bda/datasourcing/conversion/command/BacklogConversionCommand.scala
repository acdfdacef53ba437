/*
 * Works through one configuration's backlog by submitting single-configuration Spark jobs, first
 * for requests in Ingested status and then for requests in ConversionAttempted status. Each phase
 * loops on a count of matching file metadata records from serviceQuery, and it stops when that
 * count is not positive or when the STOP_BACKLOG environment variable is set. The failed count is
 * read only after the new-request phase has finished, so failures from that phase are picked up by
 * the retry phase. Job statuses are discarded, and execute returns Ok whenever it completes.
 */
package com.ixvoza.bda.datasourcing.conversion.command

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.spark.{SparkConfigurationReader, SparkSubmitJobExecutor}
import com.ixvoza.bda.datasourcing.conversion.util.ConversionCommandLineParametersUtil
import com.ixvoza.bda.datasourcing.domain.{RequestStatus, Status}
import com.ixvoza.bda.datasourcing.utils.Constants
import org.slf4j.LoggerFactory
import scaldi.Injector

/**
  * Schedule job for all pending conversion requests in backlog.
  *
  */
class BacklogConversionCommand(commandLineParameters: ConversionCommandLineParameters)(
  override implicit val inj: Injector)
    extends ConversionCommand(commandLineParameters) {

  private val logger = LoggerFactory.getLogger(this.getClass)

  /**
    * Convert all pending conversion requests.
    *
    * @return Ok
    */
  override def execute(): Status = {
    logger.debug(s"Executing BacklogConversionCommand with commandLineParameters=$commandLineParameters")

    // When no id is given, the lookup uses Constants.EmptyUUID, and the result is None unless a
    // configuration matches it.
    val configurationConversion = getConfigurationById(
      commandLineParameters.conversionConfigurationId.getOrElse(Constants.EmptyUUID))
    val sparkJobExecutor = createSparkSubmitJobExecutor
    val sparkProperties  = retrieveSparkPropertiesFromConfigurationFile

    val numberOfNewPendingConversionRequests = retrieveNumberOfNewPendingConversionRequests(configurationConversion)
    logger.debug(s"Found $numberOfNewPendingConversionRequests pending requests")

    convertNewConversionRequests(sparkJobExecutor,
                                 sparkProperties,
                                 numberOfNewPendingConversionRequests,
                                 configurationConversion)

    val numberOfFailedPendingConversionRequests = retrieveNumberOfFailedConversionRequests(configurationConversion)

    retryToConvertConversionRequestsThatFailed(sparkJobExecutor,
                                               sparkProperties,
                                               numberOfFailedPendingConversionRequests,
                                               configurationConversion)

    Status.Ok
  }

  private def convertNewConversionRequests(sparkJobExecutor: SparkSubmitJobExecutor,
                                           sparkProperties: List[SparkConfigurationReader.Property],
                                           numberOfConversionRequestsToProcess: Int,
                                           configurationConversion: Option[ConfigurationConversion]): Unit = {
    logger.debug(s"Start processing requests with status set to ${RequestStatus.Ingested}")

    // A local estimate that is reduced by minimumNumberOfFiles after each job, so the store is
    // queried again only when the estimate reaches zero or below. For example, with 25 pending and
    // a minimum of 10, the estimate goes 15, 5, -5, then a fresh count decides whether the loop
    // goes on.
    var numberOfNewPendingConversionRequests = numberOfConversionRequestsToProcess

    while (thereAreUnprocessedRequests(numberOfNewPendingConversionRequests) && shouldContinueToProcess) {
      // The returned Status is ignored, so a failed job does not stop the loop.
      submitSparkJob(sparkJobExecutor, sparkProperties, RequestStatus.Ingested)
      // minimumNumberOfFiles.get throws if the parameter is absent.
      numberOfNewPendingConversionRequests = numberOfNewPendingConversionRequests - commandLineParameters.minimumNumberOfFiles.get
      if (isFinishedProcessingNewPendingConversionRequests(numberOfNewPendingConversionRequests)) {
        numberOfNewPendingConversionRequests = retrieveNumberOfNewPendingConversionRequests(configurationConversion)
      }
    }

    logger.debug(s"Finished processing requests with status set to ${RequestStatus.Ingested}")
  }

  private def isFinishedProcessingNewPendingConversionRequests(numberOfNewPendingConversionRequests: Int): Boolean = {
    numberOfNewPendingConversionRequests <= 0
  }

  private def retryToConvertConversionRequestsThatFailed(sparkJobExecutor: SparkSubmitJobExecutor,
                                                         sparkProperties: List[SparkConfigurationReader.Property],
                                                         numberOfConversionRequestsToProcess: Int,
                                                         configurationConversion: Option[ConfigurationConversion])
    : Unit = {
    logger.debug(s"Start processing requests with status set to ${RequestStatus.ConversionAttempted}")

    var numberOfFailedPendingConversionRequests = numberOfConversionRequestsToProcess
    // Unlike the new-request loop, this loop queries the count again after every submission. It
    // ends only when the count is zero or below or STOP_BACKLOG is set.
    while (thereAreUnprocessedRequests(numberOfFailedPendingConversionRequests) && shouldContinueToProcess) {
      submitSparkJob(sparkJobExecutor, sparkProperties, RequestStatus.ConversionAttempted)
      numberOfFailedPendingConversionRequests = retrieveNumberOfFailedConversionRequests(configurationConversion)
    }

    logger.debug(s"Finished processing requests with status set to ${RequestStatus.ConversionAttempted}")
  }

  private def submitSparkJob(sparkJobExecutor: SparkSubmitJobExecutor,
                             sparkProperties: List[SparkConfigurationReader.Property],
                             requestStatus: RequestStatus): Status = {
    // Both options are read with .get, so the configuration id and the source path are required
    // once any job is submitted.
    val configurationId   = commandLineParameters.conversionConfigurationId.get.toString
    val conversionFromPath = commandLineParameters.conversionFromPath.get
    val sparkSubmitCommand =
      sparkJobExecutor.constructConversionJob(commandLineParameters, sparkProperties,
        buildSparkJobArguments(configurationId, conversionFromPath, requestStatus), "ConversionBacklog")

    logger.debug(s"Submitting spark job sparkSubmitCommand=$sparkSubmitCommand")

    sparkJobExecutor.submitJob(sparkSubmitCommand)
  }

  protected def buildSparkJobArguments(configurationId: String,
                                       conversionFromPath: String,
                                       requestStatus: RequestStatus): Map[String, String] = {
    // The same minimumNumberOfFiles value that the new-request loop subtracts per job is passed to
    // the Spark job here.
    ConversionCommandLineParametersUtil.getArguments(
      commandLineParameters,
      configurationId,
      conversionFromPath,
      commandLineParameters.minimumNumberOfFiles.get,
      requestStatus.value)
  }

  /**
   * Counts file metadata records in Ingested status for this configuration and these parameters,
   * as returned by serviceQuery. It is protected so subclasses can override the count.
   */
  protected def retrieveNumberOfNewPendingConversionRequests(
      configurationConversion: Option[ConfigurationConversion]): Int = {
    serviceQuery
      .getFileMetadataList(
        requestService,
        configurationConversion,
        commandLineParameters,
        Some(List(RequestStatus.Ingested))
      )
      .size
  }

  /**
   * Same query as the new-request count but filtered to ConversionAttempted, used to decide
   * whether another retry job is needed.
   */
  protected def retrieveNumberOfFailedConversionRequests(
      configurationConversion: Option[ConfigurationConversion]): Int = {
    serviceQuery
      .getFileMetadataList(
        requestService,
        configurationConversion,
        commandLineParameters,
        Some(List(RequestStatus.ConversionAttempted))
      )
      .size
  }

  private def thereAreUnprocessedRequests(numberOfPendingConversionRequests: Int) = {
    numberOfPendingConversionRequests > 0
  }

  protected def getConfigurationById(configurationId: UUID): Option[ConfigurationConversion] = {
    // Returns the first configuration with a matching id, or None.
    dataConversionConfiguration.dataConversions.find(configuration => configuration.configurationId == configurationId)
  }

  private def shouldContinueToProcess: Boolean = {
    // Read again before every submission, so setting the variable to any value, even an empty one,
    // stops both loops at their next iteration.
    System.getenv("STOP_BACKLOG") == null
  }
}
