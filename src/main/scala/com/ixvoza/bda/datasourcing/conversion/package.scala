/*
 * Shared alias for an optional list of request statuses.
 */
package com.ixvoza.bda.datasourcing

import com.ixvoza.bda.datasourcing.domain.RequestStatus

package object conversion {
  type RequestStatuses = Option[List[RequestStatus]]
}
