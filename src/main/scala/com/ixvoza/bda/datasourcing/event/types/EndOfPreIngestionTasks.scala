/*
 * A parameterless case class registered as one IngestionEventType.
 */
package com.ixvoza.bda.datasourcing.event.types

case class EndOfPreIngestionTasks() extends IngestionEventType
