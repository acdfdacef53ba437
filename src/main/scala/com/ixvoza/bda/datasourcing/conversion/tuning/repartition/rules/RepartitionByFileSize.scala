/*
 * Picks a partition count from the request's input file size divided by the configured partition
 * size. The dataset argument is ignored, so no Spark job runs. It requests no post-processing
 * restore and reports an extra factor of 1.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.repartition.rules

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity.SparkDataType
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.SparkDataTypeTrasformation
import com.ixvoza.bda.datasourcing.domain.RequestContext

class RepartitionByFileSize(conversionConfiguration: ConfigurationConversion
                            , requestContext: RequestContext) extends RepartitionRule {

  override def optimalNumOfPartitions(sparkDataset: SparkDataType): Int = {
    val partitionSize = conversionConfiguration.getInputFilePartitionSize
    val fileSize = requestContext.fileMetadata.fileSize
    // The quotient is truncated and then raised to at least 1. For example, a 1,000-unit file with
    // 300-unit partitions gives 3, and a file smaller than one partition gives 1.
    Math.max(1, (fileSize / partitionSize).toInt)
  }

  override def restorePartitionsOnPostProcessing(sparkDataset: SparkDataType): Option[SparkDataTypeTrasformation] = None

  override def getExtraFactorOnApplyRepartition: Int = 1
}
