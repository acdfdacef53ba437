package com.ixvoza.bda.datasourcing.conversion.row

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import org.apache.spark.sql.Row

object RequiredRowField {
  // Names of the required fields whose value in the row is null or empty
  def checkRequiredFields(dataConversion: ConfigurationConversion, row: Row): List[String] = {
    val requiredFields = dataConversion.conversionSchema.fields
      .filter(field => field.required)
    // field.order is the row position. A null or "" counts as missing, but whitespace does not.
    requiredFields
      .filterNot(field => Option(row(field.order)).isDefined && row(field.order) != "")
      .map(field => field.name)
  }
}
