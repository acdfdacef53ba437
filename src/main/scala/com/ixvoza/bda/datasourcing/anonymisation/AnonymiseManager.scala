/*
 * Declares the one anonymise operation that the basic and mock managers implement.
 */
package com.ixvoza.bda.datasourcing.anonymisation

trait AnonymiseManager {
  def anonymise(fieldName: String, fieldValue: String, fieldMethod: String): String
}
