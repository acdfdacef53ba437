/*
 * Normalises a postcode by uppercasing it, dropping anything outside A-Z and 0-9, and putting one
 * space before the last three characters.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class PostcodeUkFormatFunction extends RowAction {
  def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String = {
    val cleanedPostcode = fieldValue.toUpperCase.replaceAll("[^A-Z0-9]", "")
    val ukPostcodeStartPosition = 0
    val ukPostcodeEndPosition = cleanedPostcode.length
    val splitAtPosition = -3
    // For example, "sw1a 1aa" cleans to "SW1A1AA" with length 7, so the split falls at 4 and gives
    // "SW1A 1AA"; fewer than three characters makes substring throw.
    val ukPostcodeSplitPosition = if (splitAtPosition < 0) ukPostcodeEndPosition + splitAtPosition else splitAtPosition

    s"${cleanedPostcode.substring(ukPostcodeStartPosition, ukPostcodeSplitPosition)} ${cleanedPostcode.substring(ukPostcodeSplitPosition, ukPostcodeEndPosition)}"
  }
}
