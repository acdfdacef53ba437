package com.ixvoza.bda.datasourcing.conversion.tuning.jobs.planner

/**
 * One instance per candidate plan; JobsPlannerImpl asks for 1, n and 2n JobLoads per Feed.
 */
case class JobsPlanRequirements(
  maxJobLoadsPerFeed : Int = 1  // Controls the maximum number of JobLoads per Feed
)
