package com.ixvoza.bda.datasourcing.conversion.action.impl.netcam

import com.ixvoza.bda.datasourcing.conversion.action.impl.netcam.NetCamMetricsService.{FormulaNameField, IdxIndField, InterfaceField}
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{DataType, IntegerType, StringType, StructField, StructType}

object NetCamMetricsRecordParser {

  /**
   * This order must match the value order built in row.
   */
  private val fieldTypes: Array[(String, DataType with Product with Serializable)] = Array(
    (FormulaNameField, StringType),
    (IdxIndField, IntegerType),
    (InterfaceField, IntegerType)
  )
  private val structFields = fieldTypes.map(ft => StructField(ft._1, ft._2))
  val schema = StructType(structFields)

  def row(rowString: String): Row = {
    Row(formulaName(rowString), indexInd(rowString), interface(rowString))
  }

  private def formulaName(rowString: String) = {
    if (isInterfaceMetric(rowString))
      rawFormulaSplitByInterfaceSeparator(rowString)(0)
    else
      rawFormulaName(rowString)
  }

  // Splits e.g. "Name If 3" into the formula name and the interface number
  private def rawFormulaSplitByInterfaceSeparator(rowString: String) =
    // For example, "\"Name If 3\"\t12" gives formula "Name", interface 3 and index 12. Only the
    // digits right after If are the interface; any words after them are dropped.
    rawFormulaName(rowString).split("""\s+If\s?""")

  private def interface(rowString: String) = {
    if (isInterfaceMetric(rowString))
      rawFormulaSplitByInterfaceSeparator(rowString)(1).takeWhile(_.isDigit).toInt
    else
      0
  }

  /**
   * Throws if the second tab field is missing or not an integer.
   */
  private def indexInd(rowString: String) = splitByTab(rowString)(1).toInt

  private def splitByTab(rowString: String) = {
    rowString.split("\t")
  }

  private def isInterfaceMetric(rowString: String) = {
    // Lines with no whitespace before If followed by digits get interface 0 and keep their full
    // name.
    rowString.matches(""".*\s+If\s?[0-9]+.*""")
  }

  private def rawFormulaName(rowString: String) = {
    splitByTab(rowString)(0).replace("\"", "")
  }
}
