/*
 * Anonymises a field by keeping a prefix in clear text and protecting the rest with the FPE object
 * registered under the full method name. Where the value splits depends on the part of fieldMethod
 * from index 10 onward. A negative offset counts back from the end of the value. Any failure in
 * the lookup or in protect is rethrown as AnonymiseErrorException, with only the API's description
 * text.
 */
package com.ixvoza.bda.datasourcing.anonymisation

import com.ixvoza.bda.datasourcing.exception.AnonymiseErrorException

import scala.util.{Failure, Success, Try}

object BasicAnonymiseManager extends AnonymiseManager {
  override def anonymise(fieldName: String, fieldValue: String, fieldMethod: String): String = {
    // field positions in order of values
    val (
      fieldStartPosition,
      fieldEndPosition,
      methodPrefixPoint,
      imeiAnonymiseFromStringPosition,
      imsiAnonymiseFromStringPosition,
      msisdnAnonymiseFromStringPosition,
      postcodeAnonymiseFromStringPosition
      ) = (0
      , fieldValue.length
      , 10
      , 8
      , 5
      , -8
      , -3)
    // decides where to split data for methods
    val fieldPrefixPoint = fieldMethod.substring(methodPrefixPoint) match {
      // A method name shorter than 10 characters makes substring throw before the Try. Unknown
      // keys split at 0, so the whole value is protected.
      case "imei" => imeiAnonymiseFromStringPosition
      case "imsi" => imsiAnonymiseFromStringPosition
      case "msisdn" => msisdnAnonymiseFromStringPosition
      case "postcode" => postcodeAnonymiseFromStringPosition
      case _ => 0
    }
    // For msisdn on a 12-character value the split is 12-8=4, keeping 4 characters. If the value
    // is shorter than the offset, slice clamps the position: the prefix becomes empty or the whole
    // value.
    val fieldSplitPosition = if (fieldPrefixPoint < 0) fieldEndPosition + fieldPrefixPoint else fieldPrefixPoint
    val (prefix, suffix) = (fieldValue.slice(fieldStartPosition, fieldSplitPosition), fieldValue.slice(fieldSplitPosition, fieldEndPosition))
    // Both the lookup and protect run inside the Try, so either one failing reaches the Failure
    // branch.
    Try(PrepareBasicAnonymiser.accessFpeObjects()(fieldMethod).protect(suffix)) match {
      case Success(v) => prefix.concat(v)
      // Keeps the text after the last "; description: " in the error's toString, or the whole
      // toString if that marker is absent.
      case Failure(e) => throw new AnonymiseErrorException(
        s"The field [$fieldName] failed anonymisation with method [$fieldMethod] " +
          s"and returned API error: [${e.toString.split("; description: ").last}]. ")
    }
  }
}
