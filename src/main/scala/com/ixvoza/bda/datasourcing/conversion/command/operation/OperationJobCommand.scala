/*
 * Submits a Spark job that runs one named operation. Spark properties are read from the optional
 * configuration file path, and the operation arguments are built from the command-line parameters.
 * Both go into a submit command built by the injected SparkJobExecutor. The properties file is
 * read before the operation name is checked, even when the name is missing and Error is returned.
 */
package com.ixvoza.bda.datasourcing.conversion.command.operation

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.spark.{SparkConfigurationReader, SparkJobExecutor}
import com.ixvoza.bda.datasourcing.conversion.util.ConversionCommandLineParametersUtil
import com.ixvoza.bda.datasourcing.conversion.command.ConversionCommand
import com.ixvoza.bda.datasourcing.domain.Status
import com.ixvoza.bda.datasourcing.domain.Status.Error
import org.slf4j.{Logger, LoggerFactory}
import scaldi.Injector

class OperationJobCommand(commandLineParameters: ConversionCommandLineParameters)(implicit val injector: Injector) extends ConversionCommand(commandLineParameters) {

  private val logger: Logger = LoggerFactory.getLogger(this.getClass)

  override def execute(): Status = {
    logger.debug(s"Executing OperationJobCommand with commandLineParameters={$commandLineParameters")

    // The executor is looked up through the implicit scaldi injector each time execute runs.
    val sparkJobExecutor = inject[SparkJobExecutor]

    // With no configuration file path, Nil is passed, so the job gets no extra properties.
    val sparkProperties = if (commandLineParameters.sparkConfigProperties.sparkConfigurationFilePath.isDefined) {
      SparkConfigurationReader
        .getListOfPropertiesFromFile(commandLineParameters.sparkConfigProperties.sparkConfigurationFilePath)
    } else Nil

    if(commandLineParameters.operationName.isDefined) {
        val operationName = commandLineParameters.operationName.get
        // The last argument labels the job with the operation and data root, for example operation
        // "compact" with root "/data" gives "Operation[compact][/data]".
        val sparkSubmitCommand = sparkJobExecutor.constructOperationJob(
          "operationJobExecutor",
          commandLineParameters,
          sparkProperties,
          ConversionCommandLineParametersUtil.getOperationArguments(commandLineParameters,operationName),
          s"Operation[${operationName}][${commandLineParameters.getDataRoot}]")

        // The submitted job's status is returned, so a failed job is not reported as Ok.
        sparkJobExecutor.submitJob(sparkSubmitCommand)
    }
    else {
      Error("commandLineParameters.operationName not Defined")
    }
  }
}
