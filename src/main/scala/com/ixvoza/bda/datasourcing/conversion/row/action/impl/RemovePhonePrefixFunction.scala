/*
 * Strips a leading run of '0', '+' or '|' characters but keeps one if nothing else follows, so
 * "+0044" gives "44".
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class RemovePhonePrefixFunction extends RowAction {
  override def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String = {
    fieldValue.replaceFirst("^[0|\\+]+(?!$)", "")
  }
}
