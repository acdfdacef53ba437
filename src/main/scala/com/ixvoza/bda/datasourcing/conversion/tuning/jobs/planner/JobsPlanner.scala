/*
 * Declares the entry point that picks one physical job plan for a conversion request, guided by a
 * desired number of parallel YARN jobs. The result is empty when no plan is chosen.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.jobs.planner

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.PhysicalJobsPlan
import com.ixvoza.bda.datasourcing.domain.RequestStatus

trait JobsPlanner {

  def getBestPhysicalPlan(
    commandLineParameters: ConversionCommandLineParameters,
    conversionConfigurations: List[ConfigurationConversion],
    requestStatus: RequestStatus,
    numParallelYarnJobs: Int
  ): Option[PhysicalJobsPlan]
}
