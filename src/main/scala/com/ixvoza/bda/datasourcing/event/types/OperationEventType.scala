/*
 * A mixin trait that fixes the event category for any event type extending it.
 */
package com.ixvoza.bda.datasourcing.event.types

import com.ixvoza.bda.datasourcing.event.EventType
import com.ixvoza.bda.datasourcing.event.EventType.{DataSourcingType, Operation}

trait OperationEventType extends EventType {
  /**
   * Every implementor reports Operation unless it overrides opType itself.
   */
  override def opType: DataSourcingType = Operation
}
