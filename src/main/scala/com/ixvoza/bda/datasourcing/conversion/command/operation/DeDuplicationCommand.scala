/*
 * Removes duplicate records for one data conversion, picked by configuration id and output root
 * path. Those two values and the optional partition bounds come from the command-line operation
 * parameters. They become a DataOperationRange with no file size bounds, which is handed with the
 * matching conversion to DataOperationsManager.removeDuplicates. A missing id or root returns
 * Error, but a search that finds no conversion only logs and still returns Ok.
 */
package com.ixvoza.bda.datasourcing.conversion.command.operation

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.operation.{DataOperationRange, DataOperationsManager}
import com.ixvoza.bda.datasourcing.conversion.command.ConversionCommand
import com.ixvoza.bda.datasourcing.domain.HDFSPartitionRange
import com.ixvoza.bda.datasourcing.domain.OperationParameter.{ConfigurationId, DataRoot, PartitionLowerBound, PartitionUpperBound}
import com.ixvoza.bda.datasourcing.domain.Status
import com.ixvoza.bda.datasourcing.domain.Status.Error
import com.ixvoza.bda.datasourcing.file.FileSizeRange
import com.ixvoza.bda.datasourcing.utils.Constants
import org.slf4j.{Logger, LoggerFactory}
import scaldi.Injector

class DeDuplicationCommand(commandLineParameters: ConversionCommandLineParameters)(implicit val injector:Injector )
  extends ConversionCommand(commandLineParameters){

  private val logger: Logger = LoggerFactory.getLogger(this.getClass)

  val dataOperationsManager: DataOperationsManager = inject[DataOperationsManager]

  override def execute(): Status = {

    val configurationId = commandLineParameters.operationParameters.getOrElse(ConfigurationId.toString, Constants.EmptyString)

    val rootPath = commandLineParameters.operationParameters.getOrElse(DataRoot.toString, Constants.EmptyString)
    val partitionRange: Option[HDFSPartitionRange] = {
      val lowerBoundAsString = commandLineParameters.operationParameters.getOrElse(PartitionLowerBound.toString, Constants.EmptyString)
      val upperBoundAsString = commandLineParameters.operationParameters.getOrElse(PartitionUpperBound.toString, Constants.EmptyString)

      // A range is built when either bound is set, so a lower bound with no upper bound gives
      // HDFSPartitionRange(lower, "") rather than None.
      if(lowerBoundAsString.nonEmpty || upperBoundAsString.nonEmpty)
        Some(HDFSPartitionRange(lowerBoundAsString, upperBoundAsString))
      else
        None
    }
    // Both file size bounds are None, so only the partition range can narrow the operation.
    val dataOperationRange : DataOperationRange = DataOperationRange(partitionRange, FileSizeRange(minFileSize = None, maxFileSize = None) )


    // The message names only configurationId, but it lists every parameter, so a missing root path
    // can still be seen there.
    if(configurationId.isEmpty || rootPath.isEmpty){
      val msgError = s"Missing operation parameter configurationId=[${configurationId}], " +
        s"Parameters=[${commandLineParameters.operationParameters.map(parameter => parameter._1 + "=" + parameter._2).mkString(",")}]"
      Error(msgError)
    }
    else {
      // UUID.fromString runs for each conversion checked, so a malformed id throws here unless the
      // conversion list is empty.
      val selectedConfiguration = dataConversionConfiguration.dataConversions.find(dataConversion => dataConversion.configurationId == UUID.fromString(configurationId) &&
        dataConversion.getDataLocation.rootDataOutputPath == rootPath)

      if(selectedConfiguration.isDefined) {
        dataOperationsManager.removeDuplicates(selectedConfiguration.get, dataOperationRange)
      }
      else{
        logger.error(s"Not configuration found that matches configurationId=[${configurationId}] and rootPath=${rootPath}")
      }

      // Ok is returned whether duplicates were removed or no configuration matched.
      Status.Ok
    }
  }
}
