/*
 * General configuration as a list of properties, empty when none are given.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

case class ConfigurationGeneral(
                                 properties: List[ConfigurationProperty] = Nil
                               )
