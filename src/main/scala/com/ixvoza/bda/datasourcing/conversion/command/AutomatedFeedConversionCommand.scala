/*
 * Converts every request in Ingested status by asking the jobs planner for a physical plan of job
 * loads and submitting one multi-feed Spark job per load, with at most the YARN parallel-job limit
 * running at once. For each load, the worker waits a staggered delay, writes the load as JSON
 * under a temporary path, submits the job, then deletes that file. The statuses of all submissions
 * are merged into one result. jobsCounter is the only mutable state the parallel workers share,
 * and it is never reset, so the stagger keeps counting across repeated execute calls on one
 * instance.
 */
package com.ixvoza.bda.datasourcing.conversion.command

import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.spark.{SparkConfigurationReader, SparkSubmitJobExecutor}
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.PhysicalJobsPlan
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load.JobLoad
import com.ixvoza.bda.datasourcing.conversion.util.ConversionCommandLineParametersUtil
import com.ixvoza.bda.datasourcing.domain.{RequestStatus, Status}
import com.ixvoza.bda.datasourcing.file.LocalFileManager
import com.ixvoza.bda.datasourcing.utils.ParallelUtils
import org.slf4j.LoggerFactory
import scaldi.Injector

/**
  * Schedules conversion jobs, each one covering the files of several feeds.
  */
class AutomatedFeedConversionCommand(commandLineParameters: ConversionCommandLineParameters)(
  override implicit val inj: Injector)
    extends ConversionCommand(commandLineParameters) {

  private val logger           = LoggerFactory.getLogger(this.getClass)
  private val localFileManager = new LocalFileManager
  /**
   * Shared by the parallel workers; getAndIncrement hands each submission a distinct index, which
   * drives its start delay.
   */
  private val jobsCounter      = new AtomicInteger(0)

  /**
    * Convert all new conversion requests.
    *
    * @return the merged status of all submitted jobs.
    */
  override def execute(): Status = {
    logger.debug(s"Executing AutomatedFeedConversionCommand with commandLineParameters=$commandLineParameters")

    val sparkJobExecutor      = createSparkSubmitJobExecutor
    val sparkProperties       = retrieveSparkPropertiesFromConfigurationFile
    val conversionConfigurations = dataConversionConfiguration.dataConversions

    convertConversionRequests(sparkJobExecutor, sparkProperties, conversionConfigurations, RequestStatus.Ingested)
  }

  private def convertConversionRequests(sparkJobExecutor: SparkSubmitJobExecutor,
                                        sparkProperties: List[SparkConfigurationReader.Property],
                                        conversionConfigurations: List[ConfigurationConversion],
                                        requestStatus: RequestStatus): Status = {
    logger.debug(
      s"convertConversionRequests, conversionConfigurations: $conversionConfigurations, requestStatus: $requestStatus")

    val maxNumOfParallelYarnJobs = SparkConfigurationReader.getMaxNumParallelYarnJobs(sparkProperties)
    logger.info(s"set maxNumOfParallelYarnJobs = $maxNumOfParallelYarnJobs")

    // The trailing .get throws on an empty or failed plan, so the whole command fails instead of
    // returning a status.
    val physicalJobsPlan = jobsPlanner
      .getBestPhysicalPlan(commandLineParameters, conversionConfigurations, requestStatus, maxNumOfParallelYarnJobs)
      .get
      .toList

    logInfoJobLoadsGenerated(physicalJobsPlan)

    // The map body may run on several threads at once, which is why jobsCounter must be atomic.
    val statuses = ParallelUtils
      .parallelise(physicalJobsPlan, maxNumOfParallelYarnJobs)
      .map(jobLoad => {
        logger.info(s"Processing JobLoad = ${jobLoadParser.toJsonStr(jobLoad)}")
        convertPendingRequests(sparkJobExecutor, sparkProperties, maxNumOfParallelYarnJobs, jobLoad, requestStatus)
      })

    Status.mergeStatuses(statuses)
  }

  private def logInfoJobLoadsGenerated(jobLoads: PhysicalJobsPlan): Unit = {
    logger.info(s"Generated a total of ${jobLoads.size} JobLoads")
    jobLoads.zipWithIndex.foreach {
      // The index is zero-based, so the last line logged is size - 1.
      case (jobLoad, count) => logger.info(s"${count} - ${jobLoadParser.toJsonStr(jobLoad)} \n")
    }
  }

  private def convertPendingRequests(sparkJobExecutor: SparkSubmitJobExecutor,
                                     sparkProperties: List[SparkConfigurationReader.Property],
                                     maxNumOfParallelYarnJobs: Int,
                                     jobLoad: JobLoad,
                                     requestStatus: RequestStatus): Status = {

    // Delays each submission before it starts, so jobs in one parallel batch do not all start at
    // the same instant.
    waitToNotTriggerJobsAtExactlyTheSameTime(jobsCounter.getAndIncrement, maxNumOfParallelYarnJobs)
    submitSparkJob(sparkJobExecutor, sparkProperties, requestStatus, jobLoad)

  }

  private def submitSparkJob(sparkJobExecutor: SparkSubmitJobExecutor,
                             sparkProperties: List[SparkConfigurationReader.Property],
                             requestStatus: RequestStatus,
                             jobLoad: JobLoad): Status = {

    val tmpPathWriteJsonJobsLoads = SparkConfigurationReader.getTmpPathWriteJsonJobsLoads(sparkProperties)
    // The JSON file exists only while this job is being submitted; it is written before the
    // command is built and removed once submitJob returns.
    jobLoadParser.writeToJsonFile(jobLoad, Some(tmpPathWriteJsonJobsLoads))

    val sparkSubmitCommand = sparkJobExecutor.constructMultipleFeedsConversionJob(
      commandLineParameters,
      sparkProperties,
      buildSparkJobArguments(jobLoad.jobLoadId, requestStatus),
      jobLoad
    )

    logger.info(s"Submitting spark job sparkSubmitCommand=$sparkSubmitCommand")

    val jobStatus = sparkJobExecutor.submitJob(sparkSubmitCommand)

    // Runs only after submitJob returns; if submitJob throws, the file is left behind. The Boolean
    // result is ignored.
    deleteJobLoadTmpFile(jobLoad, Some(tmpPathWriteJsonJobsLoads))

    jobStatus
  }

  protected def buildSparkJobArguments(jobLoadId: UUID, requestStatus: RequestStatus): Map[String, String] = {
    // Passes the job load id and the request status value as strings, with a fixed -1 in the
    // fourth position.
    ConversionCommandLineParametersUtil
      .getArgumentsMultiFeeds(commandLineParameters, jobLoadId.toString, -1, requestStatus.value)
  }

  private def waitToNotTriggerJobsAtExactlyTheSameTime(iJob: Int, maxNumOfParallelYarnJobs: Int): Unit = {

    val msecWaitBetweenLaunchingConsecutiveJobs = 8000
    // The delay cycles with the job index: for a limit of 3, jobs 0 to 4 wait 0, 8000, 16000, 0
    // and 8000 ms. A limit of 0 makes the modulo throw ArithmeticException.
    val wait                                    = msecWaitBetweenLaunchingConsecutiveJobs * (iJob % maxNumOfParallelYarnJobs)
    logger.debug(s"Waiting $wait msec before triggering the job: $iJob")

    Thread.sleep(wait)
  }

  private def deleteJobLoadTmpFile(jobLoad: JobLoad, folderPath: Option[Path]): Boolean = {
    // Returns true when the file is already absent, and otherwise whatever deleteFile reports.
    val fileToDelete = jobLoad.getFilePath(folderPath)
    if (localFileManager.checkIfExists(fileToDelete.toString)) {
      localFileManager.deleteFile(fileToDelete.toString)
    } else {
      true
    }
  }
}
