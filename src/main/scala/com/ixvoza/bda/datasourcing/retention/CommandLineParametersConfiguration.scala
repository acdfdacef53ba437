/*
 * Holds the two file paths that the command-line parser fills in.
 */
package com.ixvoza.bda.datasourcing.retention

case class CommandLineParametersConfiguration(configurationFilePath: String = "", hBaseConfigPath: String = "")
