/*
 * Declares consolidation and duplicate removal over a conversion configuration and range; both use
 * procedure syntax, so they return Unit and act only by side effects.
 */
package com.ixvoza.bda.datasourcing.conversion.operation

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion

trait DataOperationsManager {

  def consolidate(configurationConversion: ConfigurationConversion, dataOperationRange: DataOperationRange)

  def removeDuplicates(configurationConversion: ConfigurationConversion, dataOperationRange: DataOperationRange)
}
