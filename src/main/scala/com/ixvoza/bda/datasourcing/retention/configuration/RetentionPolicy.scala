/*
 * Carries the settings of one retention rule as an immutable value.
 */
package com.ixvoza.bda.datasourcing.retention.configuration

case class RetentionPolicy(path: String, periodToKeep: Option[Int], periodType: String, fileSystem: String, checkConversionStatus: Boolean, enabled: Boolean) {
  /**
   * Prints a missing periodToKeep as 0, so None and Some(0) look the same here.
   */
  override def toString() = s"RetentionPolicy=[path=[$path],periodToKeep=[${periodToKeep.getOrElse(0)}]periodType=[$periodType],fileSystem=[$fileSystem],checkConversionStatus=[$checkConversionStatus],enabled=[$enabled]]"
}
