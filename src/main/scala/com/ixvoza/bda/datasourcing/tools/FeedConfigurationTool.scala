/*
 * Command-line entry point that passes the raw arguments to FeedConfigurationToolRunner and runs
 * it.
 */
package com.ixvoza.bda.datasourcing.tools

object FeedConfigurationTool {
  def main(args: Array[String]): Unit = {
    new FeedConfigurationToolRunner(args).run()
  }
}
