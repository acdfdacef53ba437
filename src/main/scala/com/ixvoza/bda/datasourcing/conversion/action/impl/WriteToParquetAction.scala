/*
 * Writes each converted file's parsed rows to Parquet and its rejected rows as text, times each
 * step, and collects per-file metrics. For every output entry, write pairs it with the input entry
 * that has the same file metadata and publishes a start event. It then builds the metric list,
 * which is where the writes happen, and passes the file to the workflow's commit action. Timing
 * and metric building go through timedOperation and createMetrics. A non-fatal exception in one
 * file becomes an Error status with no metrics, and the remaining files still run. All per-file
 * statuses are merged into a single result.
 */
package com.ixvoza.bda.datasourcing.conversion.action.impl

import com.ixvoza.bda.datasourcing.conversion.action.WriteAction
import com.ixvoza.bda.datasourcing.conversion.action.entity.{ConversionWorkflow, Data}
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.conversion.spark.Spark
import com.ixvoza.bda.datasourcing.event.SequentialEventPublisher
import com.ixvoza.bda.datasourcing.metric.{DefaultConversionMetrics, MetricBuilder, MetricName}
import com.ixvoza.bda.datasourcing.conversion.postprocessor.{ConversionSession, ReducePartitionsPostProcessor}
import com.ixvoza.bda.datasourcing.domain.Status
import com.ixvoza.bda.datasourcing.event.types.StartConversion
import com.ixvoza.bda.datasourcing.metric.entity.{DataMetric, FileConversionMetric}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.slf4j.LoggerFactory
import scaldi.{Injectable, Injector}
import scala.util.control.NonFatal

class WriteToParquetAction(implicit val inj: Injector) extends Injectable with WriteAction {
  private val logger = LoggerFactory.getLogger(getClass)
  /**
   * Publishes the StartConversion event for each file before its writes begin.
   */
  private val sequentialEventPublisher = inject[SequentialEventPublisher]

  /**
   * Metric names computed for every file; inputRowCount and outputRowCountParsed are also what
   * isConversionSuccessful compares.
   */
  private val successfulMetricList = List(
    MetricName.inputRowCount,
    MetricName.outputRowCountParsed,
    MetricName.inputFileSize,
    MetricName.inputFileCount,
    MetricName.countByPartition)

  /**
   * Metric names built as zeros when input and parsed counts match, or computed by writeErrors
   * when they differ.
   */
  private val errorMetricList = List(
    MetricName.outputRowCountErrors,
    MetricName.writeErrorsExecutionTime)

  override def write(spark: Spark,
            commandLineParameters: Option[ConversionCommandLineParameters],
            dataConversion: ConfigurationConversion,
            conversionWorkflow: ConversionWorkflow,
            inputData: Set[Data],
            outputData: Set[Data]): (Set[FileConversionMetric], Status) = {

    // Local pairing so each file's metrics and commit status travel together until they are split
    // after the map.
    case class FileConversionMetricWithStatus(fileConversionMetric: FileConversionMetric, status: Status)
    val metricsWithStatus = (outputData map  { fileOutputData: Data =>

      try {
        // Matched by equal file metadata, so this is None when no input entry has the same
        // metadata.
        val fileInputData = inputData.find(_.requestContext.fileMetadata == fileOutputData.requestContext.fileMetadata)

        sequentialEventPublisher.triggerEvent(StartConversion(dataConversion, commandLineParameters, fileOutputData.requestContext.fileMetadata, spark.getSparkContext.applicationId))
        val fileConversionMetric = FileConversionMetric(fileOutputData.requestContext.fileMetadata, getConversionMetricList(dataConversion, fileInputData, fileOutputData))
        logger.info("Start CommitAction")
        // Commits one file at a time, passing a single request context and a set holding only that
        // file's metric.
        val commitStatus:Status = conversionWorkflow.commitAction.commitJob(List(fileOutputData.requestContext), dataConversion, Set(fileConversionMetric))
        logger.info(s"Ended conversion with commitStatus [$commitStatus]")
        FileConversionMetricWithStatus(fileConversionMetric, commitStatus)
      }
      catch {
        case NonFatal(t) =>
          logger.error(s"Failure when writing parquet data for conversion ${fileOutputData.requestContext}", t)
          FileConversionMetric(fileOutputData.requestContext.fileMetadata, List())
          // Builds the metric with an empty list and wraps the exception, its message and the file
          // metadata in the Error status.
          FileConversionMetricWithStatus(FileConversionMetric(fileOutputData.requestContext.fileMetadata, List()),
            Status.Error(s"Exception on WriteToParquetAction.write [${t.getMessage}], FileMetadata: ${fileOutputData.requestContext.fileMetadata}", Some(t)))
      }
    }).seq

    val metrics = metricsWithStatus.map(_.fileConversionMetric)
    // The per-file statuses become one status for the whole call, returned alongside every file's
    // metric.
    val globalStatus = Status.mergeStatuses(metricsWithStatus.map(_.status).toSeq)
    (metrics, globalStatus)
  }

  private def getConversionMetricList(dataConversion: ConfigurationConversion, fileInputData: Option[Data], fileOutputData: Data): List[DataMetric] = {
      // Parquet is written only for output flagged as succeeded, and this happens before any
      // metric is calculated.
      val writeMetrics = if (fileOutputData.hasSucceeded) List(writeParquet(dataConversion, fileOutputData)) else List()
      val conversionMetrics = calculateMetrics(successfulMetricList, dataConversion, fileInputData, fileOutputData)
      // For example, 100 input rows against 98 parsed differ, so error rows are written and error
      // metrics computed. Equal counts yield both error metrics with value 0.
      val errorMetrics = if(isConversionSuccessful(conversionMetrics)) errorMetricList.map(createMetrics(dataConversion, extractFileId(fileOutputData), _, 0)) else writeErrors(dataConversion, fileInputData, fileOutputData)
      // The order is write-time metric first, then error metrics, then the conversion metrics.
      writeMetrics ::: errorMetrics ::: conversionMetrics
  }

  private def isConversionSuccessful(conversionMetrics: List[DataMetric]): Boolean =
    // Compares Option values, so when both metrics are absent the result is None == None, which
    // counts as successful.
    conversionMetrics.find(_.metricName == MetricName.inputRowCount).map(_.metricValue) ==
      conversionMetrics.find(_.metricName == MetricName.outputRowCountParsed).map(_.metricValue)

  private def writeParquet (dataConversion: ConfigurationConversion, fileOutputData: Data): DataMetric = {

    val fileId = extractFileId(fileOutputData)
    val rows = fileOutputData.parsedRows.get

    // Appends into the file's converting folder, with one subdirectory level per configured
    // partition field, after any repartitioning the session schedules.
    val executionTimeWriteToParquet = timedOperation { () =>
      scheduledRepartitionsBeforeWriteToParquet(rows, fileOutputData.requestContext.conversionSession)
        .write
        .mode(SaveMode.Append)
        .partitionBy(dataConversion.conversionPartitionFields.map(_.partitionName): _*)
        .parquet(dataConversion.getDataLocation.getConvertingFolderDataLocation(fileId.toString).toPath)
    }
    createMetrics(dataConversion, fileId, MetricName.writeParquetExecutionTime, executionTimeWriteToParquet)
  }

  private def extractFileId(fileOutputData: Data): String = {
    fileOutputData.requestContext.fileMetadata.fileId.toString
  }

  private def writeErrors (dataConversion: ConfigurationConversion, fileInputData: Option[Data], fileOutputData: Data): List[DataMetric] = {

    val fileId = extractFileId(fileOutputData)
    // Error rows are saved only when present and non-empty; otherwise only the error metrics are
    // computed.
    if(fileOutputData.rowsWithErrors.isDefined && !fileOutputData.rowsWithErrors.get.isEmpty) {

      val executionTimeWriteErrors = timedOperation { () =>
        val errorsPath = dataConversion.getDataLocation.getConvertingFolderDataLocation(fileId).errorsPath

        // Saved as text under the errorsPath of the file's converting folder location.
        scheduledRepartitionsBeforeWriteErrors(fileOutputData.rowsWithErrors.get, fileOutputData.requestContext.conversionSession)
          .saveAsTextFile(errorsPath)
      }

      // Prepends the write-time metric to the computed error metrics.
      createMetrics(dataConversion, fileId, MetricName.writeErrorsExecutionTime, executionTimeWriteErrors) +:
        calculateMetrics(errorMetricList, dataConversion, fileInputData, fileOutputData)

    } else {
      logger.info(s"No error records to write for file $fileId. Errors file will not be generated.")
      calculateMetrics(errorMetricList, dataConversion, fileInputData, fileOutputData)
    }
  }

  private def calculateMetrics( metricList: List[String],
                       dataConversion: ConfigurationConversion,
                       fileInputData: Option[Data],
                       fileOutputData: Data ):List[DataMetric] = {

    val fileId = extractFileId(fileOutputData)
    // Assigned inside the timed closure, because timedOperation returns only the elapsed time and
    // not the closure's result.
    var metrics: List[DataMetric] = List()
    val executionTimeMetrics = timedOperation { () =>
      // Runs each default executor whose metric name is in metricList and flattens all the metrics
      // they return.
      metrics = DefaultConversionMetrics.getExecutors.filter(
        e => metricList.contains(e.metricName))
        .flatMap(_.calculate(dataConversion, fileOutputData.requestContext, fileInputData.get, fileOutputData)).toList
    }
    // Adds the time spent computing these metrics as a metricsExecutionTime metric.
    metrics ::: List(createMetrics(dataConversion, fileId, MetricName.metricsExecutionTime, executionTimeMetrics))
  }
  
  // Runs the function and returns its elapsed time in whole seconds
  private def timedOperation(function: () => Unit ): Long = {
    val startTimeMillis = System.currentTimeMillis()
    function()
    val numberOfMillisecondsInOneSecond = 1000
    val endTimeMillis = System.currentTimeMillis() - startTimeMillis
    // Integer division truncates, so 2999 ms gives 2 and any sub-second step gives 0.
    endTimeMillis / numberOfMillisecondsInOneSecond
  }
  
  private def scheduledRepartitionsBeforeWriteToParquet(outputData: DataFrame, conversionSession: Option[ConversionSession]) = {
    // With a session, its scheduled transformations are applied to the DataFrame; without one, the
    // rows are written unchanged.
    if(conversionSession.isDefined) {
      ReducePartitionsPostProcessor.processDataframe(conversionSession.get.getTranformationsBeforeWriteToParquet, outputData)
    }
    else {
      outputData
    }
  }

  private def scheduledRepartitionsBeforeWriteErrors[T](errors: RDD[T], conversionSession: Option[ConversionSession]) = {
    // Same rule for the error RDD, using the same transformation list the session provides for the
    // Parquet write.
    if(conversionSession.isDefined) {
      ReducePartitionsPostProcessor.processRdd(conversionSession.get.getTranformationsBeforeWriteToParquet, errors)
    }
    else {
      errors
    }
  }

  private def createMetrics(dataConversion: ConfigurationConversion, fileId: String, name: String, metricValue: Long) : DataMetric ={
    // Stores the value both as a Double and as a string, tags it with the file id, and leaves the
    // type and column fields empty.
    MetricBuilder.buildMetric(
      metricName = name,
      metricType = None,
      metricColumnName = None,
      metricColumnType = None,
      metricValue = Some(metricValue.toDouble),
      metricValueString = metricValue.toString,
      fileId = Some(fileId),
      dataConversion = dataConversion
    )
  }
}
