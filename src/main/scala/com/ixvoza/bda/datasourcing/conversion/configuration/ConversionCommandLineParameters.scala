/*
 * Holds the settings for one conversion run as an immutable case class. Every field has a default,
 * so a parser can start from ConversionCommandLineParameters() and copy in each option as it is
 * read. Four getters read the two free-form string maps, operationParameters and
 * externalPropertiesMap, and return an empty string for a missing key, so callers cannot tell an
 * absent key from an empty value. Spark settings and file-metadata settings are grouped into two
 * nested case classes, each with all-empty defaults.
 */
package com.ixvoza.bda.datasourcing.conversion.configuration

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion._
import com.ixvoza.bda.datasourcing.utils.Constants.DefaultMinimumNumberOfFilesInEachSparkJob
import com.ixvoza.bda.datasourcing.utils.Constants
import org.joda.time.DateTime

/**
 * minimumNumberOfFiles defaults to Some of a shared constant rather than None, so it always has a
 * value unless a caller sets None. conversionParameterInputFileIds holds an Array, which
 * case-class equality compares by reference, so two instances with equal IDs in separate arrays
 * are not equal.
 */
case class ConversionCommandLineParameters(commandName: Option[String] = None,
                                      commandConfigurationFilePath: Option[String] = None,
                                      conversionFromPath: Option[String] = None,
                                      voltageApiConfigurationFilePath: Option[String] = None,
                                      userCredentialsConfigurationFilePath: Option[String] = None,
                                      hbaseConfigurationFilePath: Option[String] = None,
                                      minimumNumberOfFiles: Option[Int] = Some(DefaultMinimumNumberOfFilesInEachSparkJob),
                                      statuses: RequestStatuses = None,
                                      backlogParameterStartDate: Option[DateTime] = None,
                                      backlogParameterEndDate: Option[DateTime] = None,
                                      conversionConfigurationId: Option[UUID] = None,
                                      conversionParameterInputFileIds: Option[Array[String]] = None,
                                      conversionParameterInputMetadataFilePath: Option[String] = None,
                                      fileMetadataGeneratorConfiguration: FileMetadataGeneratorConfiguration = FileMetadataGeneratorConfiguration(),
                                      errorReportingFolder: Option[String] = None,
                                      dateQualityReporting: Option[String] = None,
                                      filesToRetry: Option[Set[UUID]] = None,
                                      externalPropertiesMap: Map[String, String] = Map(),
                                      sparkConfigProperties: SparkConfigProperties = SparkConfigProperties(None, Map(), Map()),
                                      operationName: Option[String] = None,
                                      operationParameters: Map[String, String] = Map()
                                     ) {
  /**
   * With operationParameters = Map("dataRoot" -> "/x"), getConfigurationId returns "" and
   * getDataRoot returns "/x".
   */
  def getConfigurationId: String = operationParameters.getOrElse("configurationId", "")
  def getDataRoot: String = operationParameters.getOrElse("dataRoot", "")

  /**
   * Keys come from Constants.ExternalPropertiesMap, with the same empty-string fallback as the
   * getters above.
   */
  def getHost: String = externalPropertiesMap.getOrElse(Constants.ExternalPropertiesMap.Host, "")
  def getUser: String = externalPropertiesMap.getOrElse(Constants.ExternalPropertiesMap.User, "")

  /**
   * The output covers every field except operationName and operationParameters; the first pair
   * ends with a comma and the rest end with periods.
   */
  override def toString(): String =
    s"commandName=[$commandName], " +
      s"commandConfigurationFilePath=[$commandConfigurationFilePath]. " +
      s"SparkConfigProperties=[$sparkConfigProperties]. " +
      s"conversionFromPath=[$conversionFromPath]. " +
      s"voltageApiConfigurationFilePath=[$voltageApiConfigurationFilePath]. " +
      s"userCredentialsConfigurationFilePath=[$userCredentialsConfigurationFilePath]. " +
      s"hbaseConfigurationFilePath=[$hbaseConfigurationFilePath]. " +
      s"minimumNumberOfFiles=[$minimumNumberOfFiles]. " +
      s"statuses=[$statuses]. " +
      s"backlogParameterStartDate=[$backlogParameterStartDate]. " +
      s"backlogParameterEndDate=[$backlogParameterEndDate]. " +
      s"conversionConfigurationId=[$conversionConfigurationId]. " +
      s"conversionParameterInputFileIds=[$conversionParameterInputFileIds]. " +
      s"conversionParameterInputMetadataFilePath=[$conversionParameterInputMetadataFilePath]. " +
      s"fileMetadataGeneratorConfiguration=[$fileMetadataGeneratorConfiguration]. " +
      s"errorReportingFolder=[$errorReportingFolder]. " +
      s"dateQualityReporting=[$dateQualityReporting]. " +
      s"filesToRetry=[$filesToRetry]. " +
      s"externalPropertiesMap=[$externalPropertiesMap]. "
}

/**
 * Holds a Spark configuration file path and two key-value maps. An instance built with no
 * arguments equals the default used for sparkConfigProperties above.
 */
case class SparkConfigProperties(sparkConfigurationFilePath: Option[String] = None,
                                 sparkSubmitProperties: Map[String, String] = Map(),
                                 sparkExtraConfParameters: Map[String, String] = Map())

/**
 * All three fields default to None, so FileMetadataGeneratorConfiguration() carries no path or ID.
 */
case class FileMetadataGeneratorConfiguration(fileMetadataGeneratorInitialPath: Option[String] = None,
                                              fileMetadataGeneratorConfigurationId: Option[UUID] = None,
                                              fileMetadataGeneratorHdfsPath: Option[String] = None)
