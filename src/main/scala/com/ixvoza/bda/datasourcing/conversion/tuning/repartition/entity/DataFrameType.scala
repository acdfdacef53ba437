/*
 * Wraps a Spark DataFrame behind the SparkDataType operations so repartition rules can handle
 * DataFrames and RDDs alike. Each repartitioning call returns a new wrapper around the derived
 * DataFrame and leaves this one unchanged.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity

import org.apache.spark.sql.DataFrame

class DataFrameType(dataFrame: DataFrame) extends SparkDataType {

  override def count: Long = dataFrame.count

  override def repartition(numPartitions: Int): DataFrameType = {
    new DataFrameType(dataFrame.repartition(numPartitions))
  }

  /**
   * Persisting happens after repartitioning, so the cached data is the reshuffled DataFrame held
   * by the returned wrapper.
   */
  override def repartitionAndPersist(numPartitions: Int, storageLevel: org.apache.spark.storage.StorageLevel): DataFrameType = {
    new DataFrameType(dataFrame.repartition(numPartitions).persist(storageLevel))
  }

  override def unpersist: Unit = dataFrame.unpersist

  def getDataFrame: DataFrame = dataFrame

  override def numPartitions = dataFrame.rdd.partitions.length
}
