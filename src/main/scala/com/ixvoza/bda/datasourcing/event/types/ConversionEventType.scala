/*
 * Marks an event as a conversion event by fixing its operation type to EventType.Conversion.
 */
package com.ixvoza.bda.datasourcing.event.types

import com.ixvoza.bda.datasourcing.event.EventType
import com.ixvoza.bda.datasourcing.event.EventType.DataSourcingType

trait ConversionEventType extends EventType{
  override def opType: DataSourcingType = EventType.Conversion
}
