/*
 * Loads the Spark configuration file as name/value properties and reads three conversion settings
 * from them. A setting that is missing falls back to its default in Constants. Each lookup returns
 * the trimmed value of the property with that exact name.
 */
package com.ixvoza.bda.datasourcing.conversion.spark

import java.nio.file.{Path, Paths}

import com.ixvoza.bda.datasourcing.utils.{ConfigurationPropertiesReader, Constants}

object SparkConfigurationReader {

  case class Property(name: String, value: String)

  private val MaxNumConcurrentFilesManagedBySparkDriver = "datasourcing.conversion.maxNumConcurrentFilesManagedBySparkDriver"
  private val MaxNumParallelYarnJobs = "datasourcing.conversion.maxNumParallelYarnJobs"
  private val TmpPathWriteJsonJobsLoads = "datasourcing.conversion.tmpPathWriteJsonJobsLoads"

  def getListOfPropertiesFromFile(sparkConfigurationFilePath: Option[String]): List[Property] =
    // The names come from a map, so find below sees at most one property per name.
    ConfigurationPropertiesReader.getMapOfPropertiesFromFile(sparkConfigurationFilePath)
      .map { case (name, value) => Property(name, value) }.toList

  def getMaxNumConcurrentFilesManagedBySparkDriver(properties: List[Property]): Int =
    // A value that is present but not an integer throws NumberFormatException from toInt; it does
    // not fall back to the default.
    find(properties, MaxNumConcurrentFilesManagedBySparkDriver).map(_.toInt)
      .getOrElse(Constants.DefaultMaxNumConcurrentFilesManagedOnSparkDriver)

  def getMaxNumParallelYarnJobs(properties: List[Property]): Int =
    find(properties, MaxNumParallelYarnJobs).map(_.toInt).getOrElse(Constants.DefaultNumParallelYarnJobs)

  def getTmpPathWriteJsonJobsLoads(properties: List[Property]): Path =
    find(properties, TmpPathWriteJsonJobsLoads).map(Paths.get(_)).getOrElse(Constants.DefaultTmpFolderCreationJsonJobsLoads)

  private def find(properties: List[Property], name: String): Option[String] =
    // The value is trimmed, so " 8 " reads as 8 in the Int getters.
    properties.find(_.name == name).map(_.value.trim)
}
