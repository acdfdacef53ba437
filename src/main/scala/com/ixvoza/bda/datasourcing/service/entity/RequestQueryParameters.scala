/*
 * Groups optional criteria on file, request type, configuration, path, time range and statuses
 * into one immutable value, so callers set only the fields they need.
 */
package com.ixvoza.bda.datasourcing.service.entity

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion.RequestStatuses
import org.joda.time.DateTime

/**
 * Every field defaults to empty except numberOfFiles, which is Some(10), so leaving it out still
 * yields ten rather than None.
 */
case class RequestQueryParameters(fileId: Option[UUID] = None,
                                  requestType: Option[String] = None,
                                  configurationId: Option[UUID] = None,
                                  filePath: Option[String] = None,
                                  numberOfFiles: Option[Int] = Some(10),
                                  startDateTime: Option[DateTime] = None,
                                  endDateTime: Option[DateTime] = None,
                                  statuses: RequestStatuses = None)
