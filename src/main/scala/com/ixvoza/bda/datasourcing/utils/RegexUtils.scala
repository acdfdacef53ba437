package com.ixvoza.bda.datasourcing.utils

import org.slf4j.{Logger, LoggerFactory}

import scala.util.matching.Regex

object RegexUtils {

  private val logger: Logger = LoggerFactory.getLogger(this.getClass)

  // a map containing correspondences between named capturing groups in regular expression and date time pre-defined tokens
  val dateTimeTokens = Map("year" -> "yyyy", "month" -> "MM", "day" -> "dd", "hour" -> "HH", "batch" -> "bb")

  /**
    * A method to parse a String (`stringToApplyRegex` parameter) and extract the first match of a regular expression
    * specified in `regex` parameter. `groupNames` parameter must contain the names of the capturing groups in the regex
    *
    * For example, if the regular expression has two capturing groups, one called "year" and the other one called "month",
    * this method can be invoked as follows:
    *
    * parseFirstMatch("""in/(?<year>\d{4})_(?<month>\d{2})/""", Array("year", "month"), "in/2018_06/")
    *
    * @param regex               a regular expression, containing capturing groups
    * @param groupNames          the names of the capturing groups defined in previous argument
    * @param stringToApplyRegex  a string to which the regex specified in previous argument will be applied
    *
    * @return                    a map containing the first match of the regular expression, in the shape of pairs
    *                            of capturing group name - value
    */
  def parseFirstMatch(regex: String, groupNames: Array[String], stringToApplyRegex: String): Map[String, String] = {
    logger.info(s"Executing parseFirstMatch method with parameters: regex $regex, stringToApplyRegex $stringToApplyRegex")

    // Names bind to capturing groups by position, so groupNames must follow the order of the
    // groups in regex.
    val namedRegex = new Regex(regex, groupNames: _*)
    val firstMatch = namedRegex.findFirstMatchIn(stringToApplyRegex)
    if (firstMatch.isDefined) {
      // A group that did not take part in the match maps to null.
      firstMatch.get.groupNames.map { groupName =>
        (groupName, firstMatch.get.group(groupName))
      }.toMap
    } else Map() // Return an empty map if there is no match
  }

  /**
   * A method to replace the date time tokens within the input string with values provided in a map.
   * Each key of the map is looked up in `dateTimeTokens` and every occurrence of the corresponding token
   * (used as a regular expression) is replaced with the value of the map.
   * For example, with 'input/yyyy/MM' as input string and Map("year" -> "2018", "month" -> "06"),
   * this method returns 'input/2018/06'.
   *
   * The keys of the Map passed in the second argument must be keys of `dateTimeTokens`.
   * @param  inputStringAsRegex         the input string
   * @param  partitionValues         a map containing pairs of named capturing group name and its value
   * @return                         the input string with the date time tokens replaced with values
   */
  def replaceAll(inputStringAsRegex: String, partitionValues: Map[String, String]): String = {
    var result = inputStringAsRegex
    // A key missing from dateTimeTokens throws NoSuchElementException. Replacements run in
    // sequence on the updated result, so a value containing a token such as "MM" may be replaced
    // by a later entry; '$' or '\' in a value are read as replacement syntax.
    partitionValues.foreach( value => result = result.replaceAll(dateTimeTokens(value._1), value._2))
    result
  }
}
