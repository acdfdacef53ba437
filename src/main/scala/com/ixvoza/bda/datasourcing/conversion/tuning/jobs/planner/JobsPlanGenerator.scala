/*
 * Declares the contract for turning conversion configurations, a request status and a sequence of
 * plan requirements into candidate physical job plans. JobsPlannerImpl gets an implementation by
 * injection.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.jobs.planner

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.PhysicalJobsPlan
import com.ixvoza.bda.datasourcing.domain.RequestStatus
import org.slf4j.LoggerFactory

trait JobsPlanGenerator {

  private val logger = LoggerFactory.getLogger(this.getClass)

  /**
   * JobsPlannerImpl passes one requirement per candidate JobLoad limit. selectBestPhysicalPlan
   * treats the returned sequence as ordered and prefers earlier plans.
   */
  def buildPhysicalPlans(
    commandLineParameters: ConversionCommandLineParameters,
    conversionConfigurations: List[ConfigurationConversion],
    requestStatus: RequestStatus,
    jobsPlanRequirementSeq: Seq[JobsPlanRequirements]
  ): Seq[PhysicalJobsPlan]
}
