/*
 * Bundles a DataFrame before and after transformation with its conversion configuration; metric
 * functions from getMetrics take it as input.
 */
package com.ixvoza.bda.datasourcing.conversion.operation.transformation

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import org.apache.spark.sql.DataFrame

case class TransformedDataFrame(originalDataFrame: DataFrame, transformedDataFrame: DataFrame, configurationConversion: ConfigurationConversion)
