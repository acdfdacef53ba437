/*
 * Command-line entry point for the conversion utilities: main logs a start message, then passes
 * all arguments to a utilities parser built with the title, name and manifest version, which does
 * the actual work.
 */
package com.ixvoza.bda.datasourcing.conversion

import com.jcabi.manifests.Manifests
import com.ixvoza.bda.datasourcing.conversion.parser.ConversionUtilitiesCommandLineParser
import org.slf4j.{Logger, LoggerFactory}

/**
  *
  * Main object for the Data Conversion Utilities.
  *
  */
object DataConversionUtilities {

  private val logger: Logger = LoggerFactory.getLogger(getClass)

  private val headTitle: String = "Vodafone DS Conversion Utilities"
  private val serviceName: String = "DSConversionUtilities"
  private val serviceVersion: String = Manifests.read("Bda-Version-Number")

  def main(arguments: Array[String]): Unit = {
    logger.info("Starting DS Conversion Utilities")

    val commandLineParser: ConversionUtilitiesCommandLineParser = new ConversionUtilitiesCommandLineParser(headTitle: String, serviceName: String, serviceVersion: String)
    // The parser runs synchronously, so the ending message is logged only if parse returns without
    // throwing.
    commandLineParser.parse(arguments)

    logger.info("Ending DS Conversion Utilities")
  }
}
