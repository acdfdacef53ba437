/*
 * Chooses which AnonymiseManager to hand out, based on a "mock.test" flag read from
 * voltage_api.properties once when the object initialises. Callers first pass a
 * ConfigurationConversion through apply, which stores it in the object's shared var and returns
 * the object itself. They then call switch, which prepares FPE objects for that stored
 * configuration and returns the mock or basic manager.
 */
package com.ixvoza.bda.datasourcing.anonymisation

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversion
import com.ixvoza.bda.datasourcing.file.LocalFileManager
import com.ixvoza.bda.datasourcing.utils.ConfigurationPropertiesReader
import org.slf4j.LoggerFactory

object AnonymiseManagerSwitch {
  private val logger = LoggerFactory.getLogger(this.getClass)

  private var dataConversionConfiguration = new ConfigurationConversion

  private val fileManager = new LocalFileManager

  private val configFileName = "voltage_api.properties"
  /**
   * Reads from "./" when fileManager reports the file exists locally, otherwise from the
   * filesystem root.
   */
  private val configFilePath = if (fileManager.checkIfExists(configFileName)) "./" else "/"

  logger.info(s"looking at: $configFilePath$configFileName")

  private val voltageApiProperties = ConfigurationPropertiesReader.getPropertiesFromFile(Option(s"$configFilePath$configFileName"))

  /**
   * Parsed once at initialisation, so a value that is not a boolean makes toBoolean throw and the
   * object fails to load.
   */
  private val mockDecider = voltageApiProperties.getProperty("mock.test").toBoolean

  private var anonymiseManager: Option[AnonymiseManager] = None

  def apply(dataConversionConfiguration : ConfigurationConversion): AnonymiseManagerSwitch.type = {
    this.dataConversionConfiguration = dataConversionConfiguration
    this
  }

  def switch() : Option[AnonymiseManager] = {
    // Every call rebuilds the FPE objects for the configuration set by the latest apply before
    // recording the manager.
    if (mockDecider) {
      // prepare mocked env
      PrepareMockAnonymiser.reInitFpeObjects()
      PrepareMockAnonymiser(dataConversionConfiguration).accessFpeObjects()
      anonymiseManager = Some(MockAnonymiseManager)
    } else {
      // execute real thing
      PrepareBasicAnonymiser(dataConversionConfiguration).accessFpeObjects()
      anonymiseManager = Some(BasicAnonymiseManager)
    }
    anonymiseManager
  }
}
