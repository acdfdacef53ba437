/*
 * Holds one data conversion configuration together with the property keys and defaults it reads.
 * Typed accessors look up named properties or input-file criteria and parse them, falling back to
 * a default when a value is missing or is not an integer. The companion object also expands
 * ${name} tags inside a value from a property list. toStructType turns the schema and partition
 * fields into a Spark StructType.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion.configuration.{Delimited, DigitalStorageSizeUtil}
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion.FieldType
import com.ixvoza.bda.datasourcing.utils.Constants
import org.apache.spark.sql.types.StructType

import scala.util.Try

object ConfigurationConversion{

  sealed trait FieldType
  case object Configuration extends FieldType
  case object Static extends FieldType
  case object Expand extends FieldType

  val MaximumErrorRowsPercentageProperty= "MaximumErrorRowsPercentage"
  val MaximumErrorRowsPercentageDefaultValue = 20

  val DifferentNumberOfRowsInInputAndOutputAllowed = "DifferentNumberOfRowsInInputAndOutputAllowed"

  val InputFilePartitionSize = "input_file_partition_size"
  val defaultHDFSBlockSize = "64M"
  val mininumHDFSBlockSize = "5M"

  // Replaces every ${name} tag in the value with the value of the property of that name
  def replacePropertiesValue(properties: List[ConfigurationProperty], propertyValue: String): String = {
    // Matches "${" followed by one or more word characters and "}". For example, "${root}/in" with
    // the property root=/data gives "/data/in".
    val propertyTagPattern = "\\$\\{\\w{1,}\\}".r
    val propertyTags = propertyTagPattern.findAllIn(propertyValue)

    var replacedTagsPropertyValue = propertyValue

    // The tags are found once in the original value, so a replacement that itself contains a tag
    // is not expanded again. String.replace swaps every copy of a tag, so a repeated tag leaves
    // nothing for its later matches to do.
    for( propertyTag <- propertyTags){
      val propertyName = propertyTag.replace("${", "").replace("}", "")
      // When properties share a name, the first in the list wins. An unknown name is replaced by a
      // "${Property [name] not found}" marker instead of throwing.
      val replacement = properties.find(_.name == propertyName).map(_.value).getOrElse("${Property [" + propertyName + "] not found}")
      replacedTagsPropertyValue = replacedTagsPropertyValue.replace(propertyTag, replacement )
    }

    replacedTagsPropertyValue
  }

  val OptimalNumberOfRowsPerTask = "optimal_number_of_rows_per_task"
  val OptimalNumberOfRowsPerTaskDefaultValue = 300000
}

case class ConfigurationConversion(configurationId: UUID = UUID.randomUUID(),
                                   description: String = "",
                                   properties: List[ConfigurationProperty] = List(),
                                   inputFileSelectionCriteria: List[ConfigurationInputFileSelectionCriteria]=List(),
                                   dataLocation: ConfigurationConversionDataLocation= ConfigurationConversionDataLocation(rootPath = ""),
                                   conversionAction: ConfigurationConversionAction = ConfigurationConversionAction(ConfigurationReadAction("", ConfigurationSourceFileDetails(Delimited, ",", "utf-8",List())),ConfigurationTransformAction(""),ConfigurationWriteAction("")),
                                   conversionSchema: ConfigurationConversionSchema= ConfigurationConversionSchema(List()),
                                   conversionPartitionFields: List[ConfigurationConversionPartition]= List(),
                                   fieldActions: List[ConfigurationConversionFieldAction]= List(),
                                   fieldQualityMetrics: Set[ConfigurationFieldQualityMetric]= Set[ConfigurationFieldQualityMetric](),
                                   enabled: Boolean = true,
                                   hashable: Boolean= false) {

  /**
   * Columns always come in this order: configuration, expand and static schema fields, then
   * partition fields.
   */
  def toStructType: StructType = {
    val configurationFields = conversionSchema.getConfigurationFields.map(_.toStructField)
    val expandFields = conversionSchema.getExpandFields.map(_.toStructField)
    val staticFields = conversionSchema.getStaticFields.map(_.toStructField)
    val partitionFields = conversionPartitionFields.map(f => f.toStructField)
    StructType(configurationFields ::: expandFields ::: staticFields ::: partitionFields)
  }

  def getPropertyValueOrDefault(propertyName: String, defaultValue: String): String ={
    this.getProperty(propertyName).map(_.value).getOrElse(defaultValue)
  }

  /**
   * A value that is not an integer falls back to 20, the same as a missing property.
   */
  def maximumErrorRowsPercentage: Int = {
    this.getProperty(ConfigurationConversion.MaximumErrorRowsPercentageProperty).flatMap { p =>
      Try(p.value.toInt).toOption
    }.getOrElse(ConfigurationConversion.MaximumErrorRowsPercentageDefaultValue)
  }

  def differentNumberOfRowsInInputAndOutputAllowed: Boolean = {
    // Unlike the integer properties, a value other than true or false, in any case, throws from
    // toBoolean instead of falling back. A missing property gives false.
    this.getProperty(ConfigurationConversion.DifferentNumberOfRowsInInputAndOutputAllowed).map(_.value.toBoolean).getOrElse(false)
  }

  /**
   * Both sizes go through DigitalStorageSizeUtil.bytes before they are compared, so the result is
   * in bytes. With no property the size comes from "64M". A value under "5M" throws
   * IllegalArgumentException.
   */
  def getInputFilePartitionSize:Long = {
    val inputFilePartitionSizeString = this.getProperty(ConfigurationConversion.InputFilePartitionSize).map(_.value).getOrElse(ConfigurationConversion.defaultHDFSBlockSize)
    val inputFilePartitionSize = DigitalStorageSizeUtil.bytes(inputFilePartitionSizeString)
    if(inputFilePartitionSize < DigitalStorageSizeUtil.bytes(ConfigurationConversion.mininumHDFSBlockSize)) throw new IllegalArgumentException(s"The custom InputFilePartitionSize specified in the configuration [${inputFilePartitionSizeString}] can't be less than an acceptable thresold [${ConfigurationConversion.mininumHDFSBlockSize}] in order to not explode the number of partitions.")
    inputFilePartitionSize
  }

  def getDataLocation: ConfigurationConversionDataLocation = dataLocation

  /**
   * Gives the first property with this exact, case-sensitive name, or None.
   */
  def getProperty(propName:String): Option[ConfigurationProperty] = {
    properties.find(_.name == propName)
  }

  def getFieldActions(fieldName:String): List[ConfigurationConversionFieldAction] ={
    fieldActions.filter(_.fieldName == fieldName)
  }

  /**
   * fieldQualityMetrics is a Set, so if two metrics share a field name, which one is returned is
   * not set by any order.
   */
  def getFieldQualityMetrics(fieldName:String):Option[ConfigurationFieldQualityMetric]={
    fieldQualityMetrics.find(_.fieldName == fieldName)
  }

  def getOptimalNumberOfRowsPerTask: Int ={
    this.getProperty(ConfigurationConversion.OptimalNumberOfRowsPerTask).flatMap{ p =>
      Try(p.value.toInt).toOption
    }.getOrElse(ConfigurationConversion.OptimalNumberOfRowsPerTaskDefaultValue)
  }

  /**
   * A missing criterion, or one whose value is not an integer, gives
   * Constants.DefaultMinimumNumberOfFilesInEachSparkJob.
   */
  def getMinNumberOfInputFiles(): Int={
    this.inputFileSelectionCriteria.find(_.criteriaName == Constants.InputFileSelectionCriteria.MinimumNumberOfFilesSelectionCriteria).
      flatMap(s => Try(s.criteriaValue.toInt).toOption).
      getOrElse{
        Constants.DefaultMinimumNumberOfFilesInEachSparkJob
      }
  }

  /**
   * No default here: None means the criterion is absent or not an integer, and it is up to the
   * caller to treat that as no limit.
   */
  def getMaxNumberOfInputFilesInTheSameSparkJob: Option[Int]={
    this.inputFileSelectionCriteria.find(_.criteriaName == Constants.InputFileSelectionCriteria.MaxNumberOfFilesInTheSameSparkJob).
      flatMap(s => Try(s.criteriaValue.toInt).toOption)
  }

  def getCompositeKey: String = {
    // The UUID and the output path are joined with no separator, e.g. "<uuid>/out".
    s"${this.configurationId.toString}${dataLocation.rootDataOutputPath}"
  }
}
