/*
 * Produces one row-count metric for each partition of the parsed output, keyed by file id and
 * partition index. A conversion that did not succeed yields no metrics.
 */
package com.ixvoza.bda.datasourcing.metric.executor.conversion

import com.ixvoza.bda.datasourcing.conversion.action.entity.Data
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.domain.RequestContext
import com.ixvoza.bda.datasourcing.metric.MetricName._
import com.ixvoza.bda.datasourcing.metric.entity.DataMetric
import com.ixvoza.bda.datasourcing.metric.{ConversionMetricExecutor, MetricBuilder}

class CountByPartitionMetricExecutor extends ConversionMetricExecutor {
  val metricName: String = countByPartition

  override def calculate(dataConversion: ConfigurationConversion, requestContext: RequestContext, inputData: Data, outputData: Data): List[DataMetric] = {
    if (outputData.hasSucceeded) {
      // One (partition index, row count) pair per partition
      val partitions = outputData.parsedRows.get.rdd.mapPartitionsWithIndex { case (partition, rows) =>
        // Counting consumes the partition's iterator, so only the count leaves each partition.
        Iterator((partition, rows.length))
      }

      // Only the small pairs reach the driver. Partition 2 with 40 rows gives value 40.0, text
      // "40" and the file id followed by -partition[2].
      partitions.collect.map(partition => {
        MetricBuilder.buildMetric(metricName, None, None, None, Some(partition._2.toDouble), partition._2.toString,
          Some(requestContext.fileMetadata.fileId.toString.concat(s"-partition[${partition._1}]")), dataConversion)
      }).toList
    }
    else
      List()
  }
}
