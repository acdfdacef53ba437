/*
 * Pairs a configured partition with the value extracted for it, kept in partition order.
 */
package com.ixvoza.bda.datasourcing.conversion.partition

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversionPartition

case class PartitionElement(key: ConfigurationConversionPartition, value: Any)
