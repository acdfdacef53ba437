/*
 * Turns an ingestion configuration XML file into a Configuration with one ConfigurationDataFlow
 * per dataFlow element. readConfiguration parses the file and reads the shared
 * generalConfiguration properties once. For each dataFlow it then merges those properties with the
 * flow's own and passes the merged list into every section built from that flow: pre- and
 * after-ingestion tasks, from, to, archive, metrics and errors. A flow's enabled state comes from
 * the caller's flag or, if none is given, from the abstract isFeedEnabled hook.
 */
package com.ixvoza.bda.datasourcing.ingestion.configuration

import java.util.UUID
import javax.xml.parsers.SAXParserFactory

import com.ixvoza.bda.datasourcing.file.validator._
import com.ixvoza.bda.datasourcing.utils.Constants._

import scala.xml.{Node, NodeSeq, XML}

/**
 * Implementation in XML format of the ingestion file configuration reader
 */
abstract class XmlIngestionConfigurationReader extends IngestionConfigurationReader {

  /**
   * Reads a ingestion configuration file in XML format and returns a [[Configuration]] instance
   *
   * @param configurationFilePath absolute path of a ingestion configuration file
   * @return [[Configuration]] instance with the configuration properties
   */
  override def readConfiguration(configurationFilePath: String, enabled: Option[Boolean] = None): Option[Configuration] = {

    // external entities are not resolved while parsing the configuration file
    val parserFactory = SAXParserFactory.newInstance()
    parserFactory.setNamespaceAware(false)
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    // loadFile throws on an unreadable or malformed file, and nothing here catches it, so the
    // failure reaches the caller rather than producing None.
    val configurationXml = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(configurationFilePath)

    // Read once before the loop and shared by every data flow; an absent generalConfiguration
    // section gives an empty list.
    val generalConfiguration = readProperties(configurationXml \ "generalConfiguration" \ "properties" \ "property")

    Some(Configuration(configurationXml \ "dataFlows" \ "dataFlow"
      map { dataFlow => {
      val configurationDataFlowProperties = getConcatPropertiesLists(generalConfiguration, readProperties(dataFlow \ "properties" \ "property"))
      // configurationId must be a valid UUID string; a missing attribute gives empty text,
      // UUID.fromString throws IllegalArgumentException and the whole read fails. Other missing
      // elements just yield empty strings.
      val configuration = ConfigurationDataFlow(UUID.fromString((dataFlow \ "@configurationId").text),
        (dataFlow \ "@name").text,
        (dataFlow \ "@description").text,
        configurationDataFlowProperties,
        readIngestionTasks(configurationDataFlowProperties, dataFlow \ "preIngestionTasks" \ "task"),
        ConfigurationFrom(configurationDataFlowProperties, (dataFlow \ "from" \ "path").text, (dataFlow \ "from" \ "filePattern").text),
        ConfigurationTo(configurationDataFlowProperties, (dataFlow \ "to" \ "path").text, readPartitions(dataFlow \ "to" \ "partitions" \ "partition")),
        readIngestionTasks(configurationDataFlowProperties, dataFlow \ "afterIngestionTasks" \ "task"),
        ConfigurationArchive(configurationDataFlowProperties, (dataFlow \ "archive" \ "@path").text),
        ConfigurationMetrics(configurationDataFlowProperties, (dataFlow \ "metrics" \ "@path").text),
        readErrorsDirectory(configurationDataFlowProperties, dataFlow),
        false)

      // An explicit enabled argument applies to every flow; only when it is None is each flow
      // looked up, using the EmptyString root data path.
      val feedEnabled = {
        if (enabled.isDefined) enabled.get
        else isFeedEnabled(UUID.fromString((dataFlow \ "@configurationId").text), EmptyString)
      }

      // The flow is first built with enabled false, then copied with the resolved value.
      configuration.copy(enabled = feedEnabled)
    }
    } toList))
  }

  /**
   * Gives a flow's enabled state when the caller passes none; subclasses decide where it comes
   * from.
   */
  protected def isFeedEnabled(configurationId: UUID, rootDataPath: String): Boolean

  private def readErrorsDirectory(configurationDataFlowProperties: List[ConfigurationProperty], dataFlow: NodeSeq) = {
    // The result is Some whenever an errors element exists, even if its path attribute is empty.
    if ((dataFlow \ "errors").nonEmpty) Some(ConfigurationErrors(configurationDataFlowProperties, (dataFlow \ "errors" \ "@path").text))
    else None
  }

  private def readParameters(node: NodeSeq): List[ConfigurationIngestionTaskParameter] = {
    node map {
      parameter => ConfigurationIngestionTaskParameter((parameter \ "@name").text, (parameter \ "@value").text)
    } toList
  }

  private def readIngestionTasks(configurationDataFlowProperties: List[ConfigurationProperty], node: NodeSeq): List[ConfigurationIngestionTask] = {
    node map {
      // enabled and stopOnFailure must read true or false, case ignored; any other text, including
      // an absent attribute, makes toBoolean throw.
      task => ConfigurationIngestionTask(configurationDataFlowProperties, (task \ "@name").text, (task \ "@enabled").text.toBoolean, (task \ "@stopOnFailure").text.toBoolean, getIntegrityChecker(task \ "integrityChecker"), readParameters(task \ "parameters" \ "parameter"))
    } toList
  }

  private def getIntegrityChecker(nodeList: NodeSeq): IntegrityChecker = {
    // Only the first integrityChecker element counts; with none, the factory's Default checker is
    // used.
    val node = nodeList headOption

    if(node.isEmpty) IntegrityCheckerFactory.getIngestionFileChecker(IntegrityCheckerFactory.Default)
    else IntegrityCheckerFactory.getIngestionFileChecker((node.get \ "@name").text, readParameters(node.get \ "parameters" \ "parameter"))
  }

  private def readPartitions(node: NodeSeq): List[ConfigurationPartition] = {
    node map {
      partition => ConfigurationPartition((partition \ "@name").text, (partition \ "@position").text, (partition \ "@source").text)
    } toList
  }

  private def readProperties(node: NodeSeq): List[ConfigurationProperty] = {
    node map { property => ConfigurationProperty((property \ "@name").text, (property \ "@value").text)} toList
  }

  private def getConcatPropertiesLists(generalProperties: List[ConfigurationProperty], configurationDataFlowProperties: List[ConfigurationProperty]): List[ConfigurationProperty] = {
    // Flow properties come first, followed by general ones whose names the flow doesn't redefine,
    // so flows override by name: general [a=1, b=2] with flow [b=3] gives [b=3, a=1].
    configurationDataFlowProperties ::: generalProperties.filter(dataFlowProperty => !configurationDataFlowProperties.map(property => property.name).contains(dataFlowProperty.name))
  }

}
