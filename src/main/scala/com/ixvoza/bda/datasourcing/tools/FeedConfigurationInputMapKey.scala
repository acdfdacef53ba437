/*
 * Keys of the semicolon-separated input map; each value's name is the exact key text, such as
 * "filePath".
 */
package com.ixvoza.bda.datasourcing.tools

//keys for input semicolon separated map
object FeedConfigurationInputMapKey extends Enumeration {
  type FeedConfigurationInputMapKey = Value
  val COUNTRY = Value("country")
  val CONFIGURATION_ID = Value("configurationId")
  val FILE_PATH = Value("filePath")
  val TYPE = Value("type")
}
