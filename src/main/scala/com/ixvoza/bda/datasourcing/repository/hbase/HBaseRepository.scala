/*
 * Base for repositories backed by HBase. It reads a property map from an optional file, builds a
 * Hadoop configuration from an hbase-site file or from defaults, and opens one connection while
 * the object is constructed. Subclasses supply the table name, which is qualified with the
 * namespace property.
 */
package com.ixvoza.bda.datasourcing.repository.hbase

import java.io.FileInputStream

import com.ixvoza.bda.datasourcing.utils.ConfigurationPropertiesReader
import com.ixvoza.bda.datasourcing.utils.Constants.HBaseConfiguration.HBaseSiteFilePath
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}
import org.apache.hadoop.hbase.client.{Connection, ConnectionFactory, Table}
import org.slf4j.LoggerFactory

abstract class HBaseRepository(configurationFile: Option[String]) {

  private val logger = LoggerFactory.getLogger(this.getClass)
  val hbaseConfig = ConfigurationPropertiesReader.getMapOfPropertiesFromFile(configurationFile)

  val hbaseConfiguration: Configuration = {
    val hbaseSiteFilePath: String = hbaseConfig.getOrElse(HBaseSiteFilePath, "")

    logger.info("Reading HBase conf: [" + hbaseSiteFilePath + "]")

    // A missing site-file property yields "", so the stock classpath configuration is used.
    if (hbaseSiteFilePath.isEmpty)
      HBaseConfiguration.create()
    else {
      val conf: Configuration = HBaseConfiguration.create(new Configuration())
      val resourceFileURL = getClass.getResource(hbaseSiteFilePath)
      val resourceInputStream = createResourceInputStream(hbaseSiteFilePath, resourceFileURL)
      conf.addResource(resourceInputStream)
      conf
    }
  }

  val namespace: String = hbaseConfig.getOrElse("namespace", "default")

  protected def tableName: String

  /**
   * This is lazy so a subclass's tableName, even if it is a val, is read only after the subclass
   * is initialized, giving e.g. "default:users".
   */
  protected lazy val hbaseTableName: TableName = TableName.valueOf((namespace + ":" + tableName).getBytes())

  /**
   * This is built eagerly, so hbaseConfiguration must be initialized above it; moving this line up
   * would pass null.
   */
  private val connection: Connection = createConnection

  def hbaseConnection: Connection = connection

  protected def getTableFromHBaseConnection: Table = hbaseConnection.getTable(hbaseTableName)

  // Uses the classpath resource when found, otherwise treats the path as a file system path.
  protected def createResourceInputStream(hbaseSiteFilePath: String, resourceFileURL: java.net.URL) = {
    Option(resourceFileURL) match {
      case None => new FileInputStream(hbaseSiteFilePath)
      case Some(_) => resourceFileURL.openStream()
    }
  }

  protected def createConnection: Connection = ConnectionFactory.createConnection(hbaseConfiguration)

}
