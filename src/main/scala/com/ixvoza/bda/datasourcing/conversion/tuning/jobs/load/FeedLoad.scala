/*
 * Immutable record of one configuration's data location, file ids, weight, request statuses and
 * pending-file count, which defaults to zero.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load

import java.util.UUID
import com.ixvoza.bda.datasourcing.conversion.RequestStatuses

case class FeedLoad(configurationId : UUID, dataLocation : String, fileIds : List[UUID], weight : Double, statuses: RequestStatuses, totPendingFiles : Long = 0) {
  /**
   * Wraps each value in brackets and prints weight before fileIds, unlike the constructor order.
   */
  override def toString: String =
    s"FeedLoad(configurationId=[$configurationId], dataLocation=[$dataLocation], weight=[$weight], fileIds=[$fileIds], statuses=[$statuses], totPendingFiles=[$totPendingFiles])"
}
