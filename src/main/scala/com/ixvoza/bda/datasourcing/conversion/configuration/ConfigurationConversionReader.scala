package com.ixvoza.bda.datasourcing.conversion.configuration

import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationConversionGeneral

/**
  * The reader defines the mandatory functionalities the reader should contain.
  * These abstract methods need to be implemented by each concrete reader class to ensure it contains the minimal functionalities.
  *
  */
trait ConfigurationConversionReader {

  /**
    * This method is to read a configuration file from a given path.
    *
    * @param configurationFilePath The path where the configuration file locates
    * @return A [[ConfigurationConversionGeneral]] object which contains the parsed configuration
    */
  def readConfiguration(configurationFilePath: String): ConfigurationConversionGeneral
}
