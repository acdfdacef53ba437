/*
 * Method names ReplaceFunction accepts; validMethods holds both.
 */
package com.ixvoza.bda.datasourcing.conversion.row.action.impl

object ReplaceMethods{
  val email = "email"
  val phone = "phone"
  val validMethods = Set(email, phone)
}
