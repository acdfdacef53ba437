package com.ixvoza.bda.datasourcing.conversion.hive

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion

/**
 * Callers need not check the configuration first, because it decides whether a table is created.
 */
trait HiveMetadata {

  /**
    * It creates the table in Hive if the configuration is valid.
    * The table is stored in PARQUET, all the columns are treated as nullable and with no default value.
    * @param dataConversion configuration to be used to create the hive table
    */
  def createHiveTable(dataConversion: ConfigurationConversion): Unit
}
