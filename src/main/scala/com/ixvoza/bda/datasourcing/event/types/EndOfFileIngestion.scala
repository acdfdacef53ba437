/*
 * An ingestion event type that pairs an ingested file with its data flow configuration.
 */
package com.ixvoza.bda.datasourcing.event.types

import com.ixvoza.bda.datasourcing.file.IngestionFile
import com.ixvoza.bda.datasourcing.ingestion.configuration.ConfigurationDataFlow

/**
 * jobid has a default, so callers may build this with just the file and data flow.
 */
case class EndOfFileIngestion(ingestionFile: IngestionFile, dataFlow: ConfigurationDataFlow, jobid: String = "") extends IngestionEventType
