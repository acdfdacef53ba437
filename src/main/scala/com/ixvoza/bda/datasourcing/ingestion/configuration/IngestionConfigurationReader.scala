/*
 * Contract for reading a Configuration from a file path; the result comes back as an Option, and
 * the enabled argument defaults to None.
 */
package com.ixvoza.bda.datasourcing.ingestion.configuration

trait IngestionConfigurationReader {

  def readConfiguration(filePath: String, enabled: Option[Boolean] = None) : Option[Configuration]

}
