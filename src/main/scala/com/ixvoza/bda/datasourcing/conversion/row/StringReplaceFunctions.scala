package com.ixvoza.bda.datasourcing.conversion.row

import org.slf4j.LoggerFactory

/**
  * This object has methods used by string replacement both for comma and string replacement.
  */
object StringReplaceFunctions {

  private val logger = LoggerFactory.getLogger(getClass)

  /**
    * Returns the result after the replacement, in the fieldValue, of the string that is configured in the fieldMethod.
    * The fieldMethod holds the arguments `source=<regex>` and `replace=<value>`, separated by commas.
    * It looks for an argument with the name source and the name replace in the method to decide
    * which string should be replaced with which.
    * It uses as delimiter a comma so the source and replace string can not contain a comma.
    * @param fieldValue A value to be replaced
    * @param fieldMethod The method used for replacement where are stored to and from string
    * @return The new string that replaces the old
    */
  def replaceConversionString(fieldValue: String, fieldMethod: String): String = {
    // Only parts containing "=" are kept. If a key repeats, the later value wins because toMap
    // keeps the last pair.
    val replaceMap: Map[String, String] = fieldMethod.split(",").filter { x => x.contains("=") }.map { property => extractArgumentWithValue(property) }.
      toMap

    // If either argument is missing, the value is returned unchanged instead of failing.
    if (!replaceMap.contains("source")
      || !replaceMap.contains("replace")) {
      logger.warn(s"The method is not configured correctly. Requires a source and replace value.")
      fieldValue
    } else {
      val sourceFromMap = replaceMap("source")
      val replaceFromMap = replaceMap("replace")
      // The source is a regex and the replacement may use $ group references, so literal
      // characters such as "." or "$" must be escaped.
      fieldValue.replaceAll(sourceFromMap, replaceFromMap)
    }
  }

  /**
    * Returns the result after the replacement, in the fieldValue, of the string that is configured in the fieldMethod.
    * The fieldMethod holds the arguments `source=<regex>` and `replace=<value>`, separated by semicolons.
    * It looks for an argument with the name source and the name replace in the method to decide
    * which string should be replaced with which.
    * @param fieldValue A value to be replaced
    * @param fieldMethod The method used for replacement where are stored to and from string
    * @return The new string that replaces the old
    */
  def replaceConversionComma(fieldValue: String, fieldMethod: String): String = {
    // Splitting on semicolons lets source and replace contain commas, e.g. "source=,;replace=.".
    val replaceMap: Map[String, String] = fieldMethod.split(";").filter { x => x.contains("=") }.map { property => extractArgumentWithValue(property) }.
      toMap
    if (!replaceMap.contains("source")
      || !replaceMap.contains("replace")) {
      logger.warn(s"The method is not configured correctly. Requires a source and replace value.")
      fieldValue
    } else {
      val sourceFromMap = replaceMap("source")
      val replaceFromMap = replaceMap("replace")
      fieldValue.replaceAll(sourceFromMap, replaceFromMap)
    }
  }

   // "replace=" splits to one element because trailing empty strings are dropped, so it yields
   // ("replace", ""). A value containing "=" keeps only its last segment.
   def extractArgumentWithValue(property: String): (String, String) = {
    val splits = property.split("=")
    if (onlyOneArgumentWithoutValue(splits))
      (splits.head, "")
    else
      (splits.head, splits.last)
  }

   def onlyOneArgumentWithoutValue(splits: Array[String]): Boolean = splits.length == 1

}
