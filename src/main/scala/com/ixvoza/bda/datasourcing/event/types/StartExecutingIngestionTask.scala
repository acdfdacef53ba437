/*
 * Field-less IngestionEventType case class, so any two instances compare equal.
 */
package com.ixvoza.bda.datasourcing.event.types

case class StartExecutingIngestionTask() extends IngestionEventType
