package com.ixvoza.bda.datasourcing.service

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion.postprocessor.ConversionSessionFactory
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}

import com.ixvoza.bda.datasourcing.domain.{RequestContext, Request, RequestStatus, RequestHistory}
import com.ixvoza.bda.datasourcing.repository.{FileMetadataRepository, RequestHistoryRepository, RequestRepository}
import com.ixvoza.bda.datasourcing.repository.entity.RequestFilterParameters
import com.ixvoza.bda.datasourcing.service.entity.RequestQueryParameters

/**
  * @param inj Scaldi injector from which all required dependencies are injected. An implicit Scaldi
  *            Injector needs to be in scope (it usually is when using Scaldi)
  */
class SynchronousRequestService(implicit val inj: Injector) extends RequestService with Injectable {
  private val logger = LoggerFactory.getLogger(this.getClass)
  private val requestRepository = inject[RequestRepository]
  private val requestHistoryRepository = inject[RequestHistoryRepository]
  private val fileMetadataRepository = inject[FileMetadataRepository]
  private val conversionSessionFactory = inject[ConversionSessionFactory]

  /**
   * Application id recorded in history for changes made outside a Spark application.
   */
  val DefaultSparkId = "NON-SPARK-JOB"

  /**
    * Saves a new request to the data repository
    *
    * @param request Request to be saved
    * @return True if the request was persisted, False otherwise
    */
  override def addRequest(request: Request): Boolean = {
    val requestSaved = requestRepository.insert(request)
    // The history row is written only after the insert succeeds. The result is that of the history
    // insert, so false can also mean the request was stored but its history was not.
    if (requestSaved) {
      requestHistoryRepository.insert(RequestHistory(request, DefaultSparkId, new DateTime()))
    } else {
      false
    }
  }

  /**
    * Updates an existing request from the data repository and creates a record of it on the history table
    *
    * @param request       Request to be updated
    * @param applicationId Spark application id responsible for updating the request
    * @return True if the request was persisted, False otherwise
    */
  override def updateRequest(request: Request, applicationId: String): Boolean = {
    val requestSaved = requestRepository.update(request)
    // Same as addRequest: false may follow a successful update whose history insert failed.
    if (requestSaved) {
      requestHistoryRepository.insert(RequestHistory(request, applicationId, new DateTime()))
    } else {
      false
    }
  }

  /**
    * Fetches requests given a set of parameters
    *
    * @param queryParameters Object containing all parameters the requests must comply with.
    * @return List of request contexts compliant with the query parameters
    */
  override def getRequestContexts(queryParameters: RequestQueryParameters): List[RequestContext] = {
    val requestFilterParameters = convertParameters(queryParameters)
    val requests = requestRepository.getAllFiltered(requestFilterParameters)
    logger.debug(s"Found [${requests.length}] pending requests for parameters [$queryParameters]")
      // Requests whose file metadata is missing are dropped silently. Each remaining context gets
      // its own conversion session.
      requests.flatMap(request => {
        val fileMetadata = fileMetadataRepository.get(request.fileId)
        if (fileMetadata.isDefined) {
        List(RequestContext(fileMetadata.get, request, Some(conversionSessionFactory.create)))
        }
        else Nil
    })
  }

  /**
    * Saves a new request to the history data repository and deletes it from the regular requests data repository
    *
    * @param request       Request to be moved to the history respository
    * @param applicationId Spark application id responsible for creating the request on the history repository
    * @return True if the request was persisted, False otherwise
    */
  override def moveRequestToHistory(request: Request, applicationId: String): Boolean = {
    val historySaved = requestHistoryRepository.insert(RequestHistory(request, applicationId, new DateTime()))
    // History is written before the delete. If the history insert fails, the request stays in the
    // requests repository and false is returned.
    if (historySaved) {
      requestRepository.delete(request)
    } else {
      false
    }
  }

  private def convertParameters(queryParameters: RequestQueryParameters): RequestFilterParameters = {
    RequestFilterParameters(
      queryParameters.fileId,
      queryParameters.requestType,
      queryParameters.configurationId,
      queryParameters.filePath,
      queryParameters.startDateTime,
      queryParameters.endDateTime,
      queryParameters.statuses)
  }

  /**
    * Resets request to be sent, given a fileId.
    *
    * @param fileId Id of the file whose latest request is reset
    * @return True if the request was reset, False otherwise.
    */
  override def resetRequest(fileId: UUID): Boolean = {

    val requestHistoryList: List[RequestHistory] = requestHistoryRepository.getRequestHistoryByFileId(fileId)
    if (isConversionFailedOnRequestHistory(requestHistoryList)) {
      val requestHistory = requestHistoryList.head

      //Insert last item on the history with status "reset"
      val newRequest: Request = requestHistory.request.copy(status = RequestStatus.Reset, updatedOn = new DateTime(), createdOn = new DateTime())
      val moved = moveRequestToHistory(newRequest, DefaultSparkId)

      //Insert new request to be processed with default attributes, once the old one has moved
      moved && addRequest(resetRequest(requestHistory.request.copy(requestId = UUID.randomUUID())))
    } else {
      // An empty history means the file id has no requests.
      if (requestHistoryList.size == 0) {
        logger.error(s"file=[$fileId] can't be reset. File Id not found.")
      } else {
        logger.error(s"file=[$fileId] can't be reset. File status needs to be Failed (F) in order to reset it")
      }
      false
    }
  }

  override def deleteRequest(request: Request): Boolean = {
      requestRepository.delete(request)
  }

  /**
   * Only the first entry of the list is inspected, so the reset rule depends on the order in which
   * the repository returns history. An empty list yields false.
   */
  private def isConversionFailedOnRequestHistory(requestHistoryList: List[RequestHistory]): Boolean = {
    if(!requestHistoryList.headOption.isEmpty) {
      val status  = requestHistoryList.head.request.status
      if (status == com.ixvoza.bda.datasourcing.domain.RequestStatus.ConversionFailed)
        return true
      else false
    }
    false
  }

  private def resetRequest(request:Request): Request = {
    // Puts the request back to Ingested with zero retries, and both timestamps set to now.
    request.copy(status = RequestStatus.Ingested, retries = 0, updatedOn = new DateTime(), createdOn = new DateTime())
  }
}
