/*
 * Parses a German-formatted number and returns it in plain form, so "1.234,5" becomes "1234.5".
 * Text that does not begin with a number makes parse throw ParseException.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import java.util.Locale
import java.text.NumberFormat

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class EuNumberFormatFunction extends RowAction {
  def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String = {
    val locale = new Locale("de", "DE")
    val formatter = NumberFormat.getInstance(locale)

    formatter.parse(fieldValue).toString
  }
}
