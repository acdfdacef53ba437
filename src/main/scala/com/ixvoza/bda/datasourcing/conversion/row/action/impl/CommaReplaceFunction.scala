/*
 * Delegates to StringReplaceFunctions.replaceConversionComma, so the method holds
 * semicolon-separated source=<regex> and replace=<value> pairs, and either pair may contain
 * commas.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.StringReplaceFunctions
import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class CommaReplaceFunction extends RowAction {
  def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String =
    StringReplaceFunctions.replaceConversionComma(
      fieldValue,
      fieldMethod
    )
}
