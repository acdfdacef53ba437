/*
 * One string key paired with one string value, an entry in a dictionary's items.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

case class ConfigurationConversionDictionaryItem(key: String, value: String)
