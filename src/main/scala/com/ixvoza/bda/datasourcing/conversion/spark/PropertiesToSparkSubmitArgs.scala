/*
 * Turns an optional properties file into spark-submit arguments: a "--conf" flag then "name=value"
 * for each property, or an empty list when no path is given or the read throws.
 */
package com.ixvoza.bda.datasourcing.conversion.spark

import com.ixvoza.bda.datasourcing.utils.ConfigurationPropertiesReader
import org.slf4j.LoggerFactory

object PropertiesToSparkSubmitArgs {
  private val logger = LoggerFactory.getLogger(this.getClass)

  def getConcatenatedConfArgs(sparkConfigurationFilePath: Option[String]): Seq[String] = {

    try {

      if (sparkConfigurationFilePath.isEmpty) {
        return Seq()
      }

      val sparkConfigurationOfPropertiesMap =
        ConfigurationPropertiesReader.getMapOfPropertiesFromFile(
          sparkConfigurationFilePath)

      // For example, spark.executor.memory=4g yields the two elements "--conf" and
      // "spark.executor.memory=4g", ordered by the map's iteration.
      val confArgs = sparkConfigurationOfPropertiesMap flatMap {
        case (name, value) =>
          List(
            "--conf",
            "%s=%s"
              .format(name, value))
      }

      confArgs.toList

    } catch {
      case e: Exception =>
        logger.warn(
          s"Unable to read spark property from $sparkConfigurationFilePath")
        Seq()
    }
  }
}
