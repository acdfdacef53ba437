/*
 * Runs a chain of repartitioning transformations over a DataFrame or an RDD and keeps the result
 * of the first one that changes the number of partitions. Both public entry points wrap their
 * input in the matching SparkDataType, pass it through process, then unwrap the result. The
 * recursive helper applies the head transformation and compares the partition counts before and
 * after. It then either stops or goes on with the transformed value and the tail, and an empty
 * chain returns its input unchanged.
 */
package com.ixvoza.bda.datasourcing.conversion.postprocessor

import org.apache.spark.sql.DataFrame
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.ChainOfDataTypeTrasformation
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity.SparkDataType
import org.apache.spark.rdd.RDD
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity.DataFrameType
import org.slf4j.LoggerFactory
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity.RddType

object ReducePartitionsPostProcessor extends PostProcessor {

  private val logger = LoggerFactory.getLogger(this.getClass)

  def processDataframe(repartitionTranformations: ChainOfDataTypeTrasformation, inputDataframe: DataFrame): DataFrame = {
    process[DataFrameType](repartitionTranformations, new DataFrameType(inputDataframe)).getDataFrame
  }

  def processRdd[T](repartitionTranformations: ChainOfDataTypeTrasformation, inputRdd: RDD[T]): RDD[T] = {
    process[RddType[T]](repartitionTranformations, new RddType[T](inputRdd)).getRdd
  }
  
  private def process[T <: SparkDataType](repartitionTranformations: ChainOfDataTypeTrasformation, inputDataType: T): T = {
    applyTranformationsToTheFirstThatChangeNumPartitions[T](inputDataType, repartitionTranformations)
  }

  private def applyTranformationsToTheFirstThatChangeNumPartitions[T <: SparkDataType](sparkDataType: T, repartitionTranformations: ChainOfDataTypeTrasformation): T = {
    if (repartitionTranformations.isEmpty) {
      logger.debug("Not any repartitionTranformations remaining to process")
      return sparkDataType
    } else {
      val actualNumberOfPartition = sparkDataType.numPartitions
      logger.debug(s"Applying tranformation to reduce the number of partitions, actualNumberOfPartition: $actualNumberOfPartition")
      val tranformed = repartitionTranformations.head.apply(sparkDataType)
      // Example: with 200 partitions, if the first transformation leaves 200 and the second yields
      // 50, the second's result is returned and no later transformation runs; a no-change result
      // is carried forward, not discarded.
      if (actualNumberOfPartition != tranformed.numPartitions) return tranformed.asInstanceOf[T]
      else return applyTranformationsToTheFirstThatChangeNumPartitions(tranformed.asInstanceOf[T], repartitionTranformations.tail)
    }
  }

}
