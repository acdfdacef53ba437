/*
 * Field-less IngestionEventType case class, so all its instances are equal and interchangeable.
 */
package com.ixvoza.bda.datasourcing.event.types

case class StartOfAfterIngestionTasks() extends IngestionEventType
