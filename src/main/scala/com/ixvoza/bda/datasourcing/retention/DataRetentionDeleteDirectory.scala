/*
 * Declares the contract for deleting directories under a retention policy, relative to a given
 * date.
 */
package com.ixvoza.bda.datasourcing.retention

import com.ixvoza.bda.datasourcing.retention.configuration.RetentionPolicy
import org.joda.time.DateTime

trait DataRetentionDeleteDirectory {
  def deleteDirectories(retentionPolicy: RetentionPolicy, datetime: DateTime): List[Boolean]

  def getReferenceDateForDeletion(retentionPolicy: RetentionPolicy): Option[DateTime]
}
