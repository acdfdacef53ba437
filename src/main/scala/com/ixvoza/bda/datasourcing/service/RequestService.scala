package com.ixvoza.bda.datasourcing.service

import java.util.UUID

import com.ixvoza.bda.datasourcing.domain.{Request, RequestContext}
import com.ixvoza.bda.datasourcing.service.entity.RequestQueryParameters

/**
  * Request Service provides a set of methods for usage on requests executed by Data Sourcing
  */

trait RequestService {
  /**
   * Returns whether the request was added, like the documented methods below.
   */
  def addRequest(request: Request): Boolean

  /**
    * @param request The request to update.
    * @return A boolean to indicate if the action has succeeded or not.
    */
  def updateRequest(request: Request, applicationId: String): Boolean

  /**
    * @param request The request to move to history.
    * @return A boolean to indicate if the action has succeeded or not.
    */
  def moveRequestToHistory(request: Request, applicationId: String): Boolean

  /**
   * Returns the contexts matching the given parameters; the list may be empty.
   */
  def getRequestContexts(queryParameters: RequestQueryParameters): List[RequestContext]
  /**
   * Works on the id alone, unlike the other updates, which take a full request.
   */
  def resetRequest(requestId: UUID): Boolean

  /**
    * @param request The request to delete.
    * @return A boolean to indicate if the action has succeeded or not.
    */
  def deleteRequest(request: Request): Boolean
}
