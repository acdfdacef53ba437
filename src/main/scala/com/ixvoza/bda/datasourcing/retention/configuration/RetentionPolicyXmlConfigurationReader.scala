/*
 * Turns an XML file into a list of retention policies. A SAX parser is set to skip external
 * entities and external DTDs, then it loads the file. Each policy element becomes one
 * RetentionPolicy, with lenient fallbacks for missing or malformed attributes.
 */
package com.ixvoza.bda.datasourcing.retention.configuration

import javax.xml.parsers.SAXParserFactory

import scala.util.Try
import scala.xml._

class RetentionPolicyXmlConfigurationReader extends RetentionPolicyConfigurationReader {
  def read(configPath: String): List[RetentionPolicy] = {
    // external entities and DTDs are not resolved
    val parserFactory = SAXParserFactory.newInstance()
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val xml = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(configPath)
    // `\` searches only the children of the loaded root, so dataRetentionPolicies must sit
    // directly under the root element; policy elements anywhere else are ignored.
    val retentionPolicies = (xml \ "dataRetentionPolicies" \ "policy").map { retentionPolicy =>

      // A missing path, periodType or fileSystem becomes an empty string. A periodToKeep of "30"
      // gives Some(30), while "30d" or a missing value gives None. The two flags are true only for
      // "true" in any letter case, so "yes" gives false.
      RetentionPolicy((retentionPolicy \ "@path").text,
        Try((retentionPolicy \ "@periodToKeep").text.toInt).toOption,
        (retentionPolicy \ "@periodType").text,
        (retentionPolicy \ "@fileSystem").text,
        Try((retentionPolicy \ "@checkConversionStatus").text.toBoolean).toOption.getOrElse(false),
        Try((retentionPolicy \ "@enabled").text.toBoolean).toOption.getOrElse(false)
      )
    }
    retentionPolicies.toList
  }
}
