/*
 * Implements both data operations by delegating to DataOperation.processPartitions with the same
 * injected collaborators; the only difference between them is whether Consolidate or DeDuplication
 * is passed. Collaborators are resolved from the implicit scaldi injector while the class is
 * constructed, so every binding must exist by then.
 */
package com.ixvoza.bda.datasourcing.conversion.operation

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.operation.impl.{Consolidate, DeDuplication}
import com.ixvoza.bda.datasourcing.conversion.partition.PartitionManager
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.event.SequentialEventPublisher
import com.ixvoza.bda.datasourcing.file.FileManager
import com.ixvoza.bda.datasourcing.repository.DataMetricRepository
import scaldi.{Injectable, Injector}

class SequentialDataOperationsManager(implicit val injector: Injector) extends DataOperationsManager with Injectable {

  /**
   * Plain vals, so each lookup runs once per manager instance.
   */
  val eventPublisher = inject[SequentialEventPublisher]
  val spark = inject[Spark]
  /**
   * This FileManager binding is selected by the 'hdfsFileManager identifier, not by type alone.
   */
  val hdfsFileManager = inject[FileManager] (identified by 'hdfsFileManager)
  val partitionManager = inject[PartitionManager]
  val dataMetricRepository = inject[DataMetricRepository]

  def consolidate(configurationConversion: ConfigurationConversion, dataOperationRange: DataOperationRange): Unit = {
    DataOperation.processPartitions(
      spark,
      hdfsFileManager,
      partitionManager,
      configurationConversion,
      Consolidate,
      dataMetricRepository,
      dataOperationRange,
      eventPublisher
    )
  }

  /**
   * Passes arguments in the same order as consolidate; only the operation object changes.
   */
  def removeDuplicates(configurationConversion: ConfigurationConversion, dataOperationRange: DataOperationRange): Unit = {
    DataOperation.processPartitions(
      spark,
      hdfsFileManager,
      partitionManager,
      configurationConversion,
      DeDuplication,
      dataMetricRepository,
      dataOperationRange,
      eventPublisher
    )
  }

}
