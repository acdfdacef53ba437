/*
 * Runs file conversions through a workflow of read, convert, write and metrics steps, one request
 * per call to runSingleConversion, with many requests handled in parallel. Both public entry
 * points fan out to runSingleConversion and merge the per-request Status values into one result.
 * The multi-feed entry first expands each configuration and feed pair into one context per
 * request, then bounds concurrency with a limit read from the Spark configuration file. The
 * injected Spark handle, application id, request service and event publisher are created once and
 * shared by every parallel run.
 */
package com.ixvoza.bda.datasourcing.conversion

import com.ixvoza.bda.datasourcing.conversion.action.entity.{ConversionWorkflow, Data}
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.postprocessor.UnpersistPostProcessor
import com.ixvoza.bda.datasourcing.conversion.spark.{Spark, SparkConfigurationReader}
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.context.{ConversionContext, FeedContext}
import com.ixvoza.bda.datasourcing.domain.RequestStatus.ConversionFailed
import com.ixvoza.bda.datasourcing.domain.{RequestContext, Status}
import com.ixvoza.bda.datasourcing.event.SequentialEventPublisher
import com.ixvoza.bda.datasourcing.event.types.ErrorConversion
import com.ixvoza.bda.datasourcing.exception.ConversionWriteActionException
import com.ixvoza.bda.datasourcing.service.RequestService
import com.ixvoza.bda.datasourcing.utils.{DebugUtils, ParallelUtils}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.GenSeq
import scala.util.control.NonFatal
import scaldi.{Injectable, Injector}

class DataConversionManager(commandLineParameters: ConversionCommandLineParameters)(implicit val inj: Injector)
    extends Injectable {

  private val logger: Logger = LoggerFactory.getLogger(getClass)

  private val spark                 = inject[Spark]
  /**
   * Read once at construction, so a Spark context must already exist; it tags every published
   * error event and every request update.
   */
  private val applicationId: String = spark.getSparkContext.applicationId

  private val requestService: RequestService             = inject[RequestService]
  private val eventPublisher: SequentialEventPublisher   = inject[SequentialEventPublisher]

  /**
   * Each request is run concurrently through the default parallel collection with no explicit
   * limit, and all requests share the same configuration and workflow.
   */
  def runConversion(
      requestContexts: List[RequestContext],
      dataConfigurationConversion: ConfigurationConversion,
      conversionWorkflow: ConversionWorkflow
  ): Status = {

    logger.info("Start runConversion")

    // Set on the shared Spark handle before any parallel work starts, so every conversion in this
    // call runs under the same name.
    spark.setConversionName(dataConfigurationConversion.description)

    val commitStatuses: GenSeq[Status] = requestContexts.par.map(
      runSingleConversion(_, dataConfigurationConversion, conversionWorkflow)
    )

    // A failing request does not stop the others, because each run catches its own errors and
    // returns a Status that is combined here.
    val commitStatus: Status = Status.mergeStatuses(commitStatuses)

    commitStatus.logMsg(logger)

    logger.info("End runConversion")

    commitStatus
  }

  def runConversionMultipleFeeds(
      description: String,
      mapConfigurationFeedContext: Map[ConfigurationConversion, FeedContext]
  ): Status = {
    logger.info("Start runConversionMultipleFeeds")
    spark.setConversionName(description)

    // Expanded before parallelising, so the concurrency limit applies to individual requests
    // rather than to feeds.
    val configurationContexts: List[ConversionContext] = generateConfigurationContexts(mapConfigurationFeedContext)

    val configurationContextsPar: GenSeq[ConversionContext] = paralleliseListLimitingBySparkDriverCapability(
      configurationContexts
    )

    val commitStatuses: GenSeq[Status] = configurationContextsPar.map(
      context =>
        runSingleConversion(
          context.requestContext,
          context.configurationConversion,
          context.conversionWorkflow
      )
    )

    val commitStatus: Status = Status.mergeStatuses(commitStatuses)

    logger.info(s"End runConversionMultipleFeeds, commitStatus=${commitStatus.hasFailed}")

    commitStatus
  }

  /**
   * One context per request, so a feed with three requests and another with two give five
   * contexts; their order follows the map's iteration order.
   */
  private def generateConfigurationContexts(
      mapConfigurationFeedContext: Map[ConfigurationConversion, FeedContext]
  ): List[ConversionContext] = {
    mapConfigurationFeedContext.flatMap {
      case (config, feedContext) =>
        feedContext.requestContexts.map(request => ConversionContext(config, request, feedContext.conversionWorkflow))
    }.toList
  }

  private def paralleliseListLimitingBySparkDriverCapability(
      listConfigurationRequests: List[ConversionContext]
  ): GenSeq[ConversionContext] = {
    // The properties file named on the command line is read again on every multi-feed run.
    val sparkProperties = retrieveSparkPropertiesFromConfigurationFile
    val maxNumConcurrentFilesManagedBySparkDriver =
      SparkConfigurationReader.getMaxNumConcurrentFilesManagedBySparkDriver(sparkProperties)
    logger.info(
      s"Reading datasourcing.conversion.maxNumConcurrentFilesManagedBySparkDriver set to: $maxNumConcurrentFilesManagedBySparkDriver"
    )
    ParallelUtils.parallelise[ConversionContext](
      listConfigurationRequests,
      maxNumConcurrentFilesManagedBySparkDriver
    )
  }

  private def retrieveSparkPropertiesFromConfigurationFile: List[SparkConfigurationReader.Property] = {
    SparkConfigurationReader.getListOfPropertiesFromFile(commandLineParameters.sparkConfigProperties
      .sparkConfigurationFilePath)
  }

  /**
   * Stops at the first failing read or conversion and returns Status.Error; a failed write is
   * still reported, but metrics, debug output and unpersisting run before its status is returned.
   */
  def runSingleConversion(
      requestContext: RequestContext,
      configurationConversion: ConfigurationConversion,
      conversionWorkflow: ConversionWorkflow
  ): Status =
    try {
      logger.info("Start ReadConversionAction")

      // A single request is passed in, so a single Data is expected back; an empty result makes
      // head throw, and the catch below turns that into Status.Error.
      val inputData: Data = conversionWorkflow.readAction
        .read(spark, commandLineParameters, configurationConversion, List(requestContext))
        .head

      // On a failed read the converting folder is not archived and no conversion runs; the error
      // event is published only if the request update inside removeRequestForInvalidFiles
      // succeeds.
      if (inputData.hasFailed) {

        removeRequestForInvalidFiles(inputData)

        val errorMsg = s"Failed when reading the input file with $requestContext"
        Status.Error(errorMsg, Some(inputData.failException.get))
      } else {

        logger.info("Cleaning Already Existing Converting Folder")
        // Archives what is already in this request's converting folder before any new output is
        // produced for it.
        conversionWorkflow.commitAction
          .archiveExistingConvertingFolderJob(List(requestContext), configurationConversion)

        logger.info("Start ConversionAction")

        val parsedData = conversionWorkflow.conversionAction
          .action(spark, Some(commandLineParameters), configurationConversion, None, Set(inputData))

        // Only the first converted element is checked for failure.
        if (parsedData.head.hasFailed) {

          val errorMsg = s"Failed when converting the input file with $requestContext"

          triggerError(parsedData.head.failException.get, commandLineParameters, requestContext, errorMsg)

          Status.Error(errorMsg, Some(parsedData.head.failException.get))

        } else {

          logger.info("Start WriteAction")

          val (metrics, commitStatus) = conversionWorkflow.writeAction.write(
            spark,
            Some(commandLineParameters),
            configurationConversion,
            conversionWorkflow,
            Set(inputData),
            parsedData
          )

          // A write error publishes an event but does not return early; the steps after this match
          // still run.
          commitStatus match {
            case errorStatus: Status.Error =>
              val errorMsg =
                s"Failed when writing converted file with $requestContext: ${errorStatus.getMsg}"

              val exception: ConversionWriteActionException = new ConversionWriteActionException(
                errorMsg,
                errorStatus.exception
                  .getOrElse(new Throwable("Commit Success is false"))
              )
              triggerError(
                exception,
                commandLineParameters,
                requestContext,
                errorMsg
              )
            case _ => ()
          }

          logger.info("Start WriteMetrics")

          val conversionMetrics = conversionWorkflow.metricsAction
            .action(Some(commandLineParameters), configurationConversion, metrics)

          DebugUtils.printDebugInformation(
            spark,
            configurationConversion,
            Set(inputData),
            parsedData,
            conversionMetrics
          )

          // Reached only after a write attempt, so runs that fail at the read or conversion step
          // return without unpersisting.
          unpersistSparkData(requestContext)

          commitStatus
        }
      }
    } catch {
      // NonFatal lets fatal errors such as OutOfMemoryError propagate, while any other exception
      // from a step is logged, published and returned as Status.Error.
      case NonFatal(e) =>
        val errorMsg: String = s"Unexpected failure when trying to run conversion for $requestContext"
        triggerError(e, commandLineParameters, requestContext, errorMsg)

        Status.Error(errorMsg, Some(e))
    }

  // Logs the failure and publishes an ErrorConversion event for the file
  private def triggerError(
      exception: Throwable,
      conversionCommandLineParameters: ConversionCommandLineParameters,
      requestContext: RequestContext,
      errorMsg: String
  ): Unit = {
    // The event carries the manager's own command-line parameters and the exception, not errorMsg,
    // which is not used in this method.
    logger.error(s"Exception on ${requestContext.fileMetadata}, exception: $exception")
    eventPublisher.triggerEvent(
      ErrorConversion(
        exception,
        Some(commandLineParameters),
        requestContext.fileMetadata,
        applicationId
      )
    )
  }

  private def unpersistSparkData(singleRequestContext: RequestContext): Unit = {
    // Does nothing when the request has no conversion session.
    if (singleRequestContext.conversionSession.isDefined) {
      UnpersistPostProcessor
        .process(singleRequestContext.conversionSession.get)
    }
  }

  // Marks the request as failed and, once that update succeeds, deletes it and reports the error
  private def removeRequestForInvalidFiles(invalidInput: Data): Unit = {
    val context: RequestContext = invalidInput.requestContext
    val updatedRequest = context.request.copy(
      updatedOn = DateTime.now(),
      status = ConversionFailed
    )
    // If the update returns false, the request is neither deleted nor reported, and the caller
    // still returns Status.Error.
    if (requestService.updateRequest(updatedRequest, applicationId)) {
      requestService.deleteRequest(updatedRequest)

      triggerError(
        invalidInput.failException.get,
        commandLineParameters,
        context,
        s"Failed when reading the input file with $context"
      )
    }
  }

}
