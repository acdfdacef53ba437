/*
 * Defines the contract for strategies that choose a partition count for a dataset, report an extra
 * factor for applying it, and can optionally supply a transformation to run after processing.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.repartition.rules

import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity.SparkDataType
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.SparkDataTypeTrasformation

trait RepartitionRule {
  def optimalNumOfPartitions(sparkDataset: SparkDataType): Int

  def getExtraFactorOnApplyRepartition: Int

  def restorePartitionsOnPostProcessing(sparkDataset: SparkDataType): Option[SparkDataTypeTrasformation]

  /**
   * Returns the implementing class's fully qualified name, which getCanonicalName gives as null
   * for anonymous or local classes.
   */
  def getName: String = {
    return this.getClass.getCanonicalName
  }
}
