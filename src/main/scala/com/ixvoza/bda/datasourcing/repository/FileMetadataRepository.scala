package com.ixvoza.bda.datasourcing.repository

import java.util.UUID

import com.ixvoza.bda.datasourcing.domain.FileMetadata
import com.ixvoza.bda.datasourcing.repository.entity.FileMetadataFilterParameters

/**
 * Stores and reads FileMetadata. insert may yield None instead of an id, so callers must handle a
 * missing UUID. getAllFiltered returns a List rather than an Option.
 */
trait FileMetadataRepository {

  /**
   * Inserts a FileMetadata into the database
   *
   * @param fileMetadata to be inserted
   * @return Some(UUID) of the inserted file metadata, or None.
   */
  def insert(fileMetadata: FileMetadata): Option[UUID]

  /**
   * Get a File Metadata from the database
   *
   * @param fileMetadataId of the file metadata to be retrieved
   * @return Some(FileMetadata) if found, or None if not found.
   */
  def get(fileMetadataId: UUID): Option[FileMetadata]

  /**
   * Get all File Metadata from the database matching the filter parameters
   *
   * @param filterParameters optional filter parameters.
   * @return the matching files metadata.
   */
  def getAllFiltered(filterParameters: FileMetadataFilterParameters): List[FileMetadata]

}
