/*
 * Defines a row parse result that is either an ErrorRow or a parsed value.
 */
package com.ixvoza.bda.datasourcing.conversion

package object entity {
  type ParsedRow[T] = Either[ErrorRow, T]
  case class ErrorRow(value: String)
}
