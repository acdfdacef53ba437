/*
 * Gives the repartition package short type aliases for SparkDataType-to-SparkDataType functions,
 * ordered lists of those functions, and lists of repartition rules.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning

import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity.SparkDataType
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.rules._

package object repartition {
  type SparkDataTypeTrasformation = SparkDataType => SparkDataType
  /**
   * Being a List, the chain keeps its transformations in a fixed order.
   */
  type ChainOfDataTypeTrasformation = List[SparkDataTypeTrasformation]
  /**
   * GzipRepartitionOptimizer applies these rules in list order.
   */
  type ChainOfRepartitionRules  = List[RepartitionRule]
}
