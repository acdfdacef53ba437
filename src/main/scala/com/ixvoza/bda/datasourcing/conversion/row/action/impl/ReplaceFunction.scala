/*
 * Masks emails and phone numbers in a value. The comma-separated method list is checked against
 * ReplaceMethods.validMethods, then each named replacer runs in turn on the previous one's output.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class ReplaceFunction extends RowAction {
  override def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String = {
    // Blank or whitespace-only values come back untouched, and their method list is never checked.
    if(fieldValue.trim.isEmpty) fieldValue
    else replaceAllSensitiveInfo(fieldValue, fieldName, fieldMethod)
  }

  def replaceAllSensitiveInfo(fieldValue: String, fieldName: String, fieldMethod: String): String = {
    import ReplaceMethods._
    val toBeReplaced = fieldMethod.split(",")
    // Names are not trimmed, so "email,fax" fails naming "fax", and "email, phone" fails naming "
    // phone".
    val invalidReplacements: Set[String] = toBeReplaced.toSet -- validMethods
    assert(invalidReplacements.isEmpty,
      s"The following replacement methods are not valid (possibly not implemented): " +
        s"${invalidReplacements.mkString(", ")}")

    toBeReplaced.foldLeft(fieldValue)( (currentString: String, infoToReplace: String) =>
      replaceSensitiveInfo(currentString, infoToReplace) )
  }

  private def replaceSensitiveInfo(fieldValue: String, infoToReplace: String): String = {
    import ReplaceMethods._
    if(email == infoToReplace) ReplaceEmail.replace(fieldValue)
    else if(phone == infoToReplace) ReplacePoneNumber.replace(fieldValue)
    else fieldValue
  }

}
