/*
 * Entry point of the retention job. It parses the required configuration and HBase file paths,
 * builds a RetentionModule from them and passes both to DataRetentionPolicyManager. A failed run
 * exits with status 1, while a parse failure just returns and leaves scopt to print the error.
 */
package com.ixvoza.bda.datasourcing.retention

import com.jcabi.manifests.Manifests
import com.ixvoza.bda.datasourcing.retention.di.RetentionModule
import scopt.OptionParser

object DataRetentionPolicyService {

  /**
   * Read from the jar manifest when the object is first initialised, so a missing entry fails
   * before main's body runs.
   */
  val serviceVersion = Manifests.read( "Bda-Version-Number" )
  val serviceName = "DataRetentionPolicyService"
  val headTitle = "Vodafone Data Ingestion Service"

  def main(args: Array[String]): Unit = {
    val commandLineParser = new OptionParser[CommandLineParametersConfiguration]("retentionPolicyService") {
      head("Vodafone Data Retention Policy Service", "1.0")
      opt[String]('c', "configFile") required() action { (x, c) =>
        c.copy(configurationFilePath = x)
      } text ("Data Retention Policy Configuration File")
      opt[String]('h', "hbaseConfigFile") required() action { (x, c) =>
        c.copy(hBaseConfigPath = x)
      } text ("hBase Configuration File")

    }

    commandLineParser.parse(args, CommandLineParametersConfiguration()) match {
      case Some(configuration) =>
        val injector = new RetentionModule(configuration)

        val dataRetentionPolicyManager = new DataRetentionPolicyManager(configuration)(injector)

        // Only a false result sets a non-zero exit code; on success main simply returns.
        if (!dataRetentionPolicyManager.runRetentionPolicies()) System.exit(1)

      case None => //exiting...
    }
  }
}
