/*
 * Describes one field of a conversion configuration and builds its Spark StructField, taking the
 * type from ScalaTypeParser and nullability from the required flag.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

import com.ixvoza.bda.datasourcing.conversion.configuration.ScalaTypeParser
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion.FieldType
import org.apache.spark.sql.types.StructField

case class ConfigurationConversionField(
  name: String,
  description: String = "",
  fieldType: String,
  format: Option[String] = None,
  definition: FieldType = ConfigurationConversion.Configuration,
  order: Int,
  required: Boolean = false,
  excludeFromHashComputation: Boolean = false,
  expand: Boolean = false,
  //the field to point to the original field order - before any fields are expanded/exploded
  originalFieldOrder: Option[Int] = None
) {
  /**
   * Nullable is the inverse of required, so the default required=false gives a nullable column.
   */
  def toStructField: StructField = {
    StructField(name, ScalaTypeParser.parse(fieldType), !required)
  }

  /**
   * Agrees with the nullable flag that toStructField sets.
   */
  def isNullable: Boolean = {
    !required
  }
}
