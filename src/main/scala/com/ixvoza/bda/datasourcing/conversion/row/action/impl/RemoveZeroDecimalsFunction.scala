/*
 * Drops a fractional part made only of zeros from a numeric string field, keeps any value whose
 * decimals hold a nonzero digit, and returns values with more than one dot unchanged.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class RemoveZeroDecimalsFunction extends RowAction {
  override def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String = {

    val splitString = fieldValue.split("\\.")
    if (splitString.length > 2) fieldValue
    else if(splitString.length == 1) fieldValue.stripSuffix(".").trim
    else {
      // Any nonzero digit after the dot keeps the value: "12.50" stays, "12.00" becomes "12", and
      // ".0" becomes "0".
      val nonzeroPattern = "[1-9]+".r
      // Only the text after the dot is searched, so one nonzero digit anywhere there, as in
      // "3.05", keeps the whole original string.
      val matches = nonzeroPattern.findFirstIn(splitString(1))
      if(matches.isDefined) fieldValue
      else {
        if(splitString(0).isEmpty) "0"
        else splitString(0)
      }
    }
  }
}
