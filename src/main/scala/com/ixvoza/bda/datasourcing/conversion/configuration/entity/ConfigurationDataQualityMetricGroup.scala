/*
 * Immutable records that pair named data-quality metrics with groups and with fields.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration.entity

/**
 * The Set drops duplicate metrics, which count as equal when their names match.
 */
case class ConfigurationDataQualityMetricGroup(groupName: String, metricList: Set[ConfigurationDataQualityMetric])

case class ConfigurationDataQualityMetric(name: String)

case class ConfigurationFieldQualityMetric(fieldName: String, dataQualityMetricsGroup: String, metricList: Set[ConfigurationDataQualityMetric])
