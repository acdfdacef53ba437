/*
 * Declares one abstract operation that turns a configuration file path into a list of retention
 * policies.
 */
package com.ixvoza.bda.datasourcing.retention.configuration

trait RetentionPolicyConfigurationReader {
  def read(configurationFilePath: String): List[RetentionPolicy]
}
