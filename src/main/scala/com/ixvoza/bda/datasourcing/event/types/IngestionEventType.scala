/*
 * Marks each event that mixes this in as an ingestion event by fixing opType to
 * EventType.Ingestion.
 */
package com.ixvoza.bda.datasourcing.event.types

import com.ixvoza.bda.datasourcing.event.EventType
import com.ixvoza.bda.datasourcing.event.EventType.DataSourcingType

trait IngestionEventType extends EventType {
  override def opType: DataSourcingType = EventType.Ingestion
}
