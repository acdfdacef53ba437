/*
 * Holds the request type names as plain upper-case string constants.
 */
package com.ixvoza.bda.datasourcing.domain

object RequestType {
  val Ingestion = "INGESTION"
  val Anonymisation = "ANONYMISATION"
  val Conversion = "CONVERSION"
  val Udf = "UDF"
}
