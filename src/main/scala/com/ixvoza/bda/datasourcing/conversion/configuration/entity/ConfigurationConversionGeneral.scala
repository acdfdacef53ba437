/*
 * Immutable top-level conversion settings grouping general configuration, conversions,
 * dictionaries and two flags; every field has a default, so an empty constructor call works.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

case class ConfigurationConversionGeneral(
  configurationGeneral: ConfigurationGeneral = ConfigurationGeneral(Nil),
  dataConversions: List[ConfigurationConversion] = Nil,
  dictionaries: List[ConfigurationConversionDictionary] = Nil,
  verbose: Boolean = false,
  debugMode: Boolean = false
)
