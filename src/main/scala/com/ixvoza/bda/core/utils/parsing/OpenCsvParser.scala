package com.ixvoza.bda.core.utils.parsing

import com.opencsv.{CSVParser => ApacheCSVParser}

class OpenCsvParser(separator: Char = '|', quote: Char = OpenCsvParser.NonDefined, escape: Char = '\\', strictQuotes: Boolean = false, ignoreLeadingWhiteSpace: Boolean = true)
  extends ApacheCSVParser(separator, quote, escape, strictQuotes, ignoreLeadingWhiteSpace) with Serializable

object OpenCsvParser extends Serializable {
  val NonDefined = '\u0000'
}
