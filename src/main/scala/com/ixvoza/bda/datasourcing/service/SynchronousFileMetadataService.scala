/*
 * Implements the file metadata contract by passing each call straight to the injected repository
 * on the calling thread and returning the repository's result unchanged, with no caching or retry.
 */
package com.ixvoza.bda.datasourcing.service

import java.util.UUID

import com.ixvoza.bda.datasourcing.domain.FileMetadata
import com.ixvoza.bda.datasourcing.repository.FileMetadataRepository
import com.ixvoza.bda.datasourcing.repository.entity.FileMetadataFilterParameters
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}

class SynchronousFileMetadataService(implicit val inj: Injector) extends FileMetadataService with Injectable {
  private val logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Resolved through Scaldi when the service is constructed, so an injector with no repository
   * binding fails at creation rather than on first use.
   */
  private val fileMetadataRepository: FileMetadataRepository = inject [FileMetadataRepository]

  /**
   * The optional id comes from the repository's insert exactly as it is.
   */
  override def saveFileMetadata(fileMetadata: FileMetadata): Option[UUID] = {
    fileMetadataRepository insert fileMetadata
  }

  override def getFileMetadata(fileId: UUID): Option[FileMetadata] = {
    fileMetadataRepository get fileId
  }

  override def getFilteredMetadata(filterParameters: FileMetadataFilterParameters): List[FileMetadata] = {
    fileMetadataRepository getAllFiltered filterParameters
  }
}
