/*
 * Command-line entry point for the conversion service: main logs a start message with the service
 * name and the version read from the jar manifest, then hands every argument to a command-line
 * parser that does the actual work.
 */
package com.ixvoza.bda.datasourcing.conversion

import com.jcabi.manifests.Manifests
import com.ixvoza.bda.datasourcing.conversion.parser.ConversionServiceCommandLineParser
import org.slf4j.{Logger, LoggerFactory}

/**
  *
  * Main object for the Data Conversion.
  *
  */
object DataConversionService {

  private val logger: Logger = LoggerFactory.getLogger(getClass)

  private val headTitle: String = "Vodafone DS Conversion Service"
  private val serviceName: String = "DSConversionService"
  private val serviceVersion: String = Manifests.read("Bda-Version-Number")

  def main(arguments: Array[String]): Unit = {
    logger.info(s"Starting {$serviceName}, Version {$serviceVersion}")

    val commandLineParser: ConversionServiceCommandLineParser = new ConversionServiceCommandLineParser(headTitle: String, serviceName: String, serviceVersion: String)
    // The parser runs synchronously, so the stop message is logged only after parse returns; if it
    // throws, the stop message is never written.
    commandLineParser.parse(arguments)

    logger.info(s"Stopping {$serviceName}")
  }

}
