/*
 * Case classes describing a read, transform and write conversion step, where the Hive write target
 * resolves its database and table names through the configured properties.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

import com.ixvoza.bda.datasourcing.utils.Constants

case class ConfigurationConversionAction(readAction: ConfigurationReadAction, transformAction: ConfigurationTransformAction, writeAction: ConfigurationWriteAction)

case class ConfigurationReadAction(name: String, sourceFileDetails: ConfigurationSourceFileDetails)
case class ConfigurationTransformAction(name: String)
case class ConfigurationWriteAction(name: String, hiveAction: Option[ConfigurationHiveWriteAction] = None)
case class ConfigurationHiveWriteAction(properties: List[ConfigurationProperty], database: String, tableName: String, tableMet: String) {
  /**
   * Resolves the raw database value against properties on every call, so results follow the list
   * given at construction.
   */
  def getDataBase(): String = ConfigurationConversion.replacePropertiesValue(properties, database)

  def getTableName(): String = ConfigurationConversion.replacePropertiesValue(properties, tableName)

  def getTableMet(): String = Constants.HiveTables.DataQualityMetricTableName

  /**
   * Joins the resolved database and table with a dot, e.g. "db" and "t" give "db.t".
   */
  def getFullyQualifiedTableName(): String = s"${getDataBase()}.${getTableName}"

  def getFullyQualifiedTableMetName(): String = s"${getDataBase()}.${getTableMet}"

  /**
   * Evaluated once at construction, false when either resolved name is empty.
   */
  val isValid: Boolean = {
    !getDataBase.isEmpty && !getTableName.isEmpty
  }
}
