/*
 * Lower-cases the whole value with the JVM default locale; name, method and arguments are ignored.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

import com.ixvoza.bda.datasourcing.conversion.row.action.RowAction

class ToLowerFunction extends RowAction {
  override def apply(fieldValue: String, fieldName: String, fieldMethod: String, actionArguments: Map[String, String]): String = {
    fieldValue.toLowerCase
  }
}
