/*
 * Truncates a numeric string field to its integer part, and returns values with more than one dot
 * unchanged.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

case class RemoveDecimalsFunction() extends RowAction {
  override def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String = {

    // Examples: "12.75" gives "12", ".5" gives "0", "12." gives "12", and "1.2.3" comes back
    // unchanged.
    val splitString = fieldValue.split("\\.")
    // Java's split drops trailing empty pieces, so "12." yields one piece and lands in the next
    // branch, the only one that trims whitespace.
    if (splitString.length > 2) fieldValue
    else if(splitString.length == 1) fieldValue.stripSuffix(".").trim
    else if(splitString(0).isEmpty) "0"
    else splitString(0)
  }
}
