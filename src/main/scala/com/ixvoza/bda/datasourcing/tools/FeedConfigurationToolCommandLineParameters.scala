/*
 * Command-line values for the feed configuration tool; every field defaults to an empty string
 * when not set.
 */
package com.ixvoza.bda.datasourcing.tools

case class FeedConfigurationToolCommandLineParameters(command: String = "",
                                                      semicolonSeparatedInputMap: String = "",
                                                      hbaseConfigFile: String = "",
                                                      user: String = "")
