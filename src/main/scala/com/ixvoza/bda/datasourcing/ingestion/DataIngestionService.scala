/*
 * Parses command-line options into an IngestionServiceCommandLineParameters value, reads the XML
 * ingestion configuration through a decorated reader, and passes it to a DataIngestionManager
 * built with an IngestionModule from the same parameters. The process exits with status 1 when
 * parsing fails or when the run reports a failure. Exceptions raised during the run are logged
 * together with the raw arguments and then rethrown.
 */
package com.ixvoza.bda.datasourcing.ingestion

import com.jcabi.manifests.Manifests
import com.ixvoza.bda.datasourcing.ingestion.configuration.{Configuration, IngestionServiceCommandLineParameters, XmlIngestionConfigurationReaderDecorator}
import com.ixvoza.bda.datasourcing.ingestion.di.{IngestionModule, XmlIngestionConfigurationReaderModule}
import com.ixvoza.bda.datasourcing.utils.HBaseUtils
import org.slf4j.LoggerFactory

/**
  * Command line entry point of the Data Ingestion Service.
  */
object DataIngestionService {

  private val logger = LoggerFactory.getLogger(DataIngestionService.getClass)

  private val headTitle = "Vodafone Data Ingestion Service"
  private val serviceName = "DataIngestionService"
  /**
   * Read from a jar manifest attribute once, when the object is first initialised, and shown in
   * the usage header.
   */
  private val serviceVersion = Manifests.read("Bda-Version-Number")

  /**
    * Specifies the available input parameters for the command line.
    */
  val commandLineParser: scopt.OptionParser[IngestionServiceCommandLineParameters] = new scopt.OptionParser[IngestionServiceCommandLineParameters](serviceName) {
    head(headTitle, serviceVersion)

    // This is the only required option, so scopt returns None from parse when it is absent.
    opt[String]('c', "configFile") required() action { (parameterValue, commandLineParameters) =>
      commandLineParameters.copy(configurationFilePath = parameterValue)
    } text "Data Ingestion Configuration File"

    // The long option name reuses the HBase metadata column family name. Any string is accepted,
    // and per the help text the value "disabled" turns off metadata storage.
    opt[String]('m', HBaseUtils.metadataColumnFamilyName) action { (parameterValue, commandLineParameters) =>
      commandLineParameters.copy(metadata = parameterValue)
    } text "Parameter to disable the creation of ingestion metadata (\"disabled\" to not store metadata)"

    // Wrapped in Some so that an omitted option stays None in the parameters.
    opt[String]('h', "hbaseConfigFile") text "HBase Configuration File" action { (parameterValue, commandLineParameters) =>
      commandLineParameters.copy(hbaseConfigurationFilePath = Some(parameterValue))
    }
  }

  /**
   * Public overload for callers holding a plain string that may be null, because Option(null)
   * becomes None.
   */
  def loadContextFromXML(configurationFilePath: String, hbaseConfigurationFilePath: String): Configuration =
    loadContextFromXML(configurationFilePath, Option(hbaseConfigurationFilePath))

  def main(arguments: Array[String]) {
    logger.info(s"Starting {$serviceName}, Version {$serviceVersion}")

    commandLineParser.parse(arguments, IngestionServiceCommandLineParameters()) match {
      case Some(commandLineParameters) =>
        try {
          val configurationFilePath = commandLineParameters.configurationFilePath
          val metadata = commandLineParameters.metadata
          val hbaseConfigurationFilePath = commandLineParameters.hbaseConfigurationFilePath

          logger.info(s"Running ingestion data flows with configurationFilePath={$configurationFilePath}, " +
            s"metadata={$metadata} and hbaseConfigurationFilePath={$hbaseConfigurationFilePath}")

          // The manager reports success as a Boolean, which the check below turns into the exit
          // status.
          val result = new DataIngestionManager(commandLineParameters)(new IngestionModule(commandLineParameters))
            .runIngestionDataFlows(loadContextFromXML(configurationFilePath, hbaseConfigurationFilePath))

          logger.info(s"Stopping {$serviceName}")

          // Generate the correct final status depending if any of the files have failed to be ingested.
          if (!result) {
            logger.error("Ingestion failed for one or more files")
            // Only a failed run exits explicitly; a successful run simply returns from main.
            System.exit(1);
          }
        } catch {
          case ex: Exception =>
            val errorMsg = s"Error executing command with arguments=[${arguments.mkString(" ")}] " +
              s"throwing exception=[${ex.getMessage}]"
            logger.error(errorMsg, ex)
            // Rethrowing lets the exception escape main instead of being swallowed after logging.
            throw ex

        }
      case None =>
        // deep makes the array print its elements rather than its identity.
        logger.error(s"Failed to parse input parameters from args={${arguments.deep.mkString(",")}}")
        commandLineParser.showUsage
        System.exit(1)
    }
  }

  private def loadContextFromXML(configurationFilePath: String, hbaseConfigurationFilePath: Option[String]): Configuration = {
    // Choose the correct implementation passing it the necessary modules.
    val reader = new XmlIngestionConfigurationReaderDecorator()(new XmlIngestionConfigurationReaderModule(hbaseConfigurationFilePath))
    // An empty reader result becomes a configuration with no flows rather than an error.
    reader.readConfiguration(configurationFilePath).getOrElse(Configuration(Nil))
  }
}
