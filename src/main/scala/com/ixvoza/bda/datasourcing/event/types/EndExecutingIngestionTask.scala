/*
 * Ingestion event with no fields, so all its instances compare equal.
 */
package com.ixvoza.bda.datasourcing.event.types

case class EndExecutingIngestionTask() extends IngestionEventType
