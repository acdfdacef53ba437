/*
 * Swaps commas and dots through a "#" placeholder, so "1,234.5" becomes "1.234,5"; any "#" already
 * present becomes a dot.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class ChangeNumberFormatFunction extends RowAction {
  def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String = {
    fieldValue.replace(",", "#").replace(".", ",").replace("#", ".")
  }
}
