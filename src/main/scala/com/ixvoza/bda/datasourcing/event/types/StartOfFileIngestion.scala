/*
 * Defines an ingestion event that pairs one ingestion file with a data-flow configuration;
 * case-class equality compares both values.
 */
package com.ixvoza.bda.datasourcing.event.types

import com.ixvoza.bda.datasourcing.file.IngestionFile
import com.ixvoza.bda.datasourcing.ingestion.configuration.ConfigurationDataFlow

case class StartOfFileIngestion(ingestionFile: IngestionFile, dataFlow: ConfigurationDataFlow) extends IngestionEventType
