/*
 * Holds a dictionary: a string id with its list of key-value items.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

case class ConfigurationConversionDictionary(id: String,
                             items: List[ConfigurationConversionDictionaryItem])
