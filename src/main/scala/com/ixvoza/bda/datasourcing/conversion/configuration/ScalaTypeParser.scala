/*
 * Turns a textual type definition such as "struct[a: X, b: array[Y]]" into a Spark DataType using
 * parser combinators. Container parsers recurse through value for nested types, and plain names
 * are mapped through SchemaFieldType constants.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration

import org.apache.spark.sql.types.{StringType, TimestampType, _}

import scala.util.parsing.combinator.JavaTokenParsers

object ScalaTypeParser extends JavaTokenParsers {

  /**
    * Parses the input string and produces the corresponding spark DataType
    * @param input The scala collection text definition
    * @return The spark datatype that corresponds to the input text definition
    */
  def parse(input: String): DataType = {
    // Calling get on a failed parse throws, and parseAll also rejects trailing unparsed text.
    parseAll(value, input).get
  }

  /**
   * Containers are tried first because the name parser would otherwise take "map", "struct" or
   * "array" as a type name and throw.
   */
  private def value : Parser[DataType] = mapType | struct | array | scalaTypeParser

  private def array: Parser[DataType] = "array[" ~ value ~ "]" ^^ { case _ ~ value ~ _ => ArrayType(value) }

  // Map keys are restricted to simple types
  private def mapType: Parser[DataType] = {
    "map[" ~ scalaTypeParser ~ "," ~ value ~ "]" ^^
      { case "map[" ~ keyType ~ "," ~ valueType ~ "]" => MapType(keyType, valueType) }
  }

  /**
   * Conversion runs inside the parser, so an unsupported name throws IllegalArgumentException at
   * once instead of backtracking.
   */
  private def scalaTypeParser: Parser[DataType] = "[a-zA-Z]*".r  ^^ { case (typeName) => convertToSparkType(typeName) }

  /**
   * Fields keep input order, and "struct[]" yields an empty StructType.
   */
  private def struct: Parser[DataType] = "struct[" ~  repsep(elem, ",") ~ "]" ^^ { case _ ~ fields ~_  => StructType(fields.map(item => StructField(item._1, item._2))) }

  private def elem: Parser[(String, DataType)] = "[a-zA-Z0-9_]*".r ~ ":[\\s]?".r ~ value ^^ { case name ~ sep ~ fieldType => (name, fieldType) }

  private def convertToSparkType(typeName: String): DataType = typeName match {
    case SchemaFieldType.BOOLEAN => BooleanType
    case SchemaFieldType.DATE => DateType
    case SchemaFieldType.INTEGER => IntegerType
    // LONG and BIGINT both give LongType.
    case SchemaFieldType.LONG | SchemaFieldType.BIGINT => LongType
    case SchemaFieldType.STRING => StringType
    case SchemaFieldType.TIMESTAMP => TimestampType
    case SchemaFieldType.DOUBLE => DoubleType
    case SchemaFieldType.FLOAT => FloatType
    case other => throw new IllegalArgumentException(s"Type $other not supported. Please check the configuration")
  }
}
