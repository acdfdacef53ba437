package com.ixvoza.bda

/** The run settings of the local HBase that scripts/hbase.sh starts (tests run from the checkout root). */
object LocalHBase {
  val PropertiesFile = "src/main/resources/hbase/hbase.properties"
}
