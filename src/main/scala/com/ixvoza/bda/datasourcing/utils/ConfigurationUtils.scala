package com.ixvoza.bda.datasourcing.utils

import com.ixvoza.bda.datasourcing.ingestion.configuration.ConfigurationProperty

import scala.util.matching.Regex

/**
  * This Object is for handling the configuration property replacement methods.
  */
object ConfigurationUtils {

  /**
    * This method perform the replacements of the property tag values with the proper property value.
    *
    * @param property             the property value.
    * @param generalConfiguration the context properties used on the replacement.
    * @return the replaced property value.
    */
  def replacePropertyTagValues(property: String,
                               generalConfiguration: List[ConfigurationProperty]): String = {
    var newProperty = property

    for (configurationProperty <- generalConfiguration) {
      // Each tag is replaced in list order, so a value that itself contains "${x}" is expanded
      // only if x comes later in the list.
      val pattern = ("\\$\\{" + configurationProperty.name + "\\}").r
      // Quoting keeps "$" and "\" in the value literal instead of treating them as group
      // references.
      newProperty = pattern.replaceAllIn(newProperty, Regex.quoteReplacement(configurationProperty.value))
    }

    newProperty
  }

}
