/*
 * Appends fieldMethod as it stands to the value, so "12" with method "00" gives "1200"; blank
 * values return unchanged.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class AddOffsetFunction extends RowAction {
  def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String =
    if (fieldValue.trim.isEmpty) {
      fieldValue
    } else
      s"$fieldValue$fieldMethod"
}
