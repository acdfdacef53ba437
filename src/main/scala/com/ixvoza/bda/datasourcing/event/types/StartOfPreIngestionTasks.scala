/*
 * Defines a field-less ingestion event; as a case class, every instance is equal.
 */
package com.ixvoza.bda.datasourcing.event.types

case class StartOfPreIngestionTasks() extends IngestionEventType
