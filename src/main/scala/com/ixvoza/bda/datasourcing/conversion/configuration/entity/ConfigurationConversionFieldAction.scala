/*
 * Immutable record of one action on a named field, with string arguments that default to an empty
 * map.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

case class ConfigurationConversionFieldAction(
  fieldName: String,
  actionType: String,
  actionParameter: String,
  actionMethod: String,
  actionArguments: Map[String, String] = Map.empty
)
