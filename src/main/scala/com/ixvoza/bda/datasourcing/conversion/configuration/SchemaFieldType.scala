package com.ixvoza.bda.datasourcing.conversion.configuration

/**
  * Names of the field types that can be used in a schema.
  * Simple field types:
  * 1. boolean
  * 2. date
  * 3. integer
  * 4. long
  * 5. double
  * 6. float
  * 7. string
  * 8. timestamp
  * 9. bigint
  * Supported complex types: map, struct and array.
  */
object SchemaFieldType {
  /**
   * Type names are lowercase strings, so an exact comparison will not match "Boolean".
   */
  val BOOLEAN: String = "boolean"
  val DATE: String = "date"
  val INTEGER: String = "integer"
  val LONG: String = "long"
  val DOUBLE: String = "double"
  val FLOAT: String = "float"
  val STRING: String = "string"
  val TIMESTAMP: String = "timestamp"
  val BIGINT: String = "bigint"
  /**
   * This lists only the complex type names, not their element types.
   */
  val SUPPORTED_COMPLEX_TYPES = List("map", "struct", "array")
}
