/*
 * Blanks every field: it returns an empty string whatever the input or the arguments.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class CleanFieldFunction extends RowAction {
  def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String =
    ""
}
