/*
 * An ingestion event with no fields, so every instance compares equal.
 */
package com.ixvoza.bda.datasourcing.event.types

case class OnEndIngestion() extends IngestionEventType
