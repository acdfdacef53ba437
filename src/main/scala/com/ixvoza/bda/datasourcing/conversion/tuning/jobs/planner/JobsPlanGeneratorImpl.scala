/*
 * Plans conversion jobs. For each enabled configuration it fetches pending file metadata with one
 * request status, skips configurations with fewer pending files than their batch size, and turns
 * the selected files into FileLoads that each carry a fraction of a JobLoad. It builds one
 * FileLoad stream per JobsPlanRequirements entry. buildPhysicalPlans then packs each stream into
 * JobLoads through a JobLoadBuilder, so index i of every returned Seq matches index i of the
 * requirements. The collaborators come from the scaldi injector when the class is built.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning.jobs.planner
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.PhysicalJobsPlan
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load.{FileLoad, JobLoad, JobLoadBuilder}
import com.ixvoza.bda.datasourcing.conversion.tuning.JobTuning
import com.ixvoza.bda.datasourcing.conversion.RequestStatuses
import com.ixvoza.bda.datasourcing.domain.{FileMetadata, RequestStatus}
import com.ixvoza.bda.datasourcing.service.RequestService
import com.ixvoza.bda.datasourcing.service.util.ServiceQuery
import com.ixvoza.bda.datasourcing.utils.UUIDGenerator
import org.slf4j.{Logger, LoggerFactory}
import scaldi.{Injectable, Injector}

class JobsPlanGeneratorImpl(implicit inj: Injector)  extends Injectable with JobsPlanGenerator {

  private val logger: Logger = LoggerFactory.getLogger(getClass)
  protected val requestService: RequestService = inject[RequestService]
  private val serviceQuery = inject[ServiceQuery]
  protected val jobTuning: JobTuning = inject[JobTuning]
  protected val uuidGenerator: UUIDGenerator = inject[UUIDGenerator]

  def buildPhysicalPlans(commandLineParameters: ConversionCommandLineParameters,
                         conversionConfigurations: List[ConfigurationConversion],
                         requestStatus: RequestStatus,
                         jobsPlanRequirementSeq: Seq[JobsPlanRequirements] = List(JobsPlanRequirements())
                        ): Seq[PhysicalJobsPlan] = {
    // The FileLoads are computed first, so each requirement's stream can be packed on its own, and
    // every JobLoad is tagged with the single status passed in.
    val pendingFileLoadsSeq: Seq[Stream[FileLoad]] = generatePendingFileLoadsSeq(commandLineParameters,
      conversionConfigurations,
      requestStatus,
      jobsPlanRequirementSeq
    )
    val physicalJobsPlans: Seq[PhysicalJobsPlan] =
      pendingFileLoadsSeq
        .map(generatePhysicalJobsPlan(_, Some(List(requestStatus))))

    // Indexing both Seqs by the requirement count works because generatePendingFileLoadsSeq
    // returns exactly one stream per requirement. The log counts files two ways, before and after
    // packing, so they can be compared.
    val numJobsPlanGenerated = jobsPlanRequirementSeq.size
    logger.info(s"Created $numJobsPlanGenerated physical Jobs Plans:")
    for(iJob <- 0 until numJobsPlanGenerated)
      logger.info(s"""$iJob) PhysicalJobsPlan with ${physicalJobsPlans(iJob).toList.size} JobLoads, """ +
        s"""Num pending files {by generatePendingFileLoads: ${pendingFileLoadsSeq(iJob).toList.size} - """ +
        s"""by generatePhysicalJobsPlan: ${getNumFilesInJobLoads(physicalJobsPlans(iJob))}|""")
    physicalJobsPlans
  }

  /**
   * Adds the fileIds sizes of every feed in every JobLoad, so an empty plan gives 0.
   */
  def getNumFilesInJobLoads(pendingJobLoads: PhysicalJobsPlan): Int =
    pendingJobLoads.map(_.feedsLoad.map(_.fileIds.size).sum).sum

  /**
    * Generate a Job Plan made of a stream of JobLoad
    * @param filesToConvert FileLoad to pack into JobLoads
    * @return Job Plan made of a stream of JobLoad
    */
  def generatePhysicalJobsPlan(filesToConvert: Stream[FileLoad], requestStatuses: RequestStatuses): PhysicalJobsPlan = {
    // Accumulates finished JobLoads while walking the files. Example: files a, b, c, where the
    // builder takes a and b and then reports no capacity. At c, {a, b} is built and appended, and
    // a fresh builder is started. Because files is not advanced in that branch, c is retried on
    // the new builder. When the files run out, the non-empty builder holding c is flushed, giving
    // two JobLoads. Each build draws a new id from uuidGenerator.
    def generatePhysicalJobsPlan0(files: Stream[FileLoad], residualJobLoad: JobLoadBuilder, jobLoads: Stream[JobLoad]): Stream[JobLoad] = {
      if (files.isEmpty)
        if (residualJobLoad.numFilesLoaded == 0)
        //No more files to assign, No more Jobs to create
          jobLoads
        else
        //No more files to assign, But we still have a non-empty Job to flush-out
          Stream.concat(jobLoads, residualJobLoad.build(uuidGenerator.generate, requestStatuses) #:: Stream.empty[JobLoad])
      else if (residualJobLoad.hasResidualCapacity)
      //Not Empty List of files to assign && JobLoad has residual capacity to assign them
        generatePhysicalJobsPlan0(files.tail, residualJobLoad.addFileLoad(files.head), jobLoads)
      else
      //Not Empty List of files to assign BUT current JobLoad DOES NOT have residual capacity to assign them
        generatePhysicalJobsPlan0(files, new JobLoadBuilder, Stream.concat(jobLoads, residualJobLoad.build(uuidGenerator.generate, requestStatuses) #:: Stream.empty[JobLoad]))



    }

    // An empty input returns an empty stream, because the initial builder has loaded no files and
    // nothing is flushed.
    generatePhysicalJobsPlan0(filesToConvert, new JobLoadBuilder(), Stream.empty[JobLoad])
  }

  def generatePendingFileLoadsSeq(commandLineParameters: ConversionCommandLineParameters,
                                  conversionConfigurations: List[ConfigurationConversion],
                                  requestStatus: RequestStatus,
                                  jobsPlanRequirementSeq: Seq[JobsPlanRequirements] = List(JobsPlanRequirements())
                                 ): Seq[Stream[FileLoad]] = {
    val initialFileLoadsSeq: Seq[Stream[FileLoad]] =
      // One accumulator per requirement, kept in the same order so zipped can pair them later.
      List.fill(jobsPlanRequirementSeq.size)(Stream.empty[FileLoad]) // Creates #numRequirement Seq containing empty streams

    // Walks the configurations in list order, so each stream holds the files grouped by
    // configuration in that order.
    def generatePendingFileLoadsSeq0(confs: List[ConfigurationConversion], fileLoadsSeq: Seq[Stream[FileLoad]]): Seq[Stream[FileLoad]] = confs match {
      case Nil => fileLoadsSeq
      case conf :: confTail => if (conf.enabled) {
        val pendingConversionRequests: List[FileMetadata] =
          // The query is narrowed to this configuration, the command-line parameters and the
          // single request status.
          serviceQuery.getFileMetadataList(requestService, Some(conf), commandLineParameters, Some(List(requestStatus)))
        val numPendingRequests = pendingConversionRequests.size
        // The test is inclusive. With a batch size of 10, 10 pending files are planned and 9 are
        // skipped.
        if (isNumberOfConversionRequestsGreaterThanBatchSize(numPendingRequests, conf)) {
          val numFilesPerFeedOnFullJobLoad: Int = getOptimalNumOfParallelInputs(conf, pendingConversionRequests)
          // This is each file's share of one full JobLoad. For example, an optimal count of 4
          // gives 0.25, so four files from this feed fill one JobLoad.
          val jobLoadPerFileFeed = 1d / numFilesPerFeedOnFullJobLoad.toDouble

          // Pairs each requirement's accumulator with that requirement. The two Seqs have the same
          // length, so no entry is dropped.
          val newFileLoads: Seq[Stream[FileLoad]] =
            (fileLoadsSeq, jobsPlanRequirementSeq)
              .zipped
              .map((fileLoads, jobsPlanRequirement) => {
                val filesPerFeedSelected: List[FileMetadata] =
                  // Keeps the first maxJobLoadsPerFeed × files-per-JobLoad files. For example, 2 ×
                  // 4 keeps 8. If fewer are pending, take returns them all.
                  pendingConversionRequests
                    .take(jobsPlanRequirement.maxJobLoadsPerFeed * numFilesPerFeedOnFullJobLoad)
                logger.info(s"""[ConfigurationId: ${conf.configurationId} FromPath: ${conf.getDataLocation.fromPath}] """ +
                  s"""Planning with maxJobLoadsPerFeed=${jobsPlanRequirement.maxJobLoadsPerFeed}: """ +
                  s"""Selected: ${filesPerFeedSelected.size} files out of $numPendingRequests numPendingRequests""")

                // Appends after the loads from earlier configurations. The last argument counts
                // down from the total number pending, not from the number selected. With 12
                // pending and 8 selected, the files get 12, 11, …, 5.
                Stream.concat(fileLoads,
                  filesPerFeedSelected
                    .zipWithIndex.map { case (filemetadata, index) => FileLoad(conf.configurationId,
                      filemetadata,
                      jobLoadPerFileFeed,
                      numPendingRequests - index //Assign numPendingRequests for the first file request, then decrease it for all the following ones
                    )
                  }
                    .toStream
                )
              })
          // Carries the extended streams on to the remaining configurations.
          generatePendingFileLoadsSeq0(confTail, newFileLoads)
        }
        else {
          // The message states the reason for the skip: either no requests at all, or a count
          // below the batch size.
          logger.info("Skip: Config. [ConfigurationId: %s FromPath: %s], %s".format(conf.configurationId, conf.getDataLocation.fromPath,
            (if (numPendingRequests == 0) "no PendingRequests"
            else s"numPendingRequests: $numPendingRequests < BatchSize: ${conf.getMinNumberOfInputFiles}")))
          generatePendingFileLoadsSeq0(confTail, fileLoadsSeq)
        }
      }
      else {
        // Disabled configurations are never queried and leave the accumulators unchanged.
        logger.info(s"""DISABLED: Config. [ConfigurationId: ${conf.configurationId} FromPath: ${conf.getDataLocation.fromPath}]""")
        generatePendingFileLoadsSeq0(confTail, fileLoadsSeq)
      }

    }

    // Starts the walk with one empty stream per requirement.
    generatePendingFileLoadsSeq0(conversionConfigurations, initialFileLoadsSeq)
  }


  /**
    * Check whether we have enough requests to start a conversion for the given configuration
    * @param numberOfPendingConversionRequests the number of current pending conversion requests
    * @param configuration the configuration for which we plan a conversion
    * @return true if we have at least as many pending request as the specified batch size, false otherwise
    */

  private def isNumberOfConversionRequestsGreaterThanBatchSize(numberOfPendingConversionRequests: Int, configuration: ConfigurationConversion): Boolean = {
    // The minimum number of input files serves as the batch-size threshold.
    val batchSize = configuration.getMinNumberOfInputFiles
    logger.debug(s"""Found numberOfPendingConversionRequests=$numberOfPendingConversionRequests for configurationId= ${configuration.configurationId}. The batch size is currently set to batchSize=$batchSize""")
    numberOfPendingConversionRequests >= batchSize
  }

  protected def getOptimalNumOfParallelInputs(configuration: ConfigurationConversion,
                                              pendingConversionRequests: List[FileMetadata]) = {
    val minimumNumberOfFilesByConf = configuration.getMinNumberOfInputFiles
    // Delegates to JobTuning with the pending list and the configuration's minimum and maximum
    // file counts per Spark job. The result is used as the number of files that fill one JobLoad.
    val optimalNumOfParallelInputs = jobTuning.getOptimalNumOfParallelInputs(pendingConversionRequests,
      minimumNumberOfFilesByConf, configuration.getMaxNumberOfInputFilesInTheSameSparkJob)
    logger.debug(s"""Found numberOfPendingConversionRequests=${pendingConversionRequests.size} for configurationId=${configuration.configurationId}. The optimalNumOfParallelInputs is currently set to batchSize=$optimalNumOfParallelInputs,  [minimumNumberOfFilesByConf=$minimumNumberOfFilesByConf, maxNumberOfFilesByConf=${configuration.getMaxNumberOfInputFilesInTheSameSparkJob}]""")
    optimalNumOfParallelInputs
  }
}
