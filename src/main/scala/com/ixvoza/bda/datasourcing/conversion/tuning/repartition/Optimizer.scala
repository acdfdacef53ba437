package com.ixvoza.bda.datasourcing.conversion.tuning.repartition

import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity.SparkDataType

/**
  * Interface for tuning the data conversion job
  */
trait Optimizer {
  /**
   * The returned value has the input's concrete type, so callers keep their implementation type.
   */
  def process[DataTypeImpl <: SparkDataType](inputData: DataTypeImpl): DataTypeImpl
}
