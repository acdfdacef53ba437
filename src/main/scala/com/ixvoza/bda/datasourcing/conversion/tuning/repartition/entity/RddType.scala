/*
 * Wraps a typed RDD behind SparkDataType as the RDD counterpart of the DataFrame wrapper.
 * Repartition operations build a new RddType around the derived RDD and keep the element type T.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity

import org.apache.spark.rdd.RDD

class RddType[T](rdd: RDD[T]) extends SparkDataType {

  override def count: Long = rdd.count

  override def repartition(numPartitions: Int): RddType[T] = {
    new RddType(rdd.repartition(numPartitions))
  }

  /**
   * The returned wrapper holds the persisted RDD, so unpersist must be called on that wrapper to
   * release the cache.
   */
  override def repartitionAndPersist(numPartitions: Int, storageLevel: org.apache.spark.storage.StorageLevel): RddType[T] = {
    new RddType(rdd.repartition(numPartitions).persist(storageLevel))
  }

  override def unpersist: Unit = rdd.unpersist()

  override def numPartitions: Int = rdd.partitions.length

  def getRdd: RDD[T] = rdd
}
