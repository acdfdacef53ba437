/*
 * Keeps only digits, so "+44 (0) 7700" becomes "4407700"; signs, separators and letters are
 * dropped.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class NumberOnlyFunction extends RowAction {
  def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String =
    fieldValue.replaceAll("[^\\d]", "")
}
