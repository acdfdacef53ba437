/*
 * Runs one data conversion for a configuration chosen by command-line id and source path. execute
 * loads the matching ConfigurationConversion and queries ingestion requests for that
 * configuration, path and optional statuses. It keeps the first minimumNumberOfFiles of them,
 * builds a workflow from the configuration's conversion action, and returns the Status from
 * DataConversionManager.runConversion. A missing id yields an Error without any query, while an id
 * that matches nothing throws IllegalArgumentException.
 */
package com.ixvoza.bda.datasourcing.conversion.command

import com.ixvoza.bda.datasourcing.conversion.DataConversionManager
import com.ixvoza.bda.datasourcing.conversion.action.factory.ConfigurableConversionWorkflowFactory
import com.ixvoza.bda.datasourcing.conversion.configuration.{ConfigurationGeneralPropertyManager, ConversionCommandLineParameters}
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.Status.{Error, Ok}
import com.ixvoza.bda.datasourcing.domain.{RequestContext, RequestStatus, RequestType}
import com.ixvoza.bda.datasourcing.service.entity.RequestQueryParameters
import org.slf4j.LoggerFactory
import scaldi.Injector

class ExecuteConversionCommand(commandLineParameters: ConversionCommandLineParameters)(implicit override val inj: Injector)
  extends ConversionCommand(commandLineParameters) {

  private val logger = LoggerFactory.getLogger(getClass)

  // This runs in the constructor, so debug mode is set globally as soon as the command is built,
  // whether or not execute is ever called.
  ConfigurationGeneralPropertyManager.setDebugMode(dataConversionConfiguration.debugMode)

  override def execute() = {
    if (commandLineParameters.conversionConfigurationId.isDefined) {
      logger.info(s"Starting execution for ${commandLineParameters.conversionConfigurationId}")

      val configurationConversion = getConfiguration(commandLineParameters)

      // configurationConversion.get cannot fail here, because getConfiguration throws rather than
      // return an empty Option.
      val requestContexts = retrievePendingRequests(configurationConversion.get, commandLineParameters.statuses)

      val dataConversionManager = new DataConversionManager(commandLineParameters)

      val conversionWorkflowFactory: ConfigurableConversionWorkflowFactory = new ConfigurableConversionWorkflowFactory

      val conversionWorkflow = conversionWorkflowFactory.make(configurationConversion.get.conversionAction)

      val conversionStatus = dataConversionManager.runConversion(requestContexts, configurationConversion.get, conversionWorkflow)

      // Any Status other than Ok is logged as an error but is still returned unchanged to the
      // caller.
      if (conversionStatus != Ok) {
        logger.error(s"Finishing execution for ${commandLineParameters.conversionConfigurationId} with some files not Commited")
      } else {
        logger.info(s"Finishing execution for ${commandLineParameters.conversionConfigurationId} with all files Commited")
      }

      conversionStatus
    } else {
      Error("commandLineParameters.conversionConfigurationId not defined")
    }
  }

  private def retrievePendingRequests(configurationConversion: ConfigurationConversion, statuses: Option[List[RequestStatus]]): List[RequestContext] = {
    // The request type is fixed to Ingestion, and the key is the configuration's id and its data
    // location's fromPath; statuses is passed through as given, possibly None.
    val requestQueryParameters = RequestQueryParameters(
      requestType = Some(RequestType.Ingestion),
      configurationId = Some(configurationConversion.configurationId),
      filePath = Some(configurationConversion.getDataLocation.fromPath),
      statuses = statuses
    )

    topPendingRequests(requestQueryParameters)
  }

  private def topPendingRequests(requestQueryParameters: RequestQueryParameters) = {
    val allPendingRequests = requestService.getRequestContexts(requestQueryParameters)
    // minimumNumberOfFiles must be defined or .get throws. take caps the list: with 12 pending
    // requests and a value of 5, the first 5 in service order are kept.
    val topPendingRequests = allPendingRequests.take(commandLineParameters.minimumNumberOfFiles.get)
    logger.info(s"Found the following ${allPendingRequests.size} pending requests: $allPendingRequests")
    logger.info(s"Taking the following top ${topPendingRequests.size}: $topPendingRequests")
    topPendingRequests
  }

  private def getConfiguration(commandLineParameters: ConversionCommandLineParameters) = {
    val configurationId = commandLineParameters.conversionConfigurationId.getOrElse(com.ixvoza.bda.datasourcing.utils.Constants.EmptyUUID)

    // conversionFromPath.get throws NoSuchElementException when no source path was given on the
    // command line.
    logger.info(s"Loading configuration for configurationId=$configurationId from path ${commandLineParameters.conversionFromPath.get}.")

    // Every configuration with the given fromPath is checked, and the one with configurationId is
    // taken.
    val config = dataConversionConfiguration.dataConversions
      .filter(_.getDataLocation.fromPath == commandLineParameters.conversionFromPath.get)
      .find(_.configurationId == configurationId)

    // The whole configuration is passed to logNotFoundAnyConfigurationId before throwing, so an
    // unmatched id aborts the run instead of returning an Error Status.
    if (config.isEmpty) {
      logNotFoundAnyConfigurationId(configurationId, dataConversionConfiguration)
      throw new IllegalArgumentException("Error: Not able to find any matching configuration in the file!")
    }

    config
  }
}
