package com.ixvoza.bda.datasourcing.repository.entity

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion._
import org.joda.time.DateTime

/**
  * Represents a transfer request's filter parameters.
  *
  * @param fileId a transfer request's file id
  * @param requestType a transfer request's request type
  * @param configurationId a transfer request's configuration id
  * @param filePath a transfer request's file path
  * @param startDateTime a transfer request's start date time
  * @param endDateTime a transfer request's end date time
  * @param statuses a transfer request's statuses
  * @param retries a transfer request's amount of retries
  */
case class RequestFilterParameters(fileId: Option[UUID] = None,
                                   requestType: Option[String] = None,
                                   configurationId: Option[UUID] = None,
                                   filePath: Option[String] = None,
                                   startDateTime: Option[DateTime] = None,
                                   endDateTime: Option[DateTime] = None,
                                   statuses: RequestStatuses = None,
                                   retries: Option[Int] = None) {

  /**
   * Overrides the case class default, which prints values by position only, so each field is named
   * in the output. Option fields still print as Some(...) or None, so an empty filter shows every
   * field as None.
   */
  override def toString(): String = {
    s"(fileId: $fileId, requestType: $requestType, configurationId: $configurationId, filePath: $filePath, startDateTime: $startDateTime, endDateTime: $endDateTime, statuses: $statuses, retries: $retries."
  }
}
