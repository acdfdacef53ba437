/*
 * Contract for storing file metadata, fetching one record by its id, and listing the records that
 * match a set of filter parameters.
 */
package com.ixvoza.bda.datasourcing.service

import java.util.UUID

import com.ixvoza.bda.datasourcing.domain.FileMetadata
import com.ixvoza.bda.datasourcing.repository.entity.FileMetadataFilterParameters

trait FileMetadataService {
  def saveFileMetadata(fileMetadata: FileMetadata): Option[UUID]
  def getFileMetadata(fileId: UUID): Option[FileMetadata]
  def getFilteredMetadata(filterParameters: FileMetadataFilterParameters): List[FileMetadata]
}
