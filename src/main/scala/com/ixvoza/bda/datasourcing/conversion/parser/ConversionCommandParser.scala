/*
 * Turns command-line arguments into an immutable ConversionCommandLineParameters and runs the
 * command built from it. Implementers supply the scopt parser through getParser and are expected
 * to pass each declared option through getOption, which attaches the help text, the required flag
 * and an action copying the parsed value into the parameters. parse then builds a ConversionModule
 * from the result, gets a command from CommandFactory and executes it. A non-zero status or a
 * failed parse ends the JVM through System.exit.
 */
package com.ixvoza.bda.datasourcing.conversion.parser

import com.ixvoza.bda.datasourcing.command.{Command, CommandFactory}
import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.di.ConversionModule
import com.ixvoza.bda.datasourcing.domain.{RequestStatus, Status}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import org.slf4j.LoggerFactory
import scopt.OptionDef

trait ConversionCommandParser {
  private val logger = LoggerFactory.getLogger(getClass)

  /**
   * Parses a date followed by a two-digit hour, so minutes and seconds of the resulting DateTime
   * are always zero.
   */
  private val backLogDateFilterFormat = DateTimeFormat.forPattern("yyyyMMdd HH")

  /**
   * Dispatches on the option's full name, the name prefixed with "--". Any option not listed here
   * throws IllegalArgumentException, so a new option must be added both here and in the parser.
   */
  protected def getOption(optionDef: OptionDef[String, ConversionCommandLineParameters]): OptionDef[String, ConversionCommandLineParameters] = {
    optionDef.fullName match {
      case "--configFile" => optionDef.text("Data Conversion Configuration File").required.action((value, c) => c.copy(commandConfigurationFilePath = Some(value)))
      case "--sparkConfigFile" => optionDef.text("Spark Configuration File").action((value, c) => c.copy(sparkConfigProperties = c.sparkConfigProperties.copy(sparkConfigurationFilePath = Some(value))))
      case "--conversionConfigurationId" => optionDef.text("Conversion ConfigurationId").required.action((value, c) => c.copy(conversionConfigurationId = Some(java.util.UUID.fromString(value))))
      case "--conversionFromPath" => optionDef.text("Conversion FromPath").required.action((value, c) => c.copy(conversionFromPath = Some(value)))
      case "--voltageApiConfigFile" => optionDef.text("VoltageAPI Configuration File").action((value, c) => c.copy(voltageApiConfigurationFilePath = Some(value)))
      case "--userCredentialsConfigFile" => optionDef.text("User Credential Configuration File").action((value, c) => c.copy(userCredentialsConfigurationFilePath = Some(value)))
      case "--hbaseConfigFile" => optionDef.text("HBase Configuration File").action((value, c) => c.copy(hbaseConfigurationFilePath = Some(value)))
      // toInt throws NumberFormatException for non-numeric text.
      case "--minimumNumberOfFiles" => optionDef.text("Minimum number of files to trigger a conversion").action((value, c) => c.copy(minimumNumberOfFiles = Some(value.toInt)))
      // Replaces any earlier value with a one-element list, so only the last occurrence of the
      // option is kept.
      case "--requestStatus" => optionDef.text("Status of the request in HBASE (used to distinguish new runs from retries)").action((value, c) => c.copy(statuses = Some(List(RequestStatus.getStatus(value)))))
      // Takes head and last of each "=" split, so "a=b=c" yields a->c and "x" with no "=" yields
      // x->x. When a key is repeated, toMap keeps the later entry.
      case "--sparkSubmitProperties" => optionDef.text("Spark Submit Properties").action((value, c) => c.copy(sparkConfigProperties = c.sparkConfigProperties.copy(sparkSubmitProperties = value.split(",").map(property => (property.split("=").head, property.split("=").last)).toMap)))
      case "--startDate" => optionDef.text("Start Date (yyyyMMdd HH)").action((value, c) => c.copy(backlogParameterStartDate = Some(DateTime.parse(value, backLogDateFilterFormat))))
      case "--endDate" => optionDef.text("End Date (yyyyMMdd HH)").action((value, c) => c.copy(backlogParameterEndDate = Some(DateTime.parse(value, backLogDateFilterFormat))))
      case "--errorReportingFolder" => optionDef.text("Location to store the generated Conversion error reports").action((value, c) => c.copy(errorReportingFolder = Some(value)))
      // Only whole pairs are trimmed, not the parts around "=": " a = b" becomes key "a " with
      // value " b".
      case "--externalPropertiesMap" => optionDef.text("Map of properties to pass to the conversion in the form: name1=value1,name2=value2...").action((value, c) =>
        c.copy(externalPropertiesMap = value.split(",").map(_.trim).map(pair => pair.split("=").head -> pair.split("=").last).toMap))
      // Each "--name value" chunk becomes one entry; the text before the first "--" is dropped
      case "--sparkExtraConfParameters" => optionDef.text("Spark Extra configuration parameters").action((value, c) => c.copy(sparkConfigProperties = c.sparkConfigProperties.copy(
        sparkExtraConfParameters = if (value.isEmpty) Map.empty else value.split("--").tail.map(pair => pair.split(" ").head -> pair.split(" ").last).toMap)))
      case _ => throw new IllegalArgumentException("Error: unknown option found while parsing commands.")
    }
  }

  protected def getParser(): scopt.OptionParser[ConversionCommandLineParameters]

  def parse(arguments: Array[String]): Unit = {
    val commandLineParser: scopt.OptionParser[ConversionCommandLineParameters] = getParser()
    commandLineParser.parse(arguments, ConversionCommandLineParameters()) match {
      case Some(commandLineParameters) =>
        try {
          // Declared implicit so calls in this block that take an implicit injector receive the
          // module.
          implicit val injector = new ConversionModule(commandLineParameters)
          val command: Command = CommandFactory.getCommand(commandLineParameters)
          val status: Status = command.execute()
          status.logMsg(logger)
          // A zero status returns normally; any other code becomes the process exit code.
          if (status.code != 0) {
            System.exit(status.code)
          }
        }
        catch {
          // Logs the full argument list with the cause, then rethrows so the failure still reaches
          // the caller.
          case e: Exception =>
            val message = "Error executing command with arguments=[" + arguments.mkString(" ") + "] throwing exception=[" + e.getMessage + "]"
            logger.error(message, e)
            throw e
        }
      case None => {
        // deep is needed because mkString on a raw array element of nested arrays would print
        // references.
        logger.error(s"Failed to parse input parameters from args={${arguments.deep.mkString(",")}}")
        commandLineParser.showUsage
        // Exits with 1 after printing usage, so a bad command line never reaches command creation.
        System.exit(1)
      }
    }
  }

}
