package com.ixvoza.bda.datasourcing.utils

import java.nio.file.Paths

import com.ixvoza.bda.datasourcing.file.IngestionFile

import scala.util.matching.Regex

object PathUtils {

  /**
    * Join two input paths
    * @param firstPath first path
    * @param secondPath second path
    * @return returns an Option containing the combined path or None in case of error
    */
  def joinPaths(firstPath: String, secondPath: String): Option[String] = {
    // Paths.get throws InvalidPathException for strings the file system cannot parse; any
    // exception here yields None.
    try {
      val path = Paths.get(firstPath, secondPath)
      Some(path.toString)
    } catch {
      case _: Exception => None
    }
  }

  /**
    * Util method for replacing the placeholders (e.g ${name}, ${surname}), defined in the path, with the actual
    * properties (name/value pairs) defined in ingestionFile object.
    * This method replaces the placeholders (e.g ${countryCode}, ${entity}) with the actual property value
    * of the given file
    * @param path The path that contains the placeholders, e.g. /data/inbound/${countryCode}/${entity}/${starttime}
    * @param ingestionFile The file currently processed
    * @return the path with the placeholders replaced by the property values
    */
  def replaceIngestionFileProperty(path: String, ingestionFile: IngestionFile): String = {
    var newPath = path
    // Properties are applied one after another; placeholders with no matching property stay in the
    // path unchanged.
    ingestionFile.getProperties.foreach { ingestionFileProperty =>
      val pattern             = ("\\$\\{" + ingestionFileProperty.propertyName + "\\}")
      newPath = pattern.r.replaceAllIn(newPath, Regex.quoteReplacement(ingestionFileProperty.propertyValue))
    }
    newPath
  }

  /**
    * Util to determine the common prefix of a sequence of strings
    * @param strs the sequence of strings to be evaluated
    * @return a String containing the common prefix
    */
  def commonPrefix(strs: Seq[String]): String = {
    // A single string also gets an empty prefix, not itself.
    if (strs.size <= 1) {
      ""
    } else {
      var i = 0
      // Scanning the shortest string keeps _(i) in range; i counts the matching leading
      // characters.
      val commonPrefix = strs.sortWith(_.length < _.length).head.takeWhile { ch =>
        if (strs.forall(_(i) == ch)) {
          i += 1; true
        } else false
      }

      // Cut back to the last '/', e.g. "/in/ab" and "/in/ac" share "/in/a", giving "/in/"; with no
      // slash the raw prefix is kept.
      val lastSlash = commonPrefix.lastIndexOf('/')
      if(lastSlash >= 0)
        commonPrefix.substring(0, lastSlash + 1)
      else
        commonPrefix
    }
  }

  /**
    * Util to determine the common suffix of a sequence of strings
    * @param strs the sequence of strings to be evaluated
    * @return a String containing the common suffix
    */
  def commonSuffix(strs: Seq[String]) = commonPrefix(strs.map(_.reverse)).reverse
}
