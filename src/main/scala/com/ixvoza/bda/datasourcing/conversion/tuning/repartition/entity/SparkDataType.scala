/*
 * Lists the common operations that repartition rules need from a Spark dataset: counting,
 * repartitioning, persisting, unpersisting and reading the partition count.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity

import org.apache.spark.storage.StorageLevel

trait SparkDataType {
  def count: Long

  def repartition(numPartitions: Int): SparkDataType

  def repartitionAndPersist(numPartitions: Int, storageLevel: StorageLevel): SparkDataType

  def unpersist: Unit

  def numPartitions: Int

}
