/*
 * An ingestion event type with no fields, so all instances compare equal.
 */
package com.ixvoza.bda.datasourcing.event.types

case class EndOfAfterIngestionTasks() extends IngestionEventType
