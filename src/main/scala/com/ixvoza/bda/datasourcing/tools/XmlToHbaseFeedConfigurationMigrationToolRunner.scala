/*
 * Reads XML feed configuration files from a root folder and records each feed's enabled or
 * disabled state through a FeedConfigurationService built from an HBase configuration file. The
 * run method parses the command line, lists every .xml file under the folder recursively, builds
 * the service, and then makes two passes over the same file list. The first pass handles files
 * ending in _ingestion.xml and the second handles files ending in _conversion.xml. In both passes,
 * each entry's configurationId attribute becomes a UUID, and its enabled attribute chooses between
 * enable and disable, always with the user "bootstrap". Conversion entries send a path with its
 * placeholders resolved, while ingestion entries send EmptyString.
 */
package com.ixvoza.bda.datasourcing.tools

import java.io.File
import java.util
import java.util.UUID
import javax.xml.parsers.SAXParserFactory

import com.ixvoza.bda.datasourcing.service.FeedConfigurationService
import com.ixvoza.bda.datasourcing.service.di.FeedConfigurationServiceModule
import com.ixvoza.bda.datasourcing.utils.Constants.EmptyString
import org.apache.commons.io.FileUtils
import org.slf4j.{Logger, LoggerFactory}
import scopt.Read._
import scopt.OptionParser

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.xml.{Elem, Node, XML}

/**
  * Command line tool to migrate xml feed configuration to hbase.
  */
class XmlToHbaseFeedConfigurationMigrationToolRunner(arguments: Array[String]){
  
  private val logger: Logger = LoggerFactory.getLogger(getClass)
  private val serviceName = "XmlToHbaseFeedConfigurationMigrationToolRunner"
  private val headTitle = "Vodafone Tool to migrate feeds' configuration "
  /**
   * Both options are required, so parse returns None when either one is absent; each action copies
   * the immutable parameters value instead of changing it.
   */
  private val commandLineParser = new OptionParser[XmlToHbaseFeedConfigurationMigrationToolCLParameters](serviceName) {
    head(headTitle)
    opt[String]('c', "configurationFilePath") required() action { (parameterValue, commandLineParameters) =>
      commandLineParameters.copy(configurationFilePath = parameterValue)
    } text "Path to the root folder of the ingestion and conversion configuration files"
    opt[String]('h', "hbaseConfigFile") required() action { (parameterValue, commandLineParameters) =>
      commandLineParameters.copy(hbaseConfigFile = parameterValue)
    } text "HBase configuration file"
  }

  /**
    * Run method that starts the migration tool execution
    */
  def run(): Unit ={
    // Parsing starts from the default parameters, and a None result (bad or missing options) ends
    // the process with exit status 1.
    commandLineParser.parse(arguments, XmlToHbaseFeedConfigurationMigrationToolCLParameters()) match {
      case Some(commandLineParameters) => {
        try {
          // The file list is built once and shared by both passes, and each pass keeps only the
          // files with its own suffix.
          val xmlConfigurationFiles = loadXmlConfigurationFiles(commandLineParameters.configurationFilePath)
          val service = createFeedConfigurationService(commandLineParameters.hbaseConfigFile)
          // Ingestion runs before conversion, so an exception during ingestion means no conversion
          // entry is processed.
          processIngestionConfigurationFiles(xmlConfigurationFiles, service)
          processConversionConfigurationFiles(xmlConfigurationFiles, service)
        } catch {
          // Logs the full argument line with the failure and then rethrows, so the caller still
          // sees the exception.
          case e: Exception => logger.error(s"Error processing xml with arguments=[${arguments.mkString(" ")}] " +
            s"throwing exception=[${e.getMessage}]", e);
            throw e;
        }
      }
      case None =>
        System.exit(1)
    }
  }

  // XML loader that doesn't resolve external entities or external DTDs
  private def secureXml = {
    // Because secureXml is a def, every loadFile call gets a new factory and parser.
    val parserFactory = SAXParserFactory.newInstance()
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    XML.withSAXParser(parserFactory.newSAXParser())
  }

  /**
   * Returns nested buffers of service results, which run ignores.
   */
  private def processConversionConfigurationFiles(xmlConfigurationFiles: mutable.Buffer[File],
                                                  service: FeedConfigurationService) = {
    val xmlConfigurationConversionFiles = xmlConfigurationFiles.filter{ file => file.getName.endsWith("_conversion.xml") }
    for(file <- xmlConfigurationConversionFiles) yield {
      val configurationXml = secureXml.loadFile(file)
      // The root path is read once per file and used for every dataConversion in that file.
      val hdfsRootPath = extractHDFSRootPath(configurationXml)
      for(dataConversion <- configurationXml \ "dataConversions" \ "dataConversion") yield {
        // A missing or malformed configurationId makes UUID.fromString throw
        // IllegalArgumentException, which aborts the run.
        val configurationId = UUID.fromString((dataConversion \ "@configurationId").text)
        val country = extractCountry(dataConversion)
        val dataSource = extractDataSource(dataConversion)
        val interface = extractInterface(dataConversion)
        val version = extractVersion(dataConversion)
        val filePathWithPlaceholders = (dataConversion \ "dataRoot" \ "@path").text
        val resolvedFilePath = resolveFilePath(dataConversion, filePathWithPlaceholders, hdfsRootPath, country, dataSource, interface, version)
        val configurationType = FeedConfigurationType.CONVERSION
        val user = "bootstrap"
        // toBoolean accepts only "true" or "false", ignoring case, so a missing enabled attribute
        // (empty text) throws IllegalArgumentException.
        if((dataConversion \ "@enabled").text.toBoolean) service.enable(configurationId, resolvedFilePath, configurationType, user)
        else service.disable(configurationId, resolvedFilePath, configurationType, user)
      }
    }
  }

  private def processIngestionConfigurationFiles(xmlConfigurationFiles: mutable.Buffer[File],
                                                 service: FeedConfigurationService) = {
    val xmlConfigurationIngestionFiles = xmlConfigurationFiles.filter{ file => file.getName.endsWith("_ingestion.xml") }
    for(file <- xmlConfigurationIngestionFiles) yield {
      val configurationXml = secureXml.loadFile(file)
      val hdfsRootPath = extractHDFSRootPath(configurationXml)
      for(dataFlow <- configurationXml \ "dataFlows" \ "dataFlow") yield {
        val configurationId = UUID.fromString((dataFlow \ "@configurationId").text)
        val country = extractCountry(dataFlow)
        // Even though only the id and the flag are sent for ingestion, a missing datasource or
        // version property still throws here.
        val dataSource = extractDataSource(dataFlow)
        val interface = extractInterface(dataFlow)
        val version = extractVersion(dataFlow)
        val filePathWithPlaceholders = (dataFlow \ "to" \ "path").text
        val configurationType = FeedConfigurationType.INGESTION
        val user = "bootstrap"
        // Ingestion records carry EmptyString in place of a path.
        if((dataFlow \ "@enabled").text.toBoolean) service.enable(configurationId, EmptyString, configurationType, user)
        else service.disable(configurationId, EmptyString, configurationType, user)
      }
    }
  }

  /**
   * Collects the property name/value pairs into a map, where a repeated name keeps its last value;
   * if "version" is absent, .get throws NoSuchElementException.
   */
  private def extractVersion(dataFlow: Node) = {
    (for(property <- dataFlow \ "properties" \ "property")
      yield (property \ "@name").text -> (property \ "@value").text).toMap.get("version").get
  }

  /**
   * interface is optional and defaults to "" when absent.
   */
  private def extractInterface(dataFlow: Node) = {
    (for(property <- dataFlow \ "properties" \ "property")
      yield (property \ "@name").text -> (property \ "@value").text).toMap.get("interface").getOrElse("")
  }

  private def extractDataSource(dataFlow: Node) = {
    (for(property <- dataFlow \ "properties" \ "property")
      yield (property \ "@name").text -> (property \ "@value").text).toMap.get("datasource").get
  }

  /**
   * country is optional and defaults to "" when absent.
   */
  private def extractCountry(dataFlow: Node) = {
    (for(property <- dataFlow \ "properties" \ "property")
      yield (property \ "@name").text -> (property \ "@value").text).toMap.get("country").getOrElse("")
  }

  /**
   * hdfsRootPath is read from generalConfiguration directly under the document root, and the run
   * fails if it is absent.
   */
  private def extractHDFSRootPath(configurationXml: Elem) = {
    (for (property <- configurationXml \ "generalConfiguration" \ "properties" \ "property")
      yield (property \ "@name").text -> (property \ "@value").text).toMap.get("hdfsRootPath").get
  }

  private def resolveFilePath(dataFlow: Node, filePathWithPlaceholders: String, hdfsRootPath: String, country: String, dataSource: String, interface: String, version: String): String = {
    // Replacement is literal, not regex. For example, "${hdfsRootPath}/${country}/${datasource}"
    // with "/data", "es" and "crm" becomes "/data/es/crm", and any other placeholder is left
    // unchanged.
    filePathWithPlaceholders.replace("${hdfsRootPath}", hdfsRootPath)
      .replace("${country}", country)
      .replace("${datasource}", dataSource)
      .replace("${interface}", interface)
      .replace("${version}", version)
  }

  private def loadXmlConfigurationFiles(configurationFilePath: String) = {
    // Lists files recursively by the "xml" extension and copies them into an ArrayList, so asScala
    // returns the mutable Buffer that both passes expect.
    new util.ArrayList[File](FileUtils.listFiles(new File(configurationFilePath), Array("xml"), true)).asScala
  }

  /**
   * Being protected, this method can be overridden in a subclass to supply a different service.
   */
  protected def createFeedConfigurationService(hbaseConfigFile: String): FeedConfigurationService = {
    new FeedConfigurationService()(new FeedConfigurationServiceModule(Some(hbaseConfigFile)))
  }

}
