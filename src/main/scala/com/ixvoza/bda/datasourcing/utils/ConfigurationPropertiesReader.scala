package com.ixvoza.bda.datasourcing.utils

import java.io.FileInputStream
import java.util.Properties

import scala.collection.JavaConversions.propertiesAsScalaMap

/**
  * This Object is for handling the property archives retrieval methods.
  */
object ConfigurationPropertiesReader {

  /**
    * This method loads the data from the configuration file into an properties object.
    * The path is first looked up as a classpath resource and then on the filesystem.
    *
    * @param configurationFilePath the configuration file path.
    * @return the property data.
    */
  def getPropertiesFromFile(configurationFilePath: Option[String]): Properties = {
    val properties = new Properties()
    if (configurationFilePath.isDefined) {
      // Class.getResourceAsStream returns null when nothing matches, and Option turns that into
      // the filesystem fallback. A path without a leading "/" resolves against this class's
      // package.
      Option(getClass.getResourceAsStream(configurationFilePath.get)) match {
        // A path found neither as a resource nor as a file throws FileNotFoundException.
        case None =>
          val fileStream = new FileInputStream(configurationFilePath.get)
          try properties.load(fileStream) finally fileStream.close()
        case Some(resourceStream) => try properties.load(resourceStream) finally resourceStream.close()
      }
    }

    // An undefined path yields an empty Properties object.
    properties
  }

  /**
    * This method loads the data from the configuration file into a map.
    *
    * @param configurationFilePath the configuration file path.
    * @return the property data.
    */
  def getMapOfPropertiesFromFile(configurationFilePath: Option[String]): Map[String, String] = {
    getPropertiesFromFile(configurationFilePath).toMap
  }

  /**
    * This method loads the data from the configuration files and merges it into one properties object.
    * Properties of later files override those of earlier ones.
    *
    * @param configurationFiles the configuration file paths.
    * @return the merged property data.
    */
  def getMergedPropertyFromFiles(configurationFiles: List[String]): Properties = {
    // An empty list makes reduce throw UnsupportedOperationException.
    configurationFiles.map(f => getPropertiesFromFile(Option(f)))
      .reduce {(main, auxi) =>
        // The first file's Properties object is mutated and returned, so for duplicate keys the
        // last file listed wins.
        main.putAll(auxi: java.util.Map[_, _])
        main
      }
  }
}
