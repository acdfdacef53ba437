/*
 * Maps a checker-type string to an IntegrityChecker, building a new CRC checker from the task
 * parameters and returning shared objects for the other types.
 */
package com.ixvoza.bda.datasourcing.file.validator

import com.ixvoza.bda.datasourcing.ingestion.configuration.ConfigurationIngestionTaskParameter

object IntegrityCheckerFactory {
  val Default = "DEFAULT"

  def getIngestionFileChecker(checkerType: String): IntegrityChecker = {
    // Passes an empty parameter list, so a CRC checker built here gets no properties.
    getIngestionFileChecker(checkerType, List())
  }

  /**
   * Case-insensitive; any other type, including Default, falls back to the five-minute
   * modification check.
   */
  def getIngestionFileChecker(checkerType: String, properties: List[ConfigurationIngestionTaskParameter]): IntegrityChecker = checkerType.toUpperCase match {
    case "NONE" => NoneChecker
    // Only this branch reads the properties.
    case "CRC" => new CrcIntegrityChecker(properties)
    case "GZIP" => GzipIntegrityChecker
    case _ => TimeIntegrityChecker
  }

}
