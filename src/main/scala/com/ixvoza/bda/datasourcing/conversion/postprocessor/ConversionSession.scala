/*
 * Gathers, for one conversion run, the transformations to apply before a Parquet write and the
 * Spark data to unpersist once the run ends. Callers append to two mutable buffers through the add
 * methods. The getters return immutable List copies in insertion order, so later additions leave a
 * list already taken unchanged.
 */
package com.ixvoza.bda.datasourcing.conversion.postprocessor

import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.ChainOfDataTypeTrasformation
import scala.collection.mutable.ListBuffer
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity.SparkDataType
import org.slf4j.LoggerFactory
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.SparkDataTypeTrasformation

class ConversionSession {

  private val logger = LoggerFactory.getLogger(this.getClass)

  private var tranformationsBeforeWriteToParquet = new ListBuffer[SparkDataTypeTrasformation]()
  private val sparkDatasToUnpersistAtTheEnd = new ListBuffer[SparkDataType]()

  def addSparkDataToUnpersistAtTheEnd(partitionableSparkData: SparkDataType): Unit = {
    sparkDatasToUnpersistAtTheEnd += partitionableSparkData
  }

  def addTranformationBeforeWriteToParquet(transformationToAdd: SparkDataTypeTrasformation): Unit = {
    tranformationsBeforeWriteToParquet += transformationToAdd
  }

  /**
   * Insertion order is kept, which matters because ReducePartitionsPostProcessor stops at the
   * first transformation that changes the partition count.
   */
  def getTranformationsBeforeWriteToParquet: ChainOfDataTypeTrasformation = {
    tranformationsBeforeWriteToParquet.toList
  }

  def getSparkDatasToUnpersistAtTheEnd: List[SparkDataType] = sparkDatasToUnpersistAtTheEnd.toList

}
