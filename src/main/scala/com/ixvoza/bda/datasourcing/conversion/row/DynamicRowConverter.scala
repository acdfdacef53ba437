/*
 * Converts one Spark row into the configured output row using the conversion settings and file
 * metadata, then rejects it by throwing if any required output field is null or empty.
 */
package com.ixvoza.bda.datasourcing.conversion.row

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.FileMetadata
import org.apache.spark.sql.Row

class DynamicRowConverter(configurationConversion: ConfigurationConversion, fileMetadata: FileMetadata)
  extends RowConverter with Serializable {
  override def convert(row: Row): Row = {
    val outputRow = RowOperations.convertToOutputRow(configurationConversion, fileMetadata, row)
    val requiredFieldsWithoutValue = RequiredRowField.checkRequiredFields(configurationConversion, outputRow)
    if (requiredFieldsWithoutValue.isEmpty) {
      outputRow
    } else {
      // The message names every missing required field, comma-separated, e.g.
      // Missing_Fields[id,date].
      throw new Exception(s"Missing_Fields[${requiredFieldsWithoutValue.mkString(",")}]")
    }
  }
}
