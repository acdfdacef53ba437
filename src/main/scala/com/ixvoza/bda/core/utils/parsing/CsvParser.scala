/*
 * Turns one CSV line into a T through an implicit CsvParser, which splits the line and builds the
 * value; any exception yields a ParsedItem holding the line and error instead.
 */
package com.ixvoza.bda.core.utils.parsing

import scala.util.{Failure, Success, Try}

object CsvParser extends Serializable {
  def fromLine[T](line: String)(implicit csvParser: CsvParser[T]): ParsedItem[T] =
    Try(csvParser fromFields csvParser.lineCsvParser.parseLine(line)) match {
      case Success(value) => ParsedItem(Some(value))
      case Failure(error) => ParsedItem(None, Some(ParsingError(line, error)))
    }
}

abstract class CsvParser[T] extends Serializable {
  def lineCsvParser: OpenCsvParser
  def fromFields(fields: Array[String]): T
}
