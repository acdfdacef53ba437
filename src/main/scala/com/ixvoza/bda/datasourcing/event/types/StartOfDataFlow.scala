/*
 * ConversionEventType case class holding one ConfigurationDataFlow; equality and pattern matching
 * compare that data flow.
 */
package com.ixvoza.bda.datasourcing.event.types

import com.ixvoza.bda.datasourcing.ingestion.configuration.ConfigurationDataFlow

case class StartOfDataFlow(dataFlow: ConfigurationDataFlow) extends ConversionEventType
