/*
 * Runs a consolidation on one configured data conversion. Optional partition bounds and file-size
 * limits are read from the operation parameters and combined into a DataOperationRange. The
 * conversion is chosen by matching both the configuration id and the root output path, then handed
 * to DataOperationsManager.consolidate. A missing id or root, or no matching conversion, yields
 * Status.Error instead of running anything.
 */
package com.ixvoza.bda.datasourcing.conversion.command.operation

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion.command.ConversionCommand
import com.ixvoza.bda.datasourcing.conversion.configuration.{ConversionCommandLineParameters, DigitalStorageSizeUtil}
import com.ixvoza.bda.datasourcing.conversion.operation.{DataOperationRange, DataOperationsManager}
import com.ixvoza.bda.datasourcing.domain.{HDFSPartitionRange, OperationParameter, Status}
import com.ixvoza.bda.datasourcing.file.FileSizeRange
import com.ixvoza.bda.datasourcing.utils.Constants
import org.slf4j.LoggerFactory
import scaldi.Injector

class ConsolidateCommand(commandLineParameters: ConversionCommandLineParameters)(implicit val injector: Injector) extends ConversionCommand(commandLineParameters)(injector) {
  private val logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Resolved through scaldi from the implicit injector when the command is constructed, not when
   * execute runs.
   */
  val dataOperationsManager = inject[DataOperationsManager]

  override def execute(): Status = {
    val configurationId = commandLineParameters.getConfigurationId
    val rootPath = commandLineParameters.getDataRoot
    // Absent keys fall back to Constants.EmptyString, and each value is later tested with isEmpty
    // to decide whether it was given.
    val lowerBoundAsString = commandLineParameters.operationParameters.getOrElse(OperationParameter.PartitionLowerBound.toString, Constants.EmptyString)
    val upperBoundAsString = commandLineParameters.operationParameters.getOrElse(OperationParameter.PartitionUpperBound.toString, Constants.EmptyString)
    val minFileSizeAsString = commandLineParameters.operationParameters.getOrElse(OperationParameter.MinFileSize.toString, Constants.EmptyString)
    val maxFileSizeAsString = commandLineParameters.operationParameters.getOrElse(OperationParameter.MaxFileSize.toString, Constants.EmptyString)

    // A range is built when either bound is non-empty, so a lone lower bound is passed together
    // with an empty upper bound.
    val partitionRange = if (lowerBoundAsString.isEmpty && upperBoundAsString.isEmpty) None else Some(HDFSPartitionRange(lowerBoundAsString, upperBoundAsString))
    // An unparseable size throws IllegalArgumentException rather than being treated as not given
    val minFileSize = if (minFileSizeAsString.isEmpty) None else Some(DigitalStorageSizeUtil.bytes(minFileSizeAsString))
    // An empty maximum leaves that side of the FileSizeRange as None, so a range can be bounded on
    // one side only.
    val maxFileSize = if (maxFileSizeAsString.isEmpty) None else Some(DigitalStorageSizeUtil.bytes(maxFileSizeAsString))

    // The range is built before the id and root checks, so a malformed size fails even when those
    // parameters are missing.
    val dataOperationRange = new DataOperationRange(partitionRange, FileSizeRange(minFileSize, maxFileSize))

    if (configurationId.nonEmpty && rootPath.nonEmpty) {
      // UUID.fromString throws on a malformed id instead of returning Error. Both the id and the
      // output root must match, and only the first such conversion is used.
      val selectedConfiguration = dataConversionConfiguration.dataConversions.find(dataConversion => dataConversion.configurationId == UUID.fromString(configurationId)
        && dataConversion.getDataLocation.rootDataOutputPath == rootPath)
      if(selectedConfiguration.isDefined) {
        // Ok is returned as soon as consolidate returns; any exception from it propagates out of
        // execute.
        dataOperationsManager.consolidate(selectedConfiguration.get, dataOperationRange)
        Status.Ok
      } else {
        Status.Error(s"Not configuration found that matches configurationId=[$configurationId] and rootPath=$rootPath")
      }

    } else {
      // Every supplied parameter is echoed as comma-separated key=value pairs to show what was
      // actually received.
      Status.Error(s"Missing operation parameter configurationId=[$configurationId], dataRoot=[$rootPath], Parameters=[${commandLineParameters.operationParameters.map(e => e._1 + "=" + e._2).mkString(",")}]")
    }
  }

}
