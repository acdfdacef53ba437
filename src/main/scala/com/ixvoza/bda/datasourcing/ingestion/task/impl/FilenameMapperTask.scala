/*
 * Keeps files that pass the integrity checker and, when a fileRegex parameter is set, whose whole
 * name matches it. It then attaches one property per capture group. The parameter named by a
 * group's index gives that property's name, and getValue normalises the captured text by that same
 * name. The returned context carries the incoming data flow and always reports success.
 */
package com.ixvoza.bda.datasourcing.ingestion.task.impl

import com.ixvoza.bda.datasourcing.file.IngestionProperties
import com.ixvoza.bda.datasourcing.file.validator.IntegrityChecker
import com.ixvoza.bda.datasourcing.ingestion.configuration.{ConfigurationDataFlow, ConfigurationIngestionTask}
import com.ixvoza.bda.datasourcing.ingestion.task._
import scaldi.Injector
import org.slf4j.LoggerFactory

class FilenameMapperTask(ingestionTaskConfiguration: ConfigurationIngestionTask)(implicit inj: Injector)
  extends IngestionTask(ingestionTaskConfiguration) {
  private val logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Date and time parts are reparsed as integers to drop leading zeros, e.g. "07" becomes "7".
   * Names ending in Cap are upper-cased. A non-numeric date part throws NumberFormatException.
   */
  def getValue(regexKey: Integer, regexValue: String): String = {
    getParameterOrDefault(s"$regexKey") match {
      case "year" | "month" | "day" | "hour" | "minute" => regexValue.toInt.toString
      case regexType if regexType.endsWith("Cap") => regexValue.toUpperCase
      case _ => regexValue
    }
  }

  override def execute(context: Option[IngestionTaskContext], integrityChecker: IntegrityChecker): Option[IngestionTaskContext] = {
    logger.info(s"Executing [${ingestionTaskConfiguration.getTaskName}] ingestion task with " +
      s"configuration [${ingestionTaskConfiguration.toString}]")
    // Both .get calls throw if the context or its data flow is absent.
    val dataFlow = context.get.getConfigurationDataFlow().get
    val fileRegexGroup = getParameterOrDefault("fileRegex")
    val ingestionFiles = extractIngestionFilesFromContext(context, dataFlow)
      .filter(integrityChecker.check(_))
      .filter(file => fileRegexGroup.isEmpty || (fileRegexGroup.nonEmpty && file.filename.matches(fileRegexGroup)))
      .map(
        file => file.addProperties(
          if (fileRegexGroup.nonEmpty) {
            // The filter above already required a full-name match, so findAllIn normally yields
            // one match. For example, the pattern (\d{4})(\d{2}) on "202403" gives two properties
            // named by parameters 1 and 2.
            fileRegexGroup.r
              .findAllIn(file.filename).matchData.toList
              .flatMap(
                regexMatch => (1 to regexMatch.groupCount)
                  .map(index => IngestionProperties(propertyName = getParameterOrDefault(s"$index"), propertyValue = getValue(index,regexMatch.group(index))))
              )
          } else List()
        ))
    Some {
      new IngestionTaskContext {
        override def getConfigurationDataFlow(): Option[ConfigurationDataFlow] =
          Some(dataFlow)

        override def getIngestionFiles() = Some {
          ingestionFiles
        }

        override def isSuccess(): Boolean = true
      }
    }
  }
}
