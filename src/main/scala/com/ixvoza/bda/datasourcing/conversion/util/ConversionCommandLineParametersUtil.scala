/*
 * Builds the key-to-value argument maps that are passed to a Spark job for conversion runs,
 * multi-feed runs and named operations, using parsed command-line parameters. Each builder first
 * checks whether the spark-submit deploy-mode is cluster. In cluster mode, configuration file
 * paths are reduced to bare file names; otherwise the full paths are passed. An error reporting
 * folder is added only when one is given. The conversion maps also carry a comma-joined string of
 * host and user properties.
 */
package com.ixvoza.bda.datasourcing.conversion.util

import java.nio.file.Paths

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.utils.{Constants, NetworkUtils}

object ConversionCommandLineParametersUtil {

  /**
   * Returns true only when the deploy-mode key is present and equals cluster. A missing key or any
   * other mode gives false.
   */
  def isRunningClusterMode(sparkSubmitProperties: Map[String, String]):Boolean = sparkSubmitProperties.get("deploy-mode").contains("cluster")

  def getArguments(parameters:ConversionCommandLineParameters
                   , configurationId: String
                   , conversionFromPath: String
                   , minimumNumberOfFiles: Int
                   , requestStatus: String ): Map[String, String] = {

    val isClusterMode = isRunningClusterMode(parameters.sparkConfigProperties.sparkSubmitProperties)

    // Every configuration path Option is unwrapped with get, so each one must be set, or a
    // NoSuchElementException is thrown.
    val mapOfParameters = Map(
      "configFile" -> filePathToArg(parameters.commandConfigurationFilePath.get, isClusterMode)
      , "sparkConfigFile" -> filePathToArg(parameters.sparkConfigProperties.sparkConfigurationFilePath.get, isClusterMode)
      , "voltageApiConfigFile" -> filePathToArg(parameters.voltageApiConfigurationFilePath.get, isClusterMode)
      , "userCredentialsConfigFile" -> filePathToArg(parameters.userCredentialsConfigurationFilePath.get, isClusterMode)
      , "conversionConfigurationId" -> configurationId
      , "conversionFromPath" -> conversionFromPath
      , "hbaseConfigFile" -> filePathToArg(parameters.hbaseConfigurationFilePath.get, isClusterMode)
      , "minimumNumberOfFiles" -> minimumNumberOfFiles.toString
      , "requestStatus" ->  requestStatus
      , "externalPropertiesMap" -> getExternalPropertiesMap
    )

    // The map is immutable, so adding the entry yields a new map, and that new map is the result
    // of this branch.
    if (parameters.errorReportingFolder.isDefined)
      mapOfParameters + ("errorReportingFolder" -> parameters.errorReportingFolder.get)
    else
      mapOfParameters
  }

  def getOperationArguments(parameters:ConversionCommandLineParameters
                   , operationName: String ): Map[String, String] = {

    val isClusterMode = isRunningClusterMode(parameters.sparkConfigProperties.sparkSubmitProperties)

    val mapOfParameters = Map(
      "configFile" -> filePathToArg(parameters.commandConfigurationFilePath.get, isClusterMode)
      , "sparkConfigFile" -> filePathToArg(parameters.sparkConfigProperties.sparkConfigurationFilePath.get, isClusterMode)
      , "hbaseConfigFile" -> filePathToArg(parameters.hbaseConfigurationFilePath.get, isClusterMode)
      , "operationName" -> operationName
      , "operationParameters" -> parameters.operationParameters.map{
        // Each parameter pair becomes key=value, and the pairs are joined with commas. For
        // example, pairs (a,1) and (b,2) give a=1,b=2, and an empty collection gives an empty
        // string.
        parameter =>  s"""${parameter._1}=${parameter._2}"""
      }.mkString(",")
    )

    if (parameters.errorReportingFolder.isDefined)
      mapOfParameters + ("errorReportingFolder" -> parameters.errorReportingFolder.get)
    else
      mapOfParameters
  }

  def getArgumentsMultiFeeds(parameters:ConversionCommandLineParameters
                             , jobLoadId: String
                             , minimumNumberOfFiles: Int
                             , requestStatus: String ): Map[String, String] = {

    val isClusterMode = isRunningClusterMode(parameters.sparkConfigProperties.sparkSubmitProperties)

    // This matches getArguments, except that the job load id fills conversionConfigurationId and
    // no conversionFromPath entry is set.
    val mapOfParameters = Map(
      "configFile" -> filePathToArg(parameters.commandConfigurationFilePath.get, isClusterMode)
      , "sparkConfigFile" -> filePathToArg(parameters.sparkConfigProperties.sparkConfigurationFilePath.get, isClusterMode)
      , "voltageApiConfigFile" -> filePathToArg(parameters.voltageApiConfigurationFilePath.get, isClusterMode)
      , "userCredentialsConfigFile" -> filePathToArg(parameters.userCredentialsConfigurationFilePath.get, isClusterMode)
      , "conversionConfigurationId" -> jobLoadId
      , "hbaseConfigFile" -> filePathToArg(parameters.hbaseConfigurationFilePath.get, isClusterMode)
      , "minimumNumberOfFiles" -> minimumNumberOfFiles.toString
      , "requestStatus" ->  requestStatus
      , "externalPropertiesMap" -> getExternalPropertiesMap
    )

    if (parameters.errorReportingFolder.isDefined)
      mapOfParameters + ("errorReportingFolder" -> parameters.errorReportingFolder.get)
    else
      mapOfParameters
  }

  /**
   * Produces key=value text for the host and the user, joined by a comma, with keys taken from
   * Constants. The user value is read from the environment variable named by that same key and
   * becomes the text null when the variable is unset.
   */
  private def getExternalPropertiesMap = {
    Array(
      s"""${Constants.ExternalPropertiesMap.Host}=${NetworkUtils.hostName}"""
      , s"""${Constants.ExternalPropertiesMap.User}=${System.getenv(Constants.ExternalPropertiesMap.User)}"""
    ).mkString(",")
  }

  /**
   * In cluster mode only the file name is kept, so /etc/app/spark.conf becomes spark.conf. In
   * client mode the path passes through unchanged.
   */
  def filePathToArg(filePath: String, isClusterMode:Boolean) = {
    if (isClusterMode)
      Paths.get(filePath).getFileName.toString
    else
      filePath

  }

}
