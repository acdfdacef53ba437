/*
 * Enumeration of configuration types, parsed by name from the input map.
 */
package com.ixvoza.bda.datasourcing.tools

object FeedConfigurationType extends Enumeration {
  type FeedConfigurationType = Value
  val INGESTION = Value("ingestion")
  val CONVERSION = Value("conversion")
  val EMPTY = Value("")
}
