/*
 * Picks a partition count from the dataset's row count and a configured target of rows per task.
 * It also supplies a post-processing step that returns a dataset to the partition count it had
 * when the restore was requested. It reports an extra factor of 2 to callers that apply the
 * repartition.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.repartition.rules

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity.SparkDataType
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.SparkDataTypeTrasformation
import com.ixvoza.bda.datasourcing.domain.RequestContext

class RepartitionByFileMetrics(conversionConfiguration: ConfigurationConversion
                               , requestContext: RequestContext) extends RepartitionRule {

  val extractFactorOnApplyRepartition = 2

  override def optimalNumOfPartitions(sparkDataset: SparkDataType): Int = {
    val optimalNumberOfRowsPerTask = conversionConfiguration.getOptimalNumberOfRowsPerTask
    // count runs a Spark job over the whole dataset, so this rule costs a full pass before any
    // repartitioning.
    val numberOfLinesTotal = sparkDataset.count
    // The quotient is truncated and then raised to at least 1. For example, 2,500,000 rows at
    // 1,000,000 per task gives 2, and 500,000 rows gives 0, which is raised to 1.
    Math.max(1, (numberOfLinesTotal / optimalNumberOfRowsPerTask).toInt)
  }

  override def restorePartitionsOnPostProcessing(sparkDataset: SparkDataType): Option[SparkDataTypeTrasformation] = {
    // The count is captured now, before any repartition, so the returned function can later bring
    // a dataset back to this number of partitions.
    val numOfPartitionsBefore = sparkDataset.numPartitions
    Some((sparkDataset: SparkDataType) => sparkDataset.repartition(numOfPartitionsBefore))
  }

  override def getExtraFactorOnApplyRepartition: Int = extractFactorOnApplyRepartition
}
