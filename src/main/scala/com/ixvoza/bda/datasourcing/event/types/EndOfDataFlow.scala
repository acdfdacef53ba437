/*
 * A conversion event type that carries only the data flow configuration it concerns.
 */
package com.ixvoza.bda.datasourcing.event.types

import com.ixvoza.bda.datasourcing.ingestion.configuration.ConfigurationDataFlow

case class EndOfDataFlow(dataFlow: ConfigurationDataFlow) extends ConversionEventType
