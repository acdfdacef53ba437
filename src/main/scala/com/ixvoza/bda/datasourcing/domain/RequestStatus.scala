/*
 * Defines a closed set of request statuses, each coded by one letter, and maps a code string back
 * to its status.
 */
package com.ixvoza.bda.datasourcing.domain

sealed trait RequestStatus {
  def value: String
}

object RequestStatus {

  case object Ingested extends RequestStatus { val value: String = "I" }
  case object PickedUpForConversion extends RequestStatus {
    val value: String = "P"
  }
  case object ConversionAttempted extends RequestStatus {
    val value: String = "A"
  }
  case object ConversionFailed extends RequestStatus {
    val value: String = "F"
  }
  case object Converted extends RequestStatus { val value: String = "C" }
  case object Reset extends RequestStatus { val value: String = "R" }

  def getStatus(name: String): RequestStatus = {

    // Upper-casing first makes the lookup case-insensitive, so "p" and "P" both return
    // PickedUpForConversion; matching on each object's value keeps the codes in one place.
    name.toUpperCase match {
      case Ingested.value              => Ingested
      case PickedUpForConversion.value => PickedUpForConversion
      case ConversionAttempted.value   => ConversionAttempted
      case ConversionFailed.value      => ConversionFailed
      case Converted.value             => Converted
      case Reset.value                 => Reset
      // Any other string, including an empty one, fails with an exception rather than a default.
      case _ =>
        throw new IllegalArgumentException(
          s"Error: $name is not a valid request status!")
    }
  }

}
