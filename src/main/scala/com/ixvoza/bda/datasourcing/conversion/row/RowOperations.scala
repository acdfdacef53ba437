/*
 * Turns one raw Spark input row into an output row. Each configured cell is converted by type,
 * after any configured row actions. Datetime cells are split into expand columns, and a load
 * timestamp, the file id, an optional MD5 row hash and the partition columns are appended.
 * convertToOutputRow drives the whole path. applyCellTypesAndFunctions gathers every bad field
 * before failing, and caches row action instances per call by action parameter.
 */
package com.ixvoza.bda.datasourcing.conversion.row

import java.sql.Timestamp

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.{ConfigurationConversion, ConfigurationConversionField, ConfigurationConversionFieldAction}
import com.ixvoza.bda.datasourcing.conversion.partition.PartitionColumnsBuilder
import com.ixvoza.bda.datasourcing.conversion.row.action.{RowAction, RowActionFactory}
import com.ixvoza.bda.datasourcing.conversion.util.FieldConversion
import com.ixvoza.bda.datasourcing.domain.FileMetadata
import com.ixvoza.bda.datasourcing.exception.{AnonymiseErrorException, InvalidFieldConversionException}
import org.apache.commons.codec.digest.DigestUtils
import org.apache.spark.sql.Row
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.mutable

object RowOperations {

  private val logger = LoggerFactory.getLogger(getClass)

  /**
   * The output order is: converted fields, then expand columns, then timestamp, file id, the hash
   * when hashable, and finally the partition columns. The hash and the partition columns read the
   * raw inputRow, not the converted values.
   */
  def convertToOutputRow(configurationConversion: ConfigurationConversion, fileMetadata: FileMetadata, inputRow: Row): Row = {
    // Rejects rows whose width differs from the configured field count before any conversion runs.
    if (inputRow.length != configurationConversion.conversionSchema.getConfigurationFields.length) {
      throw new Exception(s"The inputRow have a different number of fields [${inputRow.length}] that are specified in" +
        s" the schema [${configurationConversion.conversionSchema.getConfigurationFields.length}].")
    } else {
      val parsedRow: List[Any] = applyCellTypesAndFunctions(configurationConversion, inputRow)
      val rowFields = addExpandFields[Any](configurationConversion, parsedRow) ::: addStaticFields(fileMetadata, configurationConversion, inputRow) ::: PartitionColumnsBuilder.addPartitionColumns(dataConversion = configurationConversion, row = inputRow, fileMetadata = Option(fileMetadata))
      Row.apply(rowFields: _*)
    }
  }

  private def addExpandFields[T](dataConversion: ConfigurationConversion, row: List[Any]): List[Any] = {

    var rowCopy = row

    val expandFields = dataConversion.conversionSchema.getExpandFields.map(field => {
      // The parsed value at the original position is destructured as a four-element tuple of
      // datetime, UTC datetime, offset and original string.
      val (datetime, datetimeUtc, offset, originalDatetimeString) = field.originalFieldOrder.flatMap(row.lift).getOrElse((None, None, None, None))
      // The source slot keeps only the plain datetime, so expand fields sharing one source all
      // write the same value there.
      rowCopy = rowCopy.updated(field.originalFieldOrder.get, datetime)
      // The name suffix picks the tuple part; for example, a name ending in _utc gets datetimeUtc,
      // and any other name gets the whole tuple.
      field.name match {
        case name if name.endsWith("_original") => originalDatetimeString
        case name if name.endsWith("_utc") => datetimeUtc
        case name if name.endsWith("_offset") => offset
        case _ => row(field.originalFieldOrder.get)
      }
    })

    rowCopy ::: expandFields
  }

  private def addStaticFields(fileMetadata: FileMetadata, configurationConversion: ConfigurationConversion, row: Row): List[Any] = {
    // The timestamp is read at call time, so rows from one file can differ.
    List(new Timestamp(new DateTime().getMillis), fileMetadata.fileId.toString) ::: getHashFieldConfiguration(configurationConversion, row)
  }

  private def getHashFieldConfiguration(configurationConversion: ConfigurationConversion, row: Row): List[Any] = {
    if (configurationConversion.hashable) {
      List(computeHashCode(configurationConversion, row))
    } else List()
  }

  def computeHashCode(configurationConversion: ConfigurationConversion, row: Row): String = {
    // Fields are taken in schema order, with null written as empty. For example, values a, null
    // and 3 are joined as a,,3 before MD5 hex encoding.
    DigestUtils.md5Hex(extractHashFields(configurationConversion, row)
      .map(getHashColumnValue(_, row))
      .mkString(","))
  }

  private def getHashColumnValue(field: String, row: Row): String = {
    val fieldValue: Option[Any] = Option(row.getAs[Any](field))
    if (fieldValue.isDefined) fieldValue.get.toString else ""
  }

  private def extractHashFields(configurationConversion: ConfigurationConversion, row: Row) = {
    configurationConversion
      .conversionSchema
      .fields
      .filter(field => row.schema.map(_.name).contains(field.name))
      .filterNot(_.excludeFromHashComputation)
      .map(_.name)
  }

  def applyCellTypesAndFunctions(dataConversion: ConfigurationConversion, row: Row): List[Any] = {
    val invalidFieldsMessage: StringBuilder = new StringBuilder
    val rowActionMap: mutable.Map[String, RowAction] = mutable.Map.empty[String, RowAction]
    val fieldList = dataConversion.conversionSchema.getConfigurationFields.map((field: ConfigurationConversionField) => {
      // Null or empty-string cells go to FieldConversion.emptyValue and skip all actions.
      val cell = row.get(field.order)
      try {
        if (cell == null || cell.equals("")) {
          FieldConversion.emptyValue(field, cell)
        } else {
          val fieldActions = dataConversion.getFieldActions(field.name)

          val fieldValue: Any =
            if (fieldActions.nonEmpty) {
              populateFunctionMap(rowActionMap, fieldActions)
              DynamicRowFunctionExecutor.applyFunctions(field, fieldActions, cell, rowActionMap)
            }
            else cell

          FieldConversion.convert(field, fieldValue)
        }

      } catch {
        case anonymiseException: AnonymiseErrorException =>
          invalidFieldsMessage.append(anonymiseException.toString)

        case _: Exception =>
          invalidFieldsMessage.append(s"The field [${field.name}] with value [${row(field.order)}]" +
            s" can't be converted to [${field.fieldType}].")
      }
    })
    if (invalidFieldsMessage.nonEmpty) {
      logger.info(invalidFieldsMessage.toString())
      throw new InvalidFieldConversionException(invalidFieldsMessage.toString)
    } else {
      fieldList
    }
  }

  /**
   * Adds an instance for each parameter not yet cached; parameters the factory does not resolve
   * stay out of the map.
   */
  private def populateFunctionMap(rowActionMap: mutable.Map[String, RowAction], fieldActions: List[ConfigurationConversionFieldAction]) = {
    fieldActions.foreach(fieldAction => {
      if (!rowActionMap.contains(fieldAction.actionParameter)) {
        val rowAction = RowActionFactory.getActionInstance(fieldAction.actionParameter)
        if (rowAction.isDefined) rowActionMap += (fieldAction.actionParameter -> rowAction.get)
      }
    })
  }

}
