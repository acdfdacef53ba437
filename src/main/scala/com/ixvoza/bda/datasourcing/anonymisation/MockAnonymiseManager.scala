/*
 * Stands in for the basic manager when mock mode is on, using the same prefix and suffix split. It
 * checks that the method exists among the mock FPE objects, then protects the suffix through
 * PrepareMockAnonymiser.protect. Any failure becomes an AnonymiseErrorException whose message has
 * a random error number rather than a real API description. The calls match the basic manager's,
 * so callers can swap the two.
 */
package com.ixvoza.bda.datasourcing.anonymisation

import com.ixvoza.bda.datasourcing.exception.AnonymiseErrorException

import scala.util.{Failure, Random, Success, Try}

object MockAnonymiseManager extends AnonymiseManager {
  override def anonymise(fieldName: String, fieldValue: String, fieldMethod: String): String = {

    // field position vars for readability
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
      // For a fieldMethod whose part from index 10 matches none of these keys, the split is 0 and
      // the whole value goes to protect.
      case "imei" => imeiAnonymiseFromStringPosition
      case "imsi" => imsiAnonymiseFromStringPosition
      case "msisdn" => msisdnAnonymiseFromStringPosition
      case "postcode" => postcodeAnonymiseFromStringPosition
      case _ => 0
    }
    // For postcode on "SW1A 1AA" (8 characters) the split is 8-3=5, giving prefix "SW1A " and
    // suffix "1AA".
    val fieldSplitPosition = if (fieldPrefixPoint < 0) fieldEndPosition + fieldPrefixPoint else fieldPrefixPoint
    val (prefix, suffix) = (fieldValue.slice(fieldStartPosition, fieldSplitPosition),fieldValue.slice(fieldSplitPosition,fieldEndPosition ))
    // The lookup only checks that fieldMethod is configured (an unconfigured one fails as the API
    // does); the suffix is protected by PrepareMockAnonymiser.protect whatever the method.
    Try(PrepareMockAnonymiser.accessFpeObjects()(fieldMethod)) match {
      case Success(_) =>
        Try(PrepareMockAnonymiser.protect(suffix)) match {
          case Success(v) => prefix.concat(v)
          // Random.nextInt(100) yields 0 to 99, so the reported code changes from run to run and
          // carries no meaning.
          case Failure(_) => throw new AnonymiseErrorException(s"The field [$fieldName] failed mock anonymisation with method [$fieldMethod] " +
            s"and returned mock API error: VE Error [${Random.nextInt(100).toString}].")
        }
      // Uses the same message format as a protect failure, so callers cannot tell which step
      // failed.
      case Failure(_) => throw new AnonymiseErrorException(s"The field [$fieldName] failed mock anonymisation with method [$fieldMethod] " +
        s"and returned mock API error: VE Error [${Random.nextInt(100).toString}].")
    }
  }}
