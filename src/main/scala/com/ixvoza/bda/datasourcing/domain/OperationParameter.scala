/*
 * Enumerates operation parameter keys; each value carries its external name, so
 * withName("dataRoot") returns DataRoot and toString gives that name back.
 */
package com.ixvoza.bda.datasourcing.domain

/**
  * Enumerator holding parameter keys.
  */
object OperationParameter extends Enumeration {

  type OperationParameter = Value

  val ConfigurationId = Value("configurationId")
  val DataRoot = Value("dataRoot")
  val PartitionLowerBound = Value("partitionLowerBound")
  val PartitionUpperBound = Value("partitionUpperBound")
  val MinFileSize = Value("minFileSize")
  val MaxFileSize = Value("maxFileSize")
}
