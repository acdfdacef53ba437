/*
 * Holds one configured partition: a name, a type string, a "start:end" position and a
 * "source:column" reference, and turns it into a non-nullable Spark StructField.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

import com.ixvoza.bda.datasourcing.conversion.configuration.ScalaTypeParser
import org.apache.spark.sql.types.StructField

case class ConfigurationConversionPartition(partitionName: String, fieldType: String, position: String, source: String) {

  def getPartitionSource: String = {
    // For "tbl:col" this gives "tbl"; with no colon, head and last both return the whole string.
    source.split(":").head
  }

  def getPartitionColumn: String = {
    source.split(":").last
  }

  /**
   * Position is "start:end", so "3:8" gives 3 and 8; without a colon both are 0. Non-numeric parts
   * throw NumberFormatException.
   */
  def getStartPosition: Int = {
    if (position.contains(":")) position.split(":").head.toInt else 0
  }

  def getEndPosition: Int = {
    if (position.contains(":")) position.split(":").last.toInt else 0
  }

  def toStructField: StructField = {
    // Resolves the type text through ScalaTypeParser.parse.
    new StructField(partitionName, ScalaTypeParser.parse(fieldType), false)
  }

}
