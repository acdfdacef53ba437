/*
 * Pairs a file selection criterion's name with its value, both plain strings.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

case class ConfigurationInputFileSelectionCriteria(criteriaName: String, criteriaValue: String)
