package com.ixvoza.bda.datasourcing.tools

/**
  * Entry point of the XML to HBase feed configuration migration tool
  */
object XmlToHbaseFeedConfigurationMigrationTool {
  /**
   * An exception from run propagates out of main and ends the program with an error.
   */
  def main(args: Array[String]): Unit = {
    new XmlToHbaseFeedConfigurationMigrationToolRunner(args).run()
  }
}
