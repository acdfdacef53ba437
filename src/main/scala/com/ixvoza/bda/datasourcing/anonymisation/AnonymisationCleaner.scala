/*
 * Blanks out values that are too short or have no letter or digit, so only values of three or more
 * characters with some alphanumeric content are kept.
 */
package com.ixvoza.bda.datasourcing.anonymisation

object AnonymisationCleaner {
  private val MIN_VAL_LENGTH = 2

  def cleanValue(fieldValue: String): String = {
    if (canBeAnonymized(fieldValue)) fieldValue else ""
  }

  def canBeAnonymized(fieldValue: String) : Boolean = {
    !(isTooShort(fieldValue) || isOnlyNonAlphabetic(fieldValue))
  }

  private def isTooShort(fieldValue: String) : Boolean = {
    // Two characters or fewer counts as too short, so "ab" becomes "" while "abc" is kept.
    fieldValue.length <= MIN_VAL_LENGTH
  }

  private def isOnlyNonAlphabetic(fieldValue: String): Boolean = {
    fieldValue.forall(!_.isLetterOrDigit)
  }

}
