/*
 * Immutable value holding the ingestion setup as a list of data-flow definitions.
 */
package com.ixvoza.bda.datasourcing.ingestion.configuration

case class Configuration (

  dataFlows: List[ConfigurationDataFlow]

)
