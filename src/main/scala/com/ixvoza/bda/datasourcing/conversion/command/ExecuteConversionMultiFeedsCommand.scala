/*
 * Runs a conversion over several feeds listed in a job-load JSON file, whose id comes from the
 * command line. execute parses the job load and builds a map from each feed's conversion
 * configuration to a FeedContext. Each FeedContext holds a workflow made from the configuration's
 * conversionAction and the ingestion requests still pending for the feed's file ids. Feeds with no
 * pending request are left out of the map. The map and the job load's JSON text go to
 * DataConversionManager.runConversionMultipleFeeds, whose status execute returns.
 */
package com.ixvoza.bda.datasourcing.conversion.command

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion.DataConversionManager
import com.ixvoza.bda.datasourcing.conversion.configuration.{ConfigurationGeneralPropertyManager, ConversionCommandLineParameters}
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.context.FeedContext
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load.{FeedLoad, JobLoad}
import com.ixvoza.bda.datasourcing.domain.{RequestContext, RequestType, Status}
import com.ixvoza.bda.datasourcing.service.entity.RequestQueryParameters
import org.slf4j.{Logger, LoggerFactory}
import scaldi.Injector

import scala.collection.Seq

class ExecuteConversionMultiFeedsCommand(commandLineParameters: ConversionCommandLineParameters, dataConversionManager: DataConversionManager)(implicit override val inj: Injector) extends ConversionCommand(commandLineParameters) {
  private val logger: Logger = LoggerFactory.getLogger(getClass)

  {
    // Runs at construction, so the debug mode from the conversion configuration is already set
    // before execute is called.
    ConfigurationGeneralPropertyManager.setDebugMode(dataConversionConfiguration.debugMode)
  }

  /**
   * Returns Error when no job-load id was given, and Warning when no feed kept a pending request;
   * in that case the manager is never called. Otherwise it returns the manager's status, and
   * hasFailed only chooses between the warn and info logs.
   */
  override def execute(): Status = {
    if (commandLineParameters.conversionConfigurationId.isDefined) {
      val jobLoadId = commandLineParameters.conversionConfigurationId.get
      val jobLoad = jobLoadParser.parseJsonFile(jobLoadId)
      logger.info(s"Starting execution for jobLoadId $jobLoadId JobLoad: ${jobLoadParser.toJsonStr(jobLoad)})")
      val mapConfigurationFeedContext = this.generateMapConfigurationsFeedContext(jobLoad)
      if (mapConfigurationFeedContext.nonEmpty) {
        // The job load is passed as text produced again by toJsonStr from the parsed object, not
        // as the file's raw content.
        val commandStatus = dataConversionManager.runConversionMultipleFeeds(jobLoadParser.toJsonStr(jobLoad), mapConfigurationFeedContext)
        if (commandStatus.hasFailed) {
          logger.warn(s"Finished execution for jobLoadId: $jobLoadId with some files not Committed, ${commandStatus.getTerminatedMsg}")
        } else {
          logger.info(s"Finished execution for jobLoadId: $jobLoadId with all files Committed")
        }
        commandStatus
      } else {
        Status.Warning(s"Finished execution for jobLoadId: $jobLoadId not found any existing Request matching the pending files")
      }
    } else {
      Status.Error(s"commandLineParameters.conversionConfigurationId containing the jobLoadId not defined.")
    }
  }

  /**
   * getConfiguration throws when a feed has no matching configuration, which stops building the
   * whole map. toMap keeps the last entry when two feeds resolve to equal configurations. The
   * filter then drops feeds without requests: with 3 feeds, one of them empty, the log reads "2 of
   * 3".
   */
  private def generateMapConfigurationsFeedContext(jobLoad: JobLoad): Map[ConfigurationConversion, FeedContext] = {
    val generatedMap = jobLoad.feedsLoad.map(feedLoad => {
      val configurationConversion = getConfiguration(feedLoad)
      (configurationConversion, FeedContext(conversionWorkflowFactory.make(configurationConversion.conversionAction), retrievePendingRequests(feedLoad)))
    }).toMap.filter(x => !x._2.requestContexts.isEmpty)
    logger.info(s"Selected on jobLoad ${generatedMap.size} of ${jobLoad.feedsLoad.length} feeds still with valid pendingRequest " +
      s"for a total of ${generatedMap.map(x => x._2.requestContexts.length).sum} selected requests.")
    generatedMap
  }

  private def retrievePendingRequests(feedLoad: FeedLoad): List[RequestContext] = {
    val numPendingRequest = feedLoad.fileIds.size
    logger.info(s"Retrieving ${numPendingRequest} Pending Requests for " + feedLoad)
    val requestsFound = filterFileIdsOnRequestsStillPending(feedLoad)
    logger.info(s"Found ${requestsFound.size} requests of ${numPendingRequest} fileIds registered on the" +
      s" FeedLoad(configurationId=[${feedLoad.configurationId}], dataLocation=[${feedLoad.dataLocation}])")

    // Compares fileIds with the requests found: 5 fileIds and 3 requests found give a warning for
    // 2.
    val numRequestsMissing = numPendingRequest - requestsFound.size
    if (numRequestsMissing > 0) {
      logger.warn(s"$numRequestsMissing FileIds not found on the request table as already been consumed.")
    }
    requestsFound.toList
  }

  private def filterFileIdsOnRequestsStillPending(feedLoad: FeedLoad): Seq[RequestContext] = {
    // Each fileId yields at most one request through the Option returned inside flatMap, so the
    // result is never longer than fileIds.
    feedLoad.fileIds.flatMap(fileId => {
      val requestQueryParameters = generateRequestQueryByFileId(feedLoad, fileId)
      val fileIdPendingRequests: Seq[RequestContext] = requestService.getRequestContexts(requestQueryParameters)
      if (fileIdPendingRequests.isEmpty) {
        // The metadata lookup only serves the log lines; whether it finds anything, the fileId is
        // still skipped.
        val fileMetadata = fileMetadataRepository.get(fileId)
        logger.info(s"Skipping fileId: [$fileId] from conversion as don't have any pending request still valid because probably already consumed, {fileMetadata: $fileMetadata}")
        if (fileMetadata.isEmpty) {
          logger.error(s"fileId: [$fileId] UNEXPECTEDLY not existing on the fileMetadataRepository table")
        }
        None
      } else {
        // With several matches, every one is logged but only the first, in the order the request
        // service returned them, is kept.
        if (fileIdPendingRequests.size > 1) {
          logger.warn(s"Found More than a single request associated to the same fileId:[$fileId] on the request table")
          fileIdPendingRequests.zipWithIndex.foreach { case (fileIdPendingRequest, index) =>
            logger.warn(s"PendingRequest: $index) ${fileIdPendingRequest}") }
        }
        logger.info(s"Found valid pending Request associated to fileId:[$fileId], {fileMetadata: ${fileIdPendingRequests.head.fileMetadata}}")
        Some(fileIdPendingRequests.head)
      }
    })
  }

  /**
   * Narrows the query to ingestion requests for this fileId, the feed's configurationId, its
   * dataLocation as the file path, and the feed's own statuses.
   */
  def generateRequestQueryByFileId(feedLoad: FeedLoad, fileId: UUID): RequestQueryParameters =
    RequestQueryParameters(fileId = Some(fileId),
      requestType = Some(RequestType.Ingestion),
      configurationId = Some(feedLoad.configurationId),
      filePath = Some(feedLoad.dataLocation),
      statuses = feedLoad.statuses)

  // Picks the configuration whose input path and configurationId both match the feed
  private def getConfiguration(feedLoad: FeedLoad): ConfigurationConversion = {
    val configurationId = feedLoad.configurationId
    logger.info(s"Loading configuration for configurationId={${configurationId}} " + s"from path ${feedLoad.dataLocation}.")
    // The path filter runs first, then find takes the first entry with the same configurationId,
    // so the order of dataConversions decides between duplicates.
    val config = dataConversionConfiguration.dataConversions.filter(x => x.getDataLocation.fromPath == feedLoad.dataLocation)
                                                                                      .find(x => x.configurationId == feedLoad.configurationId)
    // Logs the configuration ids that are available, then throws; nothing in this class catches
    // the exception, so it leaves execute.
    if (config.isEmpty) {
      this.logNotFoundAnyConfigurationId(configurationId, dataConversionConfiguration)
      throw new IllegalArgumentException("Error: Not able to find any matching configuration in the file!")
    }

    config.get
  }

}
