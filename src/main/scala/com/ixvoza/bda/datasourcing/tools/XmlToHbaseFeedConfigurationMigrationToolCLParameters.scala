/*
 * Parameter holder with an empty-string default for each field, to be filled from the command
 * line.
 */
package com.ixvoza.bda.datasourcing.tools

case class XmlToHbaseFeedConfigurationMigrationToolCLParameters(
                                                                   configurationFilePath: String = "",
                                                                   hbaseConfigFile: String = "")
