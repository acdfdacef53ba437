/*
 * Commands the feed configuration tool accepts, each named by a lowercase string such as "enable".
 */
package com.ixvoza.bda.datasourcing.tools

object FeedConfigurationToolCommand extends Enumeration {
  type FeedConfigurationToolCommand = Value
  val ENABLE = Value("enable")
  val DISABLE = Value("disable")
  val STATUS = Value("status")

}
