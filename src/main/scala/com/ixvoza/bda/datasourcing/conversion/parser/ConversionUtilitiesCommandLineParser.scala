/*
 * Builds the command-line parser for a set of conversion utilities using scopt, with one
 * subcommand each for file metadata generation, quality metrics, conversion reset, and launching
 * or executing an operation job. Each subcommand records its own name in commandName, and its
 * child options copy parsed values into an immutable ConversionCommandLineParameters. scopt passes
 * that value from one action to the next, so the result reflects every option given on the command
 * line. Options shared between subcommands are wrapped by the inherited getOption rather than
 * defined here.
 */
package com.ixvoza.bda.datasourcing.conversion.parser

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import scopt.OptionParser

/**
 * The three constructor values only feed the parser's header and program name.
 */
class ConversionUtilitiesCommandLineParser(
                                            headTitle: String,
                                            serviceName: String,
                                            serviceVersion: String) extends ConversionCommandParser{

  /**
   * A new parser is built on each call, so callers should create it once and then call parse with
   * their starting parameters.
   */
  override def getParser(): OptionParser[ConversionCommandLineParameters] = {
    // serviceVersion is passed as scopt's program name, so it appears in usage output as well as
    // in the header.
    new scopt.OptionParser[ConversionCommandLineParameters](serviceVersion) {
      head(headTitle, serviceVersion)

      // The three path options update the nested fileMetadataGeneratorConfiguration by copying it,
      // which leaves its other fields unchanged; the configuration id goes through
      // UUID.fromString, which throws on malformed text.
      cmd("fileMetadataGenerator")
        .action( (_,c) => c.copy(commandName = Some("fileMetadataGenerator")) )
        .text("The command fileMetadataGenerator creates the metadata for files already ingested on HDFS.")
        .children(opt[String]('d', "directory")
          .text("Path for the initial directory to find the files recursively")
          .action((value, conf) => conf.copy(fileMetadataGeneratorConfiguration = conf.fileMetadataGeneratorConfiguration.copy(fileMetadataGeneratorInitialPath = Some(value)))),
          opt[String]('p', "hdfsPath")
            .text("Path for the initial hdfs directory to find the metadata files recursively")
            .action((value, conf) => conf.copy(fileMetadataGeneratorConfiguration = conf.fileMetadataGeneratorConfiguration.copy(fileMetadataGeneratorHdfsPath = Some(value)))),
          opt[String]('c', "conversionConfigurationId")
            .text("ConfigurationId of the configuration associated with this metadata")
            .action((value, conf) => conf.copy(fileMetadataGeneratorConfiguration = conf.fileMetadataGeneratorConfiguration.copy(fileMetadataGeneratorConfigurationId = Some(UUID.fromString(value))))),
          getOption(opt[String]('h', "hbaseConfigFile"))
        )

      // Short flags are scoped to each command: here 'p' means sparkSubmitProperties, while in
      // fileMetadataGenerator it means hdfsPath.
      cmd("qualityMetrics")
        .action( (_,c) => c.copy(commandName = Some("qualityMetrics")) )
        .text("The command qualityMetrics calculates the quality metrics for the configured conversion flows.")
        .children(
          getOption(opt[String]('c', "configFile")),
          getOption(opt[String]('s', "sparkConfigFile")),
          getOption(opt[String]('p', "sparkSubmitProperties")),
          getOption(opt[String]('x', "sparkExtraConfParameters")),
          opt[String]('a', "dateQualityReporting")
            .text("Date in yyyy/MM/dd format")
            .action((value, conf) => conf.copy(dateQualityReporting = Some(value)))
        )

      cmd("qualityMetricsJob")
        .action( (_,c) => c.copy(commandName = Some("qualityMetricsJob")) )
        .text("The command qualityMetrics calculates the quality metrics for the configured conversion flows.")
        .children(
          getOption(opt[String]('c', "configFile")),
          opt[String]('a', "dateQualityReporting")
            .text("Date in yyyy/MM/dd format")
            .action((value, conf) => conf.copy(dateQualityReporting = Some(value)))
        )

      // The retry list is split on commas and each entry is trimmed before being parsed as a UUID,
      // so "a, b,a" (with valid UUIDs) becomes a set of two ids, because toSet drops the repeat.
      cmd("resetConversion")
        .action( (_,c) => c.copy(commandName = Some("resetConversion")) )
        .text("The command resetConversion allows to retry the conversion for a set of files")
        .children(
          opt[String]('r', "retryFile")
            .text("Comma separated list of files to reprocess")
            .action((value, conf) => conf.copy(filesToRetry = Some(value.split(",").map(uuid => UUID.fromString(uuid.trim)).toSet))),
          getOption(opt[String]('h', "hbaseConfigFile"))
        )

      // operationName is required, so scopt reports an error when this command is used without -o;
      // the action parses -p "k=v,x=y" into Map(k -> v, x -> y).
      cmd("operationJobLauncher").
        action((_, c) => c.copy(commandName = Some("operationJobLauncher"))).
        text("").
        children(
          getOption(opt[String]('c', "configFile")),
          getOption(opt[String]('s', "sparkConfigFile")),
          getOption(opt[String]('h', "hbaseConfigFile")),
          getOption(opt[String]('x', "sparkExtraConfParameters")),
          opt[String]('o', "operationName").
            text("Operation name to execute").
            required().
            action((value, conf) => conf.copy(operationName = Some(value))),
          opt[String]('p', "operationParameters").
            text("Operation parameters to execute").
            action((value, conf) => conf.copy(operationParameters = value.split(",").map(_.split("=")).map(parameter => parameter.head -> parameter.last).toMap)),
          getOption(opt[String]('P', "sparkSubmitProperties"))
        )

      // Same options as operationJobLauncher, including the required operationName. In -p parsing,
      // "flag" with no '=' becomes flag -> flag, "a=b=c" becomes a -> c, and a repeated key keeps
      // its last value.
      cmd("operationJobExecutor").
        action((_, c) => c.copy(commandName = Some("operationJobExecutor"))).
        text("").
        children(
          getOption(opt[String]('c', "configFile")),
          getOption(opt[String]('s', "sparkConfigFile")),
          getOption(opt[String]('h', "hbaseConfigFile")),
          getOption(opt[String]('x', "sparkExtraConfParameters")),
          opt[String]('o', "operationName").
            text("Operation name to execute").
            required().
            action((value, conf) => conf.copy(operationName = Some(value))),
          opt[String]('p', "operationParameters").
            text("Operation parameters to execute").
            action((value, conf) => conf.copy(operationParameters = value.split(",").map(_.split("=")).map(parameter => parameter.head -> parameter.last).toMap)),
          getOption(opt[String]('P', "sparkSubmitProperties"))
        )

    }
  }
}
