/*
 * Looks up the file metadata of ingestion requests that a conversion run should process. The
 * object builds query parameters from the conversion configuration and the command-line backlog
 * dates. It then asks the RequestService for matching request contexts and keeps only each
 * context's file metadata. With no configuration, it returns an empty list without querying.
 */
package com.ixvoza.bda.datasourcing.service.util

import com.ixvoza.bda.datasourcing.conversion.RequestStatuses
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.{FileMetadata, RequestType}
import com.ixvoza.bda.datasourcing.service.entity.RequestQueryParameters
import com.ixvoza.bda.datasourcing.service.RequestService

// This class should provide the query methods for the queries required by the application
trait ServiceQuery {
  def getFileMetadataList(requestService: RequestService, configurationConversion: Option[ConfigurationConversion],
                          commandLineParameters: ConversionCommandLineParameters, statuses: RequestStatuses = None): List[FileMetadata]
}

object ServiceQueryImpl extends ServiceQuery {
  private val logger = org.slf4j.LoggerFactory.getLogger(this.getClass)

  /**
   * The statuses argument defaults to None and is passed unchanged into the query as its status
   * filter.
   */
  def getFileMetadataList(requestService: RequestService, configurationConversion: Option[ConfigurationConversion],
                          commandLineParameters: ConversionCommandLineParameters, statuses: RequestStatuses = None): List[FileMetadata] = {
    val conversionFilePath = commandLineParameters.conversionFromPath
    val startDate = commandLineParameters.backlogParameterStartDate
    val endDate = commandLineParameters.backlogParameterEndDate

    if(configurationConversion.isDefined) {
      // The request type is fixed to ingestion. The path filter prefers the command-line
      // conversion path, and falls back to the configuration's data location fromPath only when
      // that path is empty. No file count is passed.
      val requestQueryParameters: RequestQueryParameters = RequestQueryParameters(requestType = Some(RequestType.Ingestion),
        configurationId = Some(configurationConversion.get.configurationId),
        filePath = if(conversionFilePath.nonEmpty) Some(conversionFilePath.get) else Some(configurationConversion.get.getDataLocation.fromPath),
        numberOfFiles = None,
        startDateTime = startDate,
        endDateTime = endDate,
        statuses = statuses)
      // Each returned context contributes exactly its fileMetadata, so the list has one entry per
      // matching context, in the order the service returns them.
      val fileMetadataList: List[FileMetadata] = requestService.getRequestContexts(requestQueryParameters).map(requestContext => requestContext.fileMetadata)
      logger.debug(s"Found ${fileMetadataList.size} fileMetadata requests to process: $fileMetadataList")
      fileMetadataList
    }
    else{
      logger.debug(s"Found no fileMetadata requests as the configuration context is undefined")
      List()
    }
  }
}
