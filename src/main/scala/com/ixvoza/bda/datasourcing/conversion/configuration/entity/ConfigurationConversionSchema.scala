/*
 * Holds conversion fields and selects subsets by their definition kind, keeping the list's
 * original order.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

case class ConfigurationConversionSchema(fields: List[ConfigurationConversionField]) {

  /**
   * Each getter filters by equality, so duplicate fields are all kept.
   */
  def getConfigurationFields = fields.filter(_.definition == ConfigurationConversion.Configuration)
  def getStaticFields = fields.filter(_.definition == ConfigurationConversion.Static)
  def getExpandFields = fields.filter(_.definition == ConfigurationConversion.Expand)

}
