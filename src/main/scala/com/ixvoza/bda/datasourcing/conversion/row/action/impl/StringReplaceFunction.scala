/*
 * Hands the value and fieldMethod to replaceConversionString and returns its result as is;
 * fieldName and actionArguments are not used.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.StringReplaceFunctions.replaceConversionString
import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class StringReplaceFunction extends RowAction {
  override def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String = {
    replaceConversionString(fieldValue, fieldMethod)
  }
}
