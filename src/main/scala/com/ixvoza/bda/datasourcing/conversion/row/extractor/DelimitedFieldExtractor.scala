/*
 * Splits delimited text rows into fields with the univocity CSV parser. A single-char separator is
 * set on the parser directly. A multi-char separator is first rewritten in each row to one char
 * from the range 200 to 499 that does not occur in that row. ParseContext holds the current parser
 * and that substitute char between rows, so an extractor carries state across the rows it parses.
 * The parser is rebuilt only when the cached char is found in a new row.
 */
package com.ixvoza.bda.datasourcing.conversion.row.extractor

import java.util.regex.Pattern

import com.univocity.parsers.csv.CsvParserSettings
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.ConfigurationSourceFileDetails

/**
  * Given a csv SourceFileDetails, it returns its fields.
  * <b>Note: It only works with {@link Delimited} rows, if not, use {@link com.ixvoza.bda.datasourcing.conversion.row.extractor.FieldExtractor} interface.</b>
  */
class DelimitedFieldExtractor(sourceFileDetails: ConfigurationSourceFileDetails) extends FieldExtractor {

  private val MaxColumns = 1500
  /**
   * univocity treats -1 as no limit on column length.
   */
  private val MaxCharsPerColumn = -1

  /**
   * The candidate char codes are 200 to 499; the first one missing from the row wins.
   */
  private[extractor] val RangeCandidateCharSeparator = 200 until 500

  private val DOUBLE_ESCAPE_TAB = "\\t"

  val parserSettings: CsvParserSettings = initParserSettings
  /**
   * Built from its own settings object, so swapDelimiter changes this parser's settings and leaves
   * parserSettings untouched.
   */
  val parseContext: ParseContext = new ParseContext(initParserSettings)

  override def getFields(row: String): Array[String] = {
    // A multi-char separator is replaced by a single char that does not occur in the row
    val rowToBeParsed = if (isMultiCharsSeparator(sourceFileDetails.separator)) {
      // This is true on the first multi-char row, because the cache starts empty, or when the
      // cached char appears in this row's data.
      if (parseContext.delimiterPresentInRow(row)) {
        val charSeparator = findUnusedCharAsSeparator(row)
        parseContext.swapDelimiter(charSeparator)
      }
      // The cache is always set by this point, because the first multi-char row passes the check
      // above.
      replaceSeparatorInRow(row, sourceFileDetails.separator, parseContext.cachedDelimiter.get)
    } else row
    val parsedLine = parseContext.parseLine(rowToBeParsed)
    returnEmptyArrayIfNull(parsedLine)

  }

  /**
   * A null parse result is turned into an empty array.
   */
  def returnEmptyArrayIfNull(parsedLine: Array[String]): Array[String] = if (parsedLine == null) Array() else parsedLine

  // PRIVATE

  private def initParserSettings = {
    val settings = new CsvParserSettings()
    // Null fields come back as empty strings.
    settings.setNullValue("")
    settings.setMaxColumns(MaxColumns)
    settings.setMaxCharsPerColumn(MaxCharsPerColumn)
    if (!isMultiCharsSeparator(sourceFileDetails.separator))
      // An empty separator becomes a comma. The two-char text backslash-t becomes a real tab.
      settings.getFormat.setDelimiter(sourceFileDetails.separator match {
        case "" => ','
        case DOUBLE_ESCAPE_TAB => '\t'
        case _ => sourceFileDetails.separator.charAt(0)
      })
    settings
  }

  private def replaceSeparatorInRow(line: String, oldSeparator: String, newSeparator: Char): String = {
    // The separator is quoted so regex metacharacters match literally; "a||b" with separator "||"
    // becomes "a", the substitute char, then "b".
    line.replaceAll(Pattern.quote(oldSeparator.toString), newSeparator.toString)
  }

  /**
   * Backslash-t is two chars long but is handled as a tab, not as a multi-char separator.
   */
  private def isMultiCharsSeparator(separator: String) = separator.length > 1 && separator != DOUBLE_ESCAPE_TAB

  private def findUnusedCharAsSeparator(line: String): Char = {
    val unusedChar: Option[Int] = RangeCandidateCharSeparator.find(c => !line.contains(c))
    if (unusedChar.isDefined) {
      unusedChar.get.toChar
    } else {
      // Thrown only when every char code from 200 to 499 occurs in the row.
      throw new IllegalArgumentException(s"Not found any possible candidate separator on [$line]")
    }
  }
}

private[extractor] class ParseContext(val settings: CsvParserSettings) {

  private var parser = new com.univocity.parsers.csv.CsvParser(settings)

  def swapDelimiter(newDelimiter: Char): Unit = {
    settings.getFormat.setDelimiter(newDelimiter)
    parser = new com.univocity.parsers.csv.CsvParser(settings)
    _cachedDelimiter = Some(newDelimiter)
  }

  def parseLine(line: String): Array[String] = parser.parseLine(line)

  def delimiterPresentInRow(row: String): Boolean = _cachedDelimiter.isEmpty || _cachedDelimiter.exists(row contains _)

  private var _cachedDelimiter: Option[Char] = None

  def cachedDelimiter: Option[Char] = _cachedDelimiter
}
