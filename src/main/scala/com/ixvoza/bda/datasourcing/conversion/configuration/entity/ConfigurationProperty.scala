/*
 * Merges property lists by name, so entries from the second list replace same-named entries from
 * the first.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

object ConfigurationProperty {
  // Properties from newProperties replace source properties with the same name
  def addAndOverride(sourceProperties: List[ConfigurationProperty], newProperties: List[ConfigurationProperty])
    : List[ConfigurationProperty] = {
    (toNameMap(sourceProperties) ++ toNameMap(newProperties)).values.toList
  }

  /**
   * Within one list a repeated name keeps only its last entry, because toMap keeps the last pair
   * for each key.
   */
  private def toNameMap(propList: List[ConfigurationProperty]): Map[String, ConfigurationProperty] =
    propList.map(prop => (prop.name, prop)).toMap
}

case class ConfigurationProperty(name: String, value: String)
