/*
 * Drives the feed configuration command-line tools through their main methods against a local
 * HBase, then reads the outcome back through FeedConfigurationService. Enable and disable take a
 * semicolon-separated key=value map naming the configuration id, file path and type. The migration
 * tool reads a folder of XML feed configurations and stores their enabled flags, which the service
 * then reports as statuses.
 */
package com.ixvoza.bda.datasourcing.tools

import java.nio.file.Files
import java.util.UUID

import com.ixvoza.bda.LocalHBase
import com.ixvoza.bda.datasourcing.exception.UnknownCommandException
import com.ixvoza.bda.datasourcing.service.FeedConfigurationService
import com.ixvoza.bda.datasourcing.service.di.FeedConfigurationServiceModule
import org.junit.Assert.assertEquals
import org.junit.Test

class FeedConfigurationToolTest {

  private val service = new FeedConfigurationService()(new FeedConfigurationServiceModule(Some(LocalHBase.PropertiesFile)))

  private def tool(command: String, map: String): Unit =
    // Passes the same HBase properties file as the service, so the tool writes where the service
    // reads.
    FeedConfigurationTool.main(Array("-a", command, "-m", map, "-h", LocalHBase.PropertiesFile, "-u", "tester"))

  @Test
  def enablesAndDisablesAFeed(): Unit = {
    val id = UUID.randomUUID()
    val map = s"configurationId=$id;filePath=/data/feed;type=conversion"
    // A freshly drawn id has no stored row, so its status is NOT_CONFIGURED.
    assertEquals(FeedConfigurationStatus.NOT_CONFIGURED, service.status(id, "/data/feed", FeedConfigurationType.CONVERSION))
    tool("enable", map)
    assertEquals(FeedConfigurationStatus.ENABLED, service.status(id, "/data/feed", FeedConfigurationType.CONVERSION))
    // Status is keyed by id, path and type together: changing only the path, or only the type,
    // gives NOT_CONFIGURED.
    assertEquals(FeedConfigurationStatus.NOT_CONFIGURED, service.status(id, "/data/other", FeedConfigurationType.CONVERSION))
    assertEquals(FeedConfigurationStatus.NOT_CONFIGURED, service.status(id, "/data/feed", FeedConfigurationType.INGESTION))
    // After disable the row is still found and reports DISABLED, not NOT_CONFIGURED.
    tool("disable", map)
    assertEquals(FeedConfigurationStatus.DISABLED, service.status(id, "/data/feed", FeedConfigurationType.CONVERSION))
  }

  @Test(expected = classOf[UnknownCommandException])
  def refusesAnUnknownCommand(): Unit =
    // A command the tool doesn't know makes main throw UnknownCommandException, whatever the map
    // holds.
    tool("restart", s"configurationId=${UUID.randomUUID()};filePath=/data/feed;type=ingestion")

  @Test
  def migratesTheEnabledFlagsOfXmlConfigurations(): Unit = {
    val (ingestionId, conversionId) = (UUID.randomUUID(), UUID.randomUUID())
    val folder = Files.createTempDirectory("feeds")
    // The $$ escapes leave literal ${...} placeholders in the XML, to be resolved from the
    // declared properties.
    Files.write(folder.resolve("sales_ingestion.xml"),
      s"""<configuration><generalConfiguration><properties><property name="hdfsRootPath" value="/lake"/></properties></generalConfiguration>
         |<dataFlows><dataFlow configurationId="$ingestionId" enabled="true"><properties>
         |<property name="datasource" value="sales"/><property name="version" value="1"/></properties>
         |<to><path>$${hdfsRootPath}/sales</path></to></dataFlow></dataFlows></configuration>""".stripMargin.getBytes)
    Files.write(folder.resolve("sales_conversion.xml"),
      s"""<configuration><generalConfiguration><properties><property name="hdfsRootPath" value="/lake"/></properties></generalConfiguration>
         |<dataConversions><dataConversion configurationId="$conversionId" enabled="true"><properties>
         |<property name="datasource" value="sales"/><property name="version" value="2"/><property name="country" value="es"/></properties>
         |<dataRoot path="$${hdfsRootPath}/$${country}/$${datasource}/v$${version}"/></dataConversion></dataConversions></configuration>""".stripMargin.getBytes)

    XmlToHbaseFeedConfigurationMigrationTool.main(Array("-c", folder.toString, "-h", LocalHBase.PropertiesFile))

    // Ingestion flags are looked up with an empty path. Conversion flags use the resolved
    // dataRoot: /lake, es, sales and version 2 give /lake/es/sales/v2.
    assertEquals(FeedConfigurationStatus.ENABLED, service.status(ingestionId, "", FeedConfigurationType.INGESTION))
    assertEquals(FeedConfigurationStatus.ENABLED, service.status(conversionId, "/lake/es/sales/v2", FeedConfigurationType.CONVERSION))
  }
}
