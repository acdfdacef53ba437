package com.ixvoza.bda.datasourcing.conversion.tuning.repartition

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.postprocessor.ConversionSession
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.entity.SparkDataType
import com.ixvoza.bda.datasourcing.conversion.tuning.repartition.rules._
import com.ixvoza.bda.datasourcing.utils.Constants.DataConversionProperties.InputFilePartitionFactor
import com.ixvoza.bda.datasourcing.domain.RequestContext
import org.apache.spark.api.java.StorageLevels
import org.apache.spark.storage.StorageLevel
import org.slf4j.LoggerFactory

import scala.util.Try

/**
  * Optimizer for input gzip files. It applies, if needed, repartition on the input data based on the provided rules.
  * To check which rules are defined and used will be applied you can check RepartitionOptimizerFactory.
  * It won't trigger any repartitioning if one of these conditions is met:
  * * The input fileType is not gzip type
  * * The total number of partition won't be greater or equal than `inputFilePartitionFactor` times the current number of partitions.
  *   `inputFilePartitionFactor` is a configurable value and by default equal to `defaultMinFactorForRepartition`.
  * The main idea behind is this optimizer behaviour is that since gzip are not splittable and originally all the data is
  * gathered into one partitions, repartition are sometimes needed.
  * Hoever, there will be cases in which the input gzip data is already repartitioned (they are small or they are just a few)
  * or other cases which it's not convenient to repartition them as there might be a time overhead and not justified.
  */
class GzipRepartitionOptimizer[DataTypeImpl <: SparkDataType](conversionConfiguration: ConfigurationConversion, requestContext: RequestContext, chainOfRepartitionRules: ChainOfRepartitionRules) extends Optimizer {

  private val logger                        = LoggerFactory.getLogger(this.getClass)
  /**
   * This is an exact, case-sensitive match on the metadata file type. Values such as "GZ" or
   * "gzip" skip repartitioning.
   */
  private val fileTypesToRepartition        = Array("gz")
  private val defaultMinFactorForRepartition= 2
  /**
   * The cap is applied before the threshold check. With factor 2, an input already above 300
   * partitions gets a threshold over 600 and is never repartitioned.
   */
  private val MaxNumOfAllowedRepartition    = 600
  private val cacheStorage: StorageLevel    = StorageLevels.DISK_ONLY_2

  override def process[T <: SparkDataType](inputData: T): T = {

    if (isFileTypeToRepartition(requestContext.fileMetadata.fileType)) {
      logger.debug(s"Triggering Repartition analysis as the input file is of type ${requestContext.fileMetadata.fileType}. ")
      applyRules(inputData)
    }
    else {
      logger.debug(s"Skipping gz Repartition analysis as the input file is of type ${requestContext.fileMetadata.fileType}. " +
        s"Only processing files of type=${fileTypesToRepartition.mkString(",")}.")
      inputData
    }
  }

  private def isFileTypeToRepartition(fileType: String) = {
    fileTypesToRepartition.contains(fileType)
  }

  private def applyRules[T <: SparkDataType](inputData: T): T = {
    // Rules run in list order, and each one receives the previous rule's output. A later rule's
    // threshold is therefore based on the partition count the earlier rule produced.
    chainOfRepartitionRules.foldLeft(inputData) {
      (inputData, rule) => applyRule(inputData, rule)
    }
  }

  private def applyRule[T <: SparkDataType](inputData: T, rule: RepartitionRule): T = {
    val optimalNumOfPartitions = Math.min(rule.optimalNumOfPartitions(inputData), MaxNumOfAllowedRepartition)
    logger.debug(s"Rule ${rule.getName}: Detected $optimalNumOfPartitions as optimal num of partitions")

    // For example, 4 current partitions with factor 2 give a threshold of 8, so an optimal count
    // of 10 triggers a repartition and 7 does not.
    val thresholdForRepartition = inputData.numPartitions * getMinFactorForRepartition(conversionConfiguration)
    if (optimalNumOfPartitions >= thresholdForRepartition) {
      // The result is rounded up to a multiple of the current count, so it can exceed
      // MaxNumOfAllowedRepartition.
      val finalPartitions = getMultipleOfTheInitialNumOfPartitions(inputData.numPartitions, rule.getExtraFactorOnApplyRepartition, optimalNumOfPartitions)
      applyRepartitionBasedOnRule(inputData, rule, finalPartitions, requestContext.conversionSession)
    }
    else {
      logger.debug(s"Rule ${rule.getName}: Not Repartitioning as doesn't looks convenient")
      inputData
    }
  }
  private def getMultipleOfTheInitialNumOfPartitions(actualNumPartitions: Int, extraFactorOnApplyRepartition: Int, optimalNumOfPartitions: Int) = {
    roundUpToNearestMultiple(optimalNumOfPartitions*extraFactorOnApplyRepartition, actualNumPartitions)
  }

  private def applyRepartitionBasedOnRule[T <: SparkDataType](inputData: T, rule: RepartitionRule, numRepartitionsToApply: Int, session: Option[ConversionSession]): T = {

    logger.debug(s"Rule ${rule.getName}: Repartitioning to $numRepartitionsToApply partitions")
    val outputData = increasePartitions(inputData, numRepartitionsToApply, session)

      // The rule is given the pre-repartition data, so any restore it builds refers to the
      // original partitioning. Without a session, no restore is scheduled.
      scheduleReducePartitionsBeforeWriteToParquet(inputData, rule, session)

    outputData
  }

  private def scheduleReducePartitionsBeforeWriteToParquet(inputData: SparkDataType, rule: RepartitionRule, session: Option[ConversionSession]): Unit = {
    val restoreTransformation = rule.restorePartitionsOnPostProcessing(inputData)
    if (restoreTransformation.isDefined && session.isDefined)
      session.get.addTranformationBeforeWriteToParquet(restoreTransformation.get)
  }

  private def increasePartitions[T <: SparkDataType](inputData: T, numRepartitionsToApply : Int, session: Option[ConversionSession]) = {
    // DISK_ONLY_2 keeps two on-disk replicas of every partition.
    val persistedData = inputData.repartitionAndPersist(numRepartitionsToApply, cacheStorage)

    // Add the persisted data into a list to finally unpersist once the job is finished
    if(session.isDefined)
      session.get.addSparkDataToUnpersistAtTheEnd(persistedData)
    persistedData.asInstanceOf[T]
  }

  /**
   * For example, roundUpToNearestMultiple(30, 4) = ceil(7.5) * 4 = 32.
   */
  def roundUpToNearestMultiple(num: Int, multipleOf: Int): Int = Math.ceil(1.0*num / multipleOf).toInt * multipleOf

  private def getMinFactorForRepartition(conversionConfiguration: ConfigurationConversion) = {
    // A missing or non-integer property falls back to defaultMinFactorForRepartition (2).
    conversionConfiguration.getProperty(InputFilePartitionFactor)
      .flatMap { prop => Try(prop.value.toInt).toOption }
      .getOrElse(defaultMinFactorForRepartition)
  }
}
