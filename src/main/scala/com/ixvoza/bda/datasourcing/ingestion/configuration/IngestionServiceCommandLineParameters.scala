/*
 * Command-line options for the ingestion service: the two strings default to empty and the HBase
 * configuration path to None, so each field can be omitted.
 */
package com.ixvoza.bda.datasourcing.ingestion.configuration

case class IngestionServiceCommandLineParameters
  (
    configurationFilePath: String = "",
    metadata: String = "",
    hbaseConfigurationFilePath: Option[String] = None
  )
