/*
 * States of a feed configuration; each value takes its identifier as its name.
 */
package com.ixvoza.bda.datasourcing.tools

object FeedConfigurationStatus extends Enumeration {
  type FeedConfigurationStatus = Value
  val ENABLED, DISABLED, NOT_CONFIGURED = Value
}
