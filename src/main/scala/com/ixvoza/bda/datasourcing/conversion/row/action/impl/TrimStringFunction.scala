/*
 * Drops leading and trailing spaces and control characters via String.trim; other arguments are
 * ignored.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class TrimStringFunction extends RowAction {
  override def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String = {
    fieldValue.trim
  }
}
