package com.ixvoza.bda.datasourcing.ingestion.configuration

import java.util.UUID

import com.ixvoza.bda.datasourcing.file.validator.IntegrityChecker
import com.ixvoza.bda.datasourcing.utils.ConfigurationUtils

/**
 * Configuration entity for Data Flow
 */
case class ConfigurationDataFlow(configurationId:UUID, name:String, description:String,
                                 properties:List[ConfigurationProperty], preIngestionTasks:List[ConfigurationIngestionTask],
                                 from: ConfigurationFrom, to: ConfigurationTo,
                                 afterIngestionTasks:List[ConfigurationIngestionTask],
                                 archive : ConfigurationArchive, metrics: ConfigurationMetrics, errors:Option[ConfigurationErrors]=None,
                                 enabled:Boolean) {

  /**
   * Not a constructor field, so equals, hashCode and copy ignore it. A copy starts with an empty
   * buffer.
   */
  var dynamicProperties:scala.collection.mutable.ListBuffer[ConfigurationProperty] = scala.collection.mutable.ListBuffer()

  def addProperty(propertyName:String, propertyValue:String) {
    dynamicProperties += ConfigurationProperty(propertyName, propertyValue)
  }

  /**
   * Static properties come first, then dynamic ones in insertion order. Duplicate names are kept.
   */
  def getProperties:List[ConfigurationProperty] = {
    properties ::: dynamicProperties.toList
  }

  /**
   * Works on the raw path, not getPath, so tags stay unresolved. Every "staging" is replaced:
   * "/in/staging/x" becomes "/in/errors/x". A path without it comes back unchanged.
   */
  def getDefaultDestinationFolder:String = {
    // Derive the errors folder from the staging source path
    this.from.path.replace("staging","errors")
  }

  /**
   * Searches only the static properties, never those added through addProperty. The first match
   * wins.
   */
  def getProperty(propertyName: String):Option[String] = {
    properties.find(p => p.name == propertyName).map(_.value)
  }

}

/**
 * FROM configuration entity for Data Flow
 */
case class ConfigurationFrom(properties:List[ConfigurationProperty], path: String, filePattern:String) {

  /**
   * Tags resolve only from the FROM section's own properties.
   */
  def getPath:String = {
    // Replace property tags
    ConfigurationUtils.replacePropertyTagValues(path, properties)
  }

  def getFilePattern:String = {
    // Replace property tags
    ConfigurationUtils.replacePropertyTagValues(filePattern,properties)
  }

}

/**
 * TO configuration entity for Data Flow
 */
case class ConfigurationTo(properties:List[ConfigurationProperty], path: String, partitions:List[ConfigurationPartition]) {

  /**
   * Apply some functions before returning the path, such as resolve System tags
   */
  def getPath:String = {
      // Replace property tags
      ConfigurationUtils.replacePropertyTagValues(path,properties)
  }

  /**
   * Each field is resolved against this section's properties only. List order is preserved.
   */
  def getPartitions:List[ConfigurationPartition] = {

    // Parse all the fields (name, position and source)
    partitions.
      map(partition => (partition, ConfigurationPartition(
        name = ConfigurationUtils.replacePropertyTagValues(partition.name,properties),
        position = ConfigurationUtils.replacePropertyTagValues(partition.position,properties),
        source = ConfigurationUtils.replacePropertyTagValues(partition.source,properties)))).
      map({ case (org, parsed) => parsed })
  }

}

/**
 * ARCHIVE configuration entity for Data Flow
 */
case class ConfigurationArchive(properties:List[ConfigurationProperty], path: String) {

  /**
   * Apply some functions before returning the path, such as resolve System tags
   */
  def getPath:String = {
      // Replace property tags
      ConfigurationUtils.replacePropertyTagValues(path,properties)
  }

}

/**
 * Partition configuration entity for Data Flow
 */
case class ConfigurationPartition(name: String, position: String, source: String)

/**
 * Property configuration entity for Data Flow
 */
case class ConfigurationProperty(name: String, value: String)

/**
 * METRICS configuration entity for Data Flow
 */
case class ConfigurationMetrics(properties:List[ConfigurationProperty], path: String) {

  def getPath:String = {
    // Replace property tags
    ConfigurationUtils.replacePropertyTagValues(path,properties)
  }

}

/**
 * ERRORS configuration entity for Data Flow
 */
case class ConfigurationErrors(properties:List[ConfigurationProperty], path: String) {

  /**
   * Static properties are passed ahead of the dynamic ones. The empty default resolves with the
   * static ones only.
   */
  def getPath(dynamicProperties:List[ConfigurationProperty] = List()):String = {
    // Replace property tags
    ConfigurationUtils.replacePropertyTagValues(path,properties:::dynamicProperties)
  }

}

/**
 * Ingestion task configuration entity for Data Flow
 */
case class ConfigurationIngestionTask(properties:List[ConfigurationProperty],
                                      taskName:String, enabled:Boolean, stopOnFailure: Boolean,
                                      integrityChecker:IntegrityChecker,
                                      parameters:List[ConfigurationIngestionTaskParameter]) {

  def getTaskName:String = {
    ConfigurationUtils.replacePropertyTagValues(taskName,properties)
  }

  /**
   * Get task parameters
   * @return Parsed list of parameters
   */
  def getParameters:List[ConfigurationIngestionTaskParameter] = {

    // Parse all the fields (name, value)
    parameters.
      map(parameter => (parameter, ConfigurationIngestionTaskParameter(
          parameterName = ConfigurationUtils.replacePropertyTagValues(parameter.parameterName,properties),
          parameterValue = ConfigurationUtils.replacePropertyTagValues(parameter.parameterValue,properties)))).
      map({ case (org, parsed) => parsed })
  }

  /**
   * Compares against resolved names, so a tag in a parameter name must already be substituted in
   * the lookup key.
   */
  def getParameter(otherParameterName:String) : Option[String] = {
    this.getParameters.find(t => t.parameterName == otherParameterName).map(t => t.parameterValue)
  }

  /**
   * Returns a new list and leaves this task unchanged. Override entries come first, in the map's
   * iteration order, then the untouched originals in their own order. Example: parameters [a=1,
   * b=2] with {b -> 9} gives [b=9, a=1].
   */
  def overrideTaskParameter(taskParameterDict: Map[String,String]):List[ConfigurationIngestionTaskParameter] = {

    // Matching uses the raw parameter names, before tag replacement, so an override must name the
    // parameter exactly as configured.
    val newParameterList = this.parameters.
      filter(existingParam =>  ! taskParameterDict.isDefinedAt(existingParam.parameterName))

    // Convert dictionary to list of parameters
    val configurationIngestionTaskParameter: List[ConfigurationIngestionTaskParameter] = taskParameterDict.map{ case(k,v) => (ConfigurationIngestionTaskParameter(k,v)) }.toList

    // Return the list of final parameters
    configurationIngestionTaskParameter ::: newParameterList
  }

}

/**
 * Ingestion task parameter entity for Data Flow
 */
case class ConfigurationIngestionTaskParameter(parameterName: String, parameterValue: String)

/**
 * General configuration entity
 */
case class ConfigurationGeneral(parameters: List[ConfigurationProperties])

/**
 * Internal property configuration entity for General
 */
case class ConfigurationProperties(propertyName: String, propertyValue: String)
