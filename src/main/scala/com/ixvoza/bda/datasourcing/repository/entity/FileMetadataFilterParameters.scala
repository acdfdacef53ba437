/*
 * Groups six optional file attributes into one immutable value, with each field defaulting to
 * None.
 */
package com.ixvoza.bda.datasourcing.repository.entity

import java.util.UUID
import org.joda.time.DateTime

/**
 * Named arguments let callers set any subset: FileMetadataFilterParameters(fileName =
 * Some("a.csv")) leaves the other five fields None.
 */
case class FileMetadataFilterParameters(
                                         configurationId: Option[UUID] = None,
                                         fileName: Option[String] = None,
                                         fileSize: Option[Long] = None,
                                         filePath: Option[String] = None,
                                         filePartitions: Option[String] = None,
                                         createdOn: Option[DateTime] = None)
