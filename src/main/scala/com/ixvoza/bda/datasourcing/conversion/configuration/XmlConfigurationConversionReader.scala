/*
 * Turns an XML conversion configuration file into a ConfigurationConversionGeneral.
 * readConfiguration loads the root element once and hands it to private readers for the root
 * flags, general properties, dictionaries and dataConversion entries. Each dataConversion merges
 * the general properties under its own, passes the result through propertyMapper, and uses that
 * merged list for its data location and Hive write action. Field schemas are extended with derived
 * timestamp fields and static fields, all numbered by a running order. Subclasses supply
 * isFeedEnabled, which is called once per dataConversion after the entry is built and sets its
 * enabled flag.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion.configuration.entity._
import com.ixvoza.bda.datasourcing.utils.Constants
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion._
import com.ixvoza.bda.datasourcing.conversion.util.FieldConversion
import org.slf4j.LoggerFactory

import scala.util.{Failure, Success, Try}
import scala.xml.{Elem, Node, NodeSeq, XML}

/**
  * Configuration reader class based on XML files
  * @param propertyMapper this function gets as parameter all the properties from a data conversion
  *                       and returns a list of properties, so basically gets all the properties
  *                       and returns the properties that apply
  */
abstract class XmlConfigurationConversionReader(
    val propertyMapper: List[ConfigurationProperty] => List[ConfigurationProperty] = { props => props }
) extends ConfigurationConversionReader {

  /**
   * Logger keyed to the concrete subclass; here it only reports unparsable action arguments.
   */
  private val logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Loads the whole file into memory, then reads every section from that single root element. Any
   * exception from a reader (bad UUID, bad boolean) escapes and fails the whole read.
   */
  override def readConfiguration(configurationFilePath: String): ConfigurationConversionGeneral = {
    val configurationXml = XML.loadFile(configurationFilePath)
    ConfigurationConversionGeneral(
      ConfigurationGeneral(getGeneralProperties(configurationXml).toList),
      getDataConversions(configurationXml).toList,
      getDictionaries(configurationXml).toList,
      getVerbose(configurationXml),
      getDebugMode(configurationXml)
    )
  }

  /**
   * Reads debugMode from the root element. A missing attribute yields an empty string, and
   * toBoolean throws on anything other than true or false (in any letter case), so the attribute
   * is effectively mandatory.
   */
  private def getDebugMode(configurationXml: Elem) = (configurationXml \ "@debugMode").text.toBoolean

  /**
   * Same rule as getDebugMode: verbose must be present and read as true or false, or the read
   * fails.
   */
  private def getVerbose(configurationXml: Elem) = (configurationXml \ "@verbose").text.toBoolean

  /**
   * Builds one dictionary per dictionary element, in document order. Dictionaries with the same id
   * are kept as separate entries.
   */
  private def getDictionaries(configurationXml: Elem) = {
    (configurationXml \ "dictionaries" \ "dictionary") map { case d =>
      ConfigurationConversionDictionary((d \ "@id").text, readDictionaryItems(d \ "item")) }
  }

  /**
   * Decides whether a feed is active from its configurationId and the resolved root output path;
   * implemented by subclasses.
   */
  protected def isFeedEnabled(configurationId: UUID,rootDataPath:String):Boolean

  /**
   * Maps each dataConversion element to a ConfigurationConversion, in document order. General
   * properties are reread from the root for every entry.
   */
  private def getDataConversions(configurationXml: Elem) = {
    (configurationXml \ "dataConversions" \ "dataConversion") map { dataConversion =>
      // Conversion-level properties take precedence over general ones. propertyMapper then filters
      // or rewrites the merged list before anything else uses it.
      val dataConversionProperties = propertyMapper(mergePropertyLists(
          getGeneralProperties(configurationXml).toList, 
          readProperties(dataConversion \ "properties" \ "property")))

      // A missing or malformed configurationId makes UUID.fromString throw. enabled is set to
      // false here only because the real value needs the built data location.
      val configuration = ConfigurationConversion(UUID.fromString((dataConversion \ "@configurationId").text),
        (dataConversion \ "@description").text,
        dataConversionProperties,
        readInputFileSelectionCriteria(dataConversion \ "inputFileSelectionCriteria"),
        readDataLocation(dataConversionProperties, dataConversion),
        readConversionAction(dataConversionProperties, dataConversion \ "conversionActions"),
        readFieldSchema(dataConversion),
        readPartitions(dataConversion \ "partitions" \ "partition"),
        readFieldActions(dataConversion \ "fieldActions" \ "fieldAction"),
        readConfigurationFieldQualityMetric(configurationXml, dataConversion),
        enabled = false,
        getHashable(dataConversion)
      )
      // Runs after construction because the output path comes from configuration.getDataLocation,
      // which is derived from the merged properties and the data location elements.
      val feedEnabled = isFeedEnabled(
        UUID.fromString((dataConversion \ "@configurationId").text) ,
        configuration.getDataLocation.rootDataOutputPath)

      configuration.copy(enabled = feedEnabled)
    }
  }
  
  /**
   * The hashable attribute is optional; if it is absent or not a boolean, the conversion is
   * treated as not hashable.
   */
  private def getHashable(dataConversion: Node) = {
    getOptionalBooleanValue((dataConversion \ "@hashable").text)
  }

  /**
   * Collects name/value pairs under generalConfiguration in document order. Duplicate names are
   * kept.
   */
  private def getGeneralProperties(configurationXml: Elem): Seq[ConfigurationProperty] = {
    (configurationXml \ "generalConfiguration" \ "properties" \ "property") map
      (property => ConfigurationProperty((property \ "@name").text, (property \ "@value").text))
  }

  /**
   * Reads every metric group defined under generalConfiguration. The final toSet drops groups that
   * compare equal.
   */
  private def readConfigurationDataQualityMetricGroup(generalConfigXml: NodeSeq): Set[ConfigurationDataQualityMetricGroup] = {
    (generalConfigXml \ "generalConfiguration" \ "dataQualityMetricGroups" \ "dataQualityMetricGroup") map {
      qualityMetricGroup =>
        ConfigurationDataQualityMetricGroup(
          (qualityMetricGroup \ "@groupName").text,
          readConfigurationDataQualityMetrics(qualityMetricGroup \ "metric")
        )
    }
  }.toSet

  /**
   * For each field entry, combines the metrics of the named shared group with the metrics listed
   * on the field itself. Example: group g with {notNull, unique} and a field listing {unique,
   * range} gives {notNull, unique, range}.
   */
  private def readConfigurationFieldQualityMetric(generalConfigXml: NodeSeq, dataConversionXml: Node): Set[ConfigurationFieldQualityMetric] = {
    (dataConversionXml \ "dataQualityMetrics" \ "field").map{ element =>
      val fieldName = (element \ "@name").text
      val groupName = (element \ "@dataQualityMetricsGroup").text
      // An unknown or empty group name matches no group, so the field keeps only its own metrics.
      // Groups are re-parsed from the root for every field.
      ConfigurationFieldQualityMetric(
        fieldName, groupName,
        (readConfigurationDataQualityMetricGroup(generalConfigXml)
          .filter(_.groupName == groupName)
          .flatMap(_.metricList) union readConfigurationDataQualityMetrics(element \ "metric")
          )
      )
    }
  }.toSet

  /**
   * Converts metric elements to a set keyed by name, so a metric listed twice appears once.
   */
  private def readConfigurationDataQualityMetrics(node: NodeSeq): Set[ConfigurationDataQualityMetric] = {
    node.map(
      element => ConfigurationDataQualityMetric((element \ "@name").text)
    ).toSet
  }

  /**
   * Keeps every conversion property first, then appends general properties whose names the
   * conversion does not define. Example: general [a=1, b=2] and conversion [b=3] gives [b=3, a=1].
   * Duplicates inside the conversion list survive.
   */
  private def mergePropertyLists(generalPropertyList: List[ConfigurationProperty], dataConversionPropertyList: List[ConfigurationProperty]): List[ConfigurationProperty] = {
    dataConversionPropertyList ::: generalPropertyList.filter(dataFlowProperty => !(dataConversionPropertyList.map(dataSourcingProperty => dataSourcingProperty.name) contains dataFlowProperty.name))
  }

  /**
   * Reads name/value criteria under inputFileSelectionCriteria; no element yields an empty list.
   */
  private def readInputFileSelectionCriteria(node: NodeSeq): List[ConfigurationInputFileSelectionCriteria] = {
    val criteriaElements = node \ "criteria"
    criteriaElements.map(criteria =>
      ConfigurationInputFileSelectionCriteria(
        (criteria \ "@name").text,
        (criteria \ "@value").text)).toList
  }

  /**
   * Groups the read, transform and write actions found under conversionActions. Any missing names
   * become empty strings.
   */
  private def readConversionAction(dataConversionProperties: List[ConfigurationProperty], node: NodeSeq): ConfigurationConversionAction = {
    ConfigurationConversionAction(
      ConfigurationReadAction((node \ "readAction" \ "@name").text, readSourceFileDetails(node \ "readAction")),
      ConfigurationTransformAction((node \ "conversionAction" \ "@name").text),
      readWriteAction(dataConversionProperties, node \ "writeAction")
    )
  }

  /**
   * Describes the source files of the read action; the type string is resolved through
   * FileType.getFileType.
   */
  private def readSourceFileDetails(node: NodeSeq): ConfigurationSourceFileDetails = {
    entity.ConfigurationSourceFileDetails(
      FileType.getFileType((node \ "files" \ "@type").text),
      (node \ "files" \ "@separator").text,
      (node \ "files" \ "@charset").text,
      readSourceFields(node \ "files" \ "field"))
  }

  /**
   * start and end positions are optional. A missing or non-integer value becomes None instead of
   * failing the read.
   */
  private def readSourceFields(node: NodeSeq): List[ConfigurationSourceFileField] = {
    node.map(field => entity.ConfigurationSourceFileField(
      (field \ "@name").text,
      Try((field \ "@start").text.toInt).toOption,
      Try((field \ "@end").text.toInt).toOption)).toList
  }

  /**
   * The write action carries a Hive target only when a hive element exists; otherwise it is None.
   */
  private def readWriteAction(dataConversionProperties: List[ConfigurationProperty], node: NodeSeq): ConfigurationWriteAction = {
    ConfigurationWriteAction(
      (node \ "@name").text,
      {
        val hiveNode = (node \ "hive")
        if (hiveNode.isEmpty) 
          None 
        else 
          Some(ConfigurationHiveWriteAction(
            dataConversionProperties,
            (hiveNode \ "database" \ "@name").text,
            (hiveNode \ "tableName" \ "@name").text,
            (hiveNode \ "tableMet" \ "@name").text))
      })
  }

  /**
   * Path parts are read straight from child elements. A missing element gives an empty suffix
   * rather than an error.
   */
  private def readDataLocation(dataConversionProperties: List[ConfigurationProperty], node: NodeSeq): ConfigurationConversionDataLocation = ConfigurationConversionDataLocation(
    dataConversionProperties,
    rootPath = (node \ "dataRoot" \ "@path").text,
    fromPathSuffix = (node \ "from" \ "@path").text,
    toPathSuffix = (node \ "to" \ "@path").text,
    errorsPathSuffix = (node \ "errors" \ "@path").text,
    metricsPathSuffix = (node \ "metrics" \ "@path").text)

  /**
   * Partition attributes are kept as raw strings, in document order.
   */
  private def readPartitions(node: NodeSeq): List[ConfigurationConversionPartition] =
    node.map(partition => ConfigurationConversionPartition(
      (partition \ "@name").text,
      (partition \ "@fieldType").text,
      (partition \ "@position").text,
      (partition \ "@source").text)).toList

  /**
   * Each field action's actionArguments string is parsed into a map via
   * readFieldActionArgumentsToMap.
   */
  private def readFieldActions(node: NodeSeq): List[ConfigurationConversionFieldAction] = {
    node.map(fieldAction => ConfigurationConversionFieldAction(
      (fieldAction \ "@fieldName").text,
      (fieldAction \ "@actionType").text,
      (fieldAction \ "@actionParameter").text,
      (fieldAction \ "@actionMethod").text,
      readFieldActionArgumentsToMap((fieldAction \ "@actionArguments").text))).toList
  }

  /**
   * Dictionary items keep document order, and duplicate keys are not removed.
   */
  private def readDictionaryItems(node: NodeSeq): List[ConfigurationConversionDictionaryItem] = {
    node.map(dictionaryItem => ConfigurationConversionDictionaryItem(
      (dictionaryItem \ "@key").text,
      (dictionaryItem \ "@value").text)).toList
  }

  private def readProperties(node: NodeSeq): List[ConfigurationProperty] = node.map(property =>
      ConfigurationProperty((property \ "@name").text, (property \ "@value").text)).toList

  /**
   * The schema is the declared fields plus their derived timestamp fields, followed by the static
   * fields. Static orders start after all of these.
   */
  private def readFieldSchema(node: Node): ConfigurationConversionSchema = {
    val fieldsSchema = getConfigurationConversionFieldList(node \ "schema" \ "field")
    val hashable = getHashable(node)
    ConfigurationConversionSchema(fieldsSchema ::: getStaticFields(fieldsSchema, hashable))
  }

  /**
   * Static fields continue the order numbering after the schema. Example: 6 schema fields gives
   * ProcessedAt 6, FileId 7 and, when hashable, HashCode 8.
   */
  private def getStaticFields(fieldsSchema: List[ConfigurationConversionField], hashable: Boolean): List[ConfigurationConversionField] = {
    val configurationFieldsLength = fieldsSchema.length

    val hashFields = {
      if (hashable) {
        List(ConfigurationConversionField(
          Constants.ConversionSchemaStaticFields.HashCode,
          "Hash code computed for the row",
          "string",
          None,
          Static,
          configurationFieldsLength + 2,
          required = true)
        )
      } else {
        Nil
      }
    }

    val staticFields = List(
      ConfigurationConversionField(
        Constants.ConversionSchemaStaticFields.ProcessedAt,
        "Timestamp of when this row was processed",
        "timestamp",
        None,
        Static,
        configurationFieldsLength,
        required = true),

      ConfigurationConversionField(
        Constants.ConversionSchemaStaticFields.FileId,
        "FileId that identifies the file that this row came from",
        "string",
        None,
        Static,
        configurationFieldsLength + 1,
        required = true)
    )
    // The hash field goes last so that its order n+2 matches its position in the list.
    staticFields ::: hashFields
  }

  /**
   * Parses "a=1&b=2" into Map(a -> 1, b -> 2) by splitting on & and =, then pairing the tokens.
   * For duplicate keys, the later value wins.
   */
  def readFieldActionArgumentsToMap(actionArguments: String):Map[String, String] = {
    // Blank or whitespace-only input means no arguments.
    if (actionArguments.trim.isEmpty) {
      Map[String, String]()
    } else {
      try{
        val actionArgumentsLst = actionArguments.split("&").flatMap(_.split("="))
        // An odd token count, such as "a=1&b" giving [a, 1, b], leaves a one-element group, and
        // a(1) throws.
        actionArgumentsLst.grouped(2).map(a => a(0) -> a(1)).toMap
      } catch {
        // Any malformed pair discards the whole map, including pairs that were valid, and only
        // logs the raw string.
        case ex: ArrayIndexOutOfBoundsException => {
          logger.error(s"Unable to parse actionArguments: $actionArguments")
          Map[String, String]()
        }
      }
    }
  }

  /**
   * Builds the declared fields with orders 0..n-1, then appends the derived timestamp fields,
   * which continue the same counter.
   */
  private def getConfigurationConversionFieldList(node: NodeSeq): List[ConfigurationConversionField] = {
    // Starts at -1 so that the first increment gives the first field order 0. The counter is
    // shared with the derived-field loop below.
    var order = -1
    val fieldsSchema = node.map{ fieldSchema =>
      order += 1
      // required must be a valid boolean or toBoolean throws. excludeFromHashComputation falls
      // back to false, and expand defaults to false only when absent.
      ConfigurationConversionField(
        (fieldSchema \ "@name").text,
        (fieldSchema \ "@description").text,
        (fieldSchema \ "@type").text,
        if ((fieldSchema \ "@format").text.nonEmpty) Some((fieldSchema \ "@format").text) else None,
        Configuration,
        order,
        (fieldSchema \ "@required").text.toBoolean,
        getOptionalBooleanValue((fieldSchema \ "@excludeFromHashComputation").text), {
          if ((fieldSchema \ "@expand").text.nonEmpty) {
            (fieldSchema \ "@expand").text.toBoolean
          } else {
            false
          }
        }
      )
    }.toList

    // Example: schema fields a, ts, b (orders 0..2) with ts expanded gives ts_original 3, ts_utc
    // 4, ts_offset 5. A later timestamp whose format has the offset letter Z adds one _offset field
    // at 6.
    val expandFields = fieldsSchema.filter(_.fieldType == "timestamp").flatMap { f =>
      val defaultDateTimeFormat = "yyyy-MM-dd HH:mm:ss.SSSSSSSSS"

      // The default format has no "Z", so a timestamp without a format attribute gets an offset
      // field only when expand is true. A quoted 'Z' is literal text, not an offset.
      val timestampHasOffset = FieldConversion.hasOffset(f.format.getOrElse(defaultDateTimeFormat))
      val timestampExpand = f.expand

      // Expand wins over offset detection. The three fields take the next three orders, and each
      // records its source field's order.
      if (timestampExpand) {
        order += 3
        List(
          ConfigurationConversionField(
            s"${f.name}_original",
            "Original datetime string",
            "string",
            None,
            Expand,
            order - 2,
            required = true,
            excludeFromHashComputation = false,
            expand = true,
            originalFieldOrder = Some(f.order)
          ),
          ConfigurationConversionField(
            s"${f.name}_utc",
            "Expanded timestamp field UTC",
            "timestamp",
            None,
            Expand,
            order - 1,
            required = true,
            excludeFromHashComputation = false,
            expand = true,
            originalFieldOrder = Some(f.order)
          ),
          ConfigurationConversionField(
            s"${f.name}_offset",
            "Expanded timestamp field offset",
            "string",
            None,
            Expand,
            order ,
            required = true,
            excludeFromHashComputation = false,
            expand = true,
            originalFieldOrder = Some(f.order)
          )
        )
      } else if (timestampHasOffset) {
        // An offset-bearing timestamp that is not expanded gets only the _offset field, at the
        // next order.
        order += 1
        List(
          ConfigurationConversionField(
          s"${f.name}_offset",
          "Expanded timestamp field offset",
          "string",
          None,
          Expand,
          order,
          required = true,
          excludeFromHashComputation = false,
          expand = true,
          originalFieldOrder = Some(f.order))
        )
      } else {
        Nil
      }
    }

    // Derived fields come after all declared fields, so list position and order stay in step.
    fieldsSchema ::: expandFields
  }

  /**
   * Lenient boolean parse: true or false in any letter case is used as given, and anything else,
   * including an empty string, becomes false.
   */
  def getOptionalBooleanValue(value: String): Boolean = {
    Try{
      value.toBoolean
    } match {
      case Success(x) => x
      case Failure(_) => false
    }
  }

}
