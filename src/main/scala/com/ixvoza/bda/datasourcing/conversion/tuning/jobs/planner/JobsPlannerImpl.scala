/*
 * Picks a physical job plan in three steps. It derives per-feed JobLoad limits from the desired
 * parallelism and asks the injected JobsPlanGenerator to build plans from them. It then walks
 * those plans in order and keeps the first one large enough. The chosen plan's JobLoads are then
 * logged, or a warning is logged if there is no plan.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.jobs.planner

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.PhysicalJobsPlan
import com.ixvoza.bda.datasourcing.domain.RequestStatus
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}

import scala.annotation.tailrec

class JobsPlannerImpl(implicit val inj: Injector) extends Injectable with JobsPlanner {

  private val logger = LoggerFactory.getLogger(this.getClass)

  protected val physicalJobsBuilder: JobsPlanGenerator = inject[JobsPlanGenerator]

  /**
   * A plan is accepted early only if its size is at least this multiple of the desired
   * parallelism, e.g. 3 × 4 = 12 JobLoads.
   */
  val kFactor_thresoldNotEnough_YarnJobs = 3

  /**
    * @param numParallelYarnJobs Number of parallel jobs desired. This is a guiding parameter
    */
  override def getBestPhysicalPlan(commandLineParameters: ConversionCommandLineParameters,
                                   conversionConfigurations: List[ConfigurationConversion],
                                   requestStatus: RequestStatus,
                                   numParallelYarnJobs: Int): Option[PhysicalJobsPlan] = {

    val jobsPlanRequirementsSeq = getJobsPlanRequirementsSeq(numParallelYarnJobs)

    val physicalJobsPlans = physicalJobsBuilder.buildPhysicalPlans(commandLineParameters, conversionConfigurations, requestStatus, jobsPlanRequirementsSeq)

    val selectedBestPhysicalPlan = selectBestPhysicalPlan(physicalJobsPlans, numParallelYarnJobs)

    logSelectedBestPhysicalPlan(selectedBestPhysicalPlan)

    selectedBestPhysicalPlan
  }

  def getJobsPlanRequirementsSeq(numParallelYarnJobs: Int): Seq[JobsPlanRequirements] = {

    // Zero or negative parallelism is handled like 1 and yields a single requirement. A value of 4
    // yields limits 1, 4 and 8.
    val maxJobLoadsPerFeedSeq = if (numParallelYarnJobs <= 1)
      List(1)
    else
      List(1, numParallelYarnJobs, 2 * numParallelYarnJobs)

    maxJobLoadsPerFeedSeq.map(JobsPlanRequirements(_))
  }

  @tailrec
  final def selectBestPhysicalPlan(plansSortByWorkloadASC: Seq[PhysicalJobsPlan], numParallelYarnJobs: Int)
  : Option[PhysicalJobsPlan] = {

    if (plansSortByWorkloadASC.isEmpty)
      None

    else if (plansSortByWorkloadASC.size == 1)
      Some(plansSortByWorkloadASC.head)

    else if (plansSortByWorkloadASC.head.size >= kFactor_thresoldNotEnough_YarnJobs * numParallelYarnJobs)
      Some(plansSortByWorkloadASC.head)

    else
      selectBestPhysicalPlan(plansSortByWorkloadASC.tail, numParallelYarnJobs)
  }

  private def logSelectedBestPhysicalPlan(selectedBestPhysicalPlan: Option[PhysicalJobsPlan]): Unit = {
    if (selectedBestPhysicalPlan.isDefined) {

      logger.info("Selected the PhysicalJobsPlan with " + selectedBestPhysicalPlan.get.toList.size + " JobLoads.")

      val listJobsLoad = selectedBestPhysicalPlan.get
      // Indices start at 0, with one log line per JobLoad.
      listJobsLoad.zipWithIndex.foreach {
        case (jobsLoad, iJob) =>
          logger.info(iJob + ") " + jobsLoad.getYarnJobName)
      }
    } else {
      logger.warn("No PhysicalJobsPlan generated.")
    }
  }
}
