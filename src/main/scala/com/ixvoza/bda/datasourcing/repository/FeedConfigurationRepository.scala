package com.ixvoza.bda.datasourcing.repository

import java.util.UUID

import com.ixvoza.bda.datasourcing.domain.FeedConfiguration
import com.ixvoza.bda.datasourcing.tools.FeedConfigurationType.FeedConfigurationType

/**
 * Stores and looks up FeedConfiguration entries. A lookup needs the id, file path and
 * configuration type together, and yields None when nothing matches.
 */
trait FeedConfigurationRepository {

  /**
    * Inserts a FeedConfiguration into the database
    *
    * @param feedConfiguration to be inserted
    */
  def insert(feedConfiguration: FeedConfiguration): Unit

  /**
    * Get a FeedConfiguration from the database
    *
    * @param configurationId   ID to be retrieved
    * @param filePath          to be retrieved
    * @param configurationType to be retrieved
    * @return Some(FeedConfiguration) if found, or None if not found.
    */
  def get(configurationId: UUID, filePath: String, configurationType: FeedConfigurationType): Option[FeedConfiguration]
}
