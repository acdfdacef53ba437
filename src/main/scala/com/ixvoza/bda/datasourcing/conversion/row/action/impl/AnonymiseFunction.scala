/*
 * Anonymises one field value by its configured method. Blank values pass through as they are.
 * Methods whose names end in msisdn or id split the value on commas, anonymise each part and
 * rejoin the parts with commas. Each value goes to the switched-in anonymise manager, trimmed,
 * when AnonymisationCleaner says it can be anonymised; otherwise it is only cleaned, and only for
 * some methods. The combined UK msisdn/id method is resolved to the msisdn or the id method for
 * each value.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.anonymisation.{AnonymisationCleaner, AnonymiseManagerSwitch}
import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class AnonymiseFunction extends RowAction {

  // Methods ending in msisdn or id may hold several comma separated values
  private val multiValueRegex = ".*(msisdn|id)".r
  private val ukMSISDN_ID_anonymisationMethod = "bdpranonukmsisdnid"
  private val ukMSISDN_length = 12
  private val ukMSISDN_startChars = "447"

  /**
   * Methods whose values are passed through AnonymisationCleaner.cleanValue when they cannot be
   * anonymised; for any other method such values come back unchanged.
   */
  private val fieldMethodsToClean = Set(
    "bdpranonukfreetext"
    , "bdpranonukemailaddress"
    , "bdpranonukname"
    , "bdpranonukaddressline"
    , "bdpranonukpostcode"
  )

  def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String =
    if (fieldValue.trim.isEmpty) {
      fieldValue
    }
    else
      anonymise(fieldValue, fieldName, fieldMethod)

  private def anonymise(fieldValue: String, fieldName: String, fieldMethod: String): String = {
    fieldMethod match {
      // Parts are not trimmed here, and splitting drops trailing empty parts, so "a,b," comes back
      // as only two anonymised parts.
      case multiValueRegex(_) => fieldValue.split(",").map { value =>
        anonymiseValue(value, fieldName, fieldMethod)
      }.mkString(",")
      case _ => anonymiseValue(fieldValue, fieldName, fieldMethod)
    }
  }

  private def anonymiseValue(fieldValue: String, fieldName: String, fieldMethod: String): String = {
    val anonymisationMethod = finalAnonymisationMethod(fieldMethod, fieldValue)

    // The resolved method, not the configured one, is passed to the manager and decides whether a
    // rejected value is cleaned.
    if (AnonymisationCleaner.canBeAnonymized(fieldValue)) {
      AnonymiseManagerSwitch.switch.get.anonymise(fieldName, fieldValue.trim, anonymisationMethod)
    } else {
      potentiallyCleanFieldValue(anonymisationMethod, fieldValue)
    }
  }

  def finalAnonymisationMethod(configuredAnonymisationMethod: String, fieldValue: String): String =
    if (isUkMsisdnIdAnonymisationMethod(configuredAnonymisationMethod))
      // "447123456789" has 12 characters and starts with "447", so it uses the msisdn method.
      // Anything else uses the id method. The check runs on the trimmed value, which is the one
      // anonymised.
      if (isUkMsisdn(fieldValue.trim)) "bdpranonukmsisdn" else "bdpranonukid"
    else
      configuredAnonymisationMethod

  private def isUkMsisdnIdAnonymisationMethod(configuredAnonymisationMethod: String) = {
    configuredAnonymisationMethod == ukMSISDN_ID_anonymisationMethod
  }

  private def isUkMsisdn(fieldValue: String) = {
    fieldValue.length == ukMSISDN_length && fieldValue.startsWith(ukMSISDN_startChars)
  }

  def potentiallyCleanFieldValue(fieldMethod: String, fieldValue: String): String = {
    if (fieldMethodsToClean contains fieldMethod)
      cleanFieldValue(fieldValue)
    else
      fieldValue
  }

  private def cleanFieldValue(fieldValue: String): String = {
    AnonymisationCleaner.cleanValue(fieldValue)
  }
}
