/*
 * Builds the scopt command-line parser for the conversion service, which turns the arguments into
 * a ConversionCommandLineParameters value. Four subcommands are declared, and each writes its name
 * into commandName. Each takes its own set of string options, and every option goes through the
 * inherited getOption helper. Callers get the parser from getParser and run it on the arguments
 * with an initial parameters value.
 */
package com.ixvoza.bda.datasourcing.conversion.parser

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import scopt.OptionParser

/**
 * serviceVersion is passed both as the scopt program name and as the version in the usage header;
 * headTitle is shown in that header.
 */
class ConversionServiceCommandLineParser(headTitle: String, serviceName: String, serviceVersion: String)
  extends ConversionCommandParser {

  /**
   * Each call builds a new parser instance. The subcommands only update the parameters value that
   * scopt threads through parsing.
   */
  def getParser(): OptionParser[ConversionCommandLineParameters] = {
    new OptionParser[ConversionCommandLineParameters](serviceVersion) {
      head(headTitle, serviceVersion)

      // scopt runs this action when the subcommand word appears. It calls copy on the parameters
      // so that every field except commandName keeps its value. The options under children are
      // accepted only after this subcommand.
      cmd("conversionMultipleFeeds") action { (_, c) =>
        c.copy(commandName = Some("conversionMultipleFeeds"))
      } text ("The command conversion is used to execute the conversions configured of multiple feeds, loading the job specification from a jobLoad") children(
        getOption(opt[String]('c', "configFile")),
        getOption(opt[String]('s', "sparkConfigFile")),
        getOption(opt[String]('p', "sparkSubmitProperties")),
        getOption(opt[String]('x', "sparkExtraConfParameters")),
        getOption(opt[String]('i', "conversionConfigurationId")),
        getOption(opt[String]('v', "voltageApiConfigFile")),
        getOption(opt[String]('u', "userCredentialsConfigFile")),
        getOption(opt[String]('h', "hbaseConfigFile")),
        getOption(opt[String]('m', "minimumNumberOfFiles")),
        getOption(opt[String]('q', "requestStatus")),
        getOption(opt[String]('r', "errorReportingFolder")),
        getOption(opt[String]('e', "externalPropertiesMap"))
      )

      // This is the only command besides backlog that takes conversionFromPath ('f').
      // Single-letter flags mean the same long option in every subcommand.
      cmd("conversion") action { (_, c) =>
        c.copy(commandName = Some("conversion"))
      } text ("The command conversion is used to execute the conversions configured in the specified configFile.") children(
        getOption(opt[String]('c', "configFile")),
        getOption(opt[String]('s', "sparkConfigFile")),
        getOption(opt[String]('p', "sparkSubmitProperties")),
        getOption(opt[String]('x', "sparkExtraConfParameters")),
        getOption(opt[String]('i', "conversionConfigurationId")),
        getOption(opt[String]('f', "conversionFromPath")),
        getOption(opt[String]('v', "voltageApiConfigFile")),
        getOption(opt[String]('u', "userCredentialsConfigFile")),
        getOption(opt[String]('h', "hbaseConfigFile")),
        getOption(opt[String]('m', "minimumNumberOfFiles")),
        getOption(opt[String]('q', "requestStatus")),
        getOption(opt[String]('r', "errorReportingFolder")),
        getOption(opt[String]('e', "externalPropertiesMap"))
      )

      // The command word is automated-feed, but the stored commandName is "automatic", so code
      // that dispatches on commandName must match "automatic". This command takes no configuration
      // id, minimum file count or request status.
      cmd("automated-feed") action { (_, c) =>
        c.copy(commandName = Some("automatic"))
      } text ("The command automated-feed is used to execute the conversions configured in the specified configFile triggering one Spark Job per configuration.") children(
        getOption(opt[String]('c', "configFile")),
        getOption(opt[String]('s', "sparkConfigFile")),
        getOption(opt[String]('p', "sparkSubmitProperties")),
        getOption(opt[String]('x', "sparkExtraConfParameters")),
        getOption(opt[String]('v', "voltageApiConfigFile")),
        getOption(opt[String]('u', "userCredentialsConfigFile")),
        getOption(opt[String]('h', "hbaseConfigFile")),
        getOption(opt[String]('r', "errorReportingFolder"))
      )

      // backlog is the only command with the startDate ('a') and endDate ('b') options. Unlike the
      // conversion commands, it has no requestStatus, errorReportingFolder or
      // externalPropertiesMap option.
      cmd("backlog") action { (_, c) =>
        c.copy(commandName = Some("backlog"))
      } text ("The command backlog compares the CSV directories on HDFS with the parquet directory and convert the missing directories to parquet.") children(
        getOption(opt[String]('c', "configFile")),
        getOption(opt[String]('i', "conversionConfigurationId")),
        getOption(opt[String]('s', "sparkConfigFile")),
        getOption(opt[String]('p', "sparkSubmitProperties")),
        getOption(opt[String]('x', "sparkExtraConfParameters")),
        getOption(opt[String]('v', "voltageApiConfigFile")),
        getOption(opt[String]('u', "userCredentialsConfigFile")),
        getOption(opt[String]('a', "startDate")),
        getOption(opt[String]('b', "endDate")),
        getOption(opt[String]('h', "hbaseConfigFile")),
        getOption(opt[String]('m', "minimumNumberOfFiles")),
        getOption(opt[String]('f', "conversionFromPath"))
        )
    }
  }
}
