/*
 * Holds exactly one of a parsed value or its ParsingError; the require rejects both or neither.
 */
package com.ixvoza.bda.core.utils.parsing

case class ParsedItem[T](value: Option[T], parsingError: Option[ParsingError] = None) {
  require((value.isDefined && !parsingError.isDefined) || (!value.isDefined && parsingError.isDefined) )
}
