/*
 * An ingestion event type that carries the command-line parameters it is built with.
 */
package com.ixvoza.bda.datasourcing.event.types

import com.ixvoza.bda.datasourcing.ingestion.configuration.IngestionServiceCommandLineParameters

case class OnStartIngestion(commandLineParameters:IngestionServiceCommandLineParameters) extends IngestionEventType
