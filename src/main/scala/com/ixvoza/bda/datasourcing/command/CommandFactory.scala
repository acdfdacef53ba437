/*
 * Turns parsed command-line parameters into one Command chosen by its command name, passing the
 * same parameters into every constructor. The conversionMultipleFeeds case also builds a
 * DataConversionManager from those parameters. The operationJobExecutor case then chooses again by
 * operation name. Unknown names throw instead of returning a default command.
 */
package com.ixvoza.bda.datasourcing.command

import com.ixvoza.bda.datasourcing.conversion.DataConversionManager
import com.ixvoza.bda.datasourcing.conversion.command.operation._
import com.ixvoza.bda.datasourcing.conversion.command.{BacklogConversionCommand, ConversionResetCommand, QualityMetricConversionJobCommand, _}
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import scaldi.Injector

object CommandFactory {

  def getCommand(commandLineParameters: ConversionCommandLineParameters)(implicit injector: Injector): Command = {
    // A missing command name becomes the empty string, which matches no case and so ends in the
    // Command not found exception.
    commandLineParameters.commandName.getOrElse("") match {
      case "fileMetadataGenerator" => new FileMetadataGeneratorCommand(commandLineParameters)
      case "conversion" => new ExecuteConversionCommand(commandLineParameters)
      case "conversionMultipleFeeds" => new ExecuteConversionMultiFeedsCommand(commandLineParameters,
        new DataConversionManager(commandLineParameters))
      case "automatic" => new AutomatedFeedConversionCommand(commandLineParameters)
      case "backlog" => new BacklogConversionCommand(commandLineParameters)
      case "qualityMetrics" => new QualityMetricCommand(commandLineParameters)
      case "qualityMetricsJob" => new QualityMetricConversionJobCommand(commandLineParameters)
      case "resetConversion" => new ConversionResetCommand(commandLineParameters)
      case "operationJobLauncher" => new OperationJobCommand(commandLineParameters)
      case "operationJobExecutor" =>
        // A missing operation name likewise becomes empty. For example, command name
        // operationJobExecutor with no operation name throws Operation Command not found.
        val operationName = commandLineParameters.operationName.getOrElse("")
        operationName match {
          case "de-duplication" => new DeDuplicationCommand(commandLineParameters)
          case "consolidate" => new ConsolidateCommand(commandLineParameters)
          case _ => throw new Exception("Operation Command not found")
        }
      case _ => throw new Exception("Command not found")
    }
  }
}
