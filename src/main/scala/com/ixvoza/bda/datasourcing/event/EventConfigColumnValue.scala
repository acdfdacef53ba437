/*
 * Turns one conversion run's settings into a JSON string used as an event column value. The
 * companion's apply builds a value from a parsed conversion configuration and the command-line
 * parameters, filling defaults where options are absent. toJSONString then writes the field
 * actions as an array of objects and the spark-submit properties as a nested object.
 */
package com.ixvoza.bda.datasourcing.event

import com.ixvoza.bda.datasourcing.conversion.configuration.ConversionCommandLineParameters
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.{ConfigurationConversion, ConfigurationConversionFieldAction}
import com.ixvoza.bda.datasourcing.utils.Constants
import scala.util.parsing.json.{JSONArray, JSONObject}

case class EventConfigColumnValue
(
  conversionConfigurationId: String,
  conversionFromPath: String,
  minimumNumberOfFiles: Int,
  errorReportingFolder: String,
  conversionActionList: List[ConfigurationConversionFieldAction],
  sparkSubmitProperties: Map[String, String]
)
{
  /**
   * The action list goes under the key "ConfigurationConversionFieldAction", not its field name.
   * Each action's arguments map becomes its own nested JSON object.
   */
  def toJSONString =
    new JSONObject(
      Map(
        "conversionConfigurationId" -> this.conversionConfigurationId,
        "conversionFromPath" -> this.conversionFromPath,
        "minimumNumberOfFiles" -> this.minimumNumberOfFiles,
        "errorReportingFolder" -> this.errorReportingFolder,
        "ConfigurationConversionFieldAction" -> new JSONArray(
          this.conversionActionList.map(action =>
            new JSONObject(
              Map(
                "fieldName" -> action.fieldName,
                "actionType" -> action.actionType,
                "actionParameter" -> action.actionParameter,
                "actionMethod" -> action.actionMethod,
                "actionArguments" -> new JSONObject(action.actionArguments)
              )
            ))),
          "sparkSubmitProperties" -> new JSONObject(
            this.sparkSubmitProperties
          )
        )).toString()
  }

  object EventConfigColumnValue extends Serializable
  {
    /**
     * Absent options get defaults: the id falls back to Constants.EmptyUUID, the path and folder
     * to empty strings, and the minimum file count to -1. Field actions come from the
     * configuration; Spark properties come from the parameters.
     */
    def apply(dataConversion: ConfigurationConversion, commandLineParameters: ConversionCommandLineParameters) = {
      new EventConfigColumnValue(
        commandLineParameters.conversionConfigurationId.getOrElse(Constants.EmptyUUID).toString,
        commandLineParameters.conversionFromPath.getOrElse(""),
        commandLineParameters.minimumNumberOfFiles.getOrElse(-1),
        commandLineParameters.errorReportingFolder.getOrElse(""),
        dataConversion.fieldActions,
        commandLineParameters.sparkConfigProperties.sparkSubmitProperties
      )
    }
  }
