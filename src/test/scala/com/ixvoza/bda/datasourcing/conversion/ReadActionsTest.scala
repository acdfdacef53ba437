/*
 * Checks that each read action of the conversion (encoded CSV, Parquet, XML and NetCam binary
 * records) turns an ingested file into the expected output rows. Each test derives a
 * ConversionFeed from the base configuration by plain text replacement, ingests one file under a
 * job number, runs the "conversion" parameters and compares the rows written for that number as
 * pipe-joined strings. String.replace acts only on exact matches, so if the base configuration
 * spelled the readAction or files element differently, the default CSV reader would stay in place.
 */
package com.ixvoza.bda.datasourcing.conversion

import java.nio.file.{Files, Paths}

import com.ixvoza.bda.LocalSpark
import com.ixvoza.bda.datasourcing.conversion.action.impl.netcam.NetCamMetricsRecordParser
import org.apache.spark.sql.Row
import org.junit.Assert.assertEquals
import org.junit.Test

class ReadActionsTest {

  /**
   * The caller's edit runs on the raw XML before the two fixed replacements, so an edit must leave
   * the readAction and files elements intact for those to match. The default identity keeps the
   * XML as it is.
   */
  private def feedReading(action: String, files: String, edit: String => String = identity) = new ConversionFeed(xml => edit(xml)
    .replace("""<readAction name="ReadFromCsvAction">""", s"""<readAction name="$action">""")
    .replace("""<files type="DELIMITED" separator="|" charset="UTF-8"/>""", files))

  @Test
  def readsEncodedCsv(): Unit = {
    val feed = feedReading("ReadFromEncodedCsvAction", """<files type="DELIMITED" separator="|" charset="ISO-8859-1"/>""")
    // ISO-8859-1 stores the accented letter as a single byte, so the expected row appears only
    // when the action decodes with the configured charset instead of UTF-8.
    feed.ingestBytes("sales_20261201.csv", 1, "id|amount|customer\n1|2|josé\n".getBytes("ISO-8859-1"))
    feed.run(feed.parameters("conversion"))
    assertEquals(Set("1|2.0|JOSÉ"), feed.parquet(1))
  }

  @Test
  def readsEncodedCsvLinesWithQuotedFieldsAsWritten(): Unit = {
    val customer = """<field name="customer" description="Customer" type="string" required="false"/>"""
    // Removes the customer field and re-inserts it first in the schema, so the schema matches the
    // file's header order customer|id|amount.
    val feed = feedReading("ReadFromEncodedCsvAction", """<files type="DELIMITED" separator="|" charset="ISO-8859-1"/>""",
      _.replace(customer, "").replace("<schema>", "<schema>" + customer))
    // The cell holds DOMAIN, two backslashes and ann inside double quotes. The expected row drops
    // the quotes but keeps both backslashes as written.
    feed.ingest("sales_20261205.csv", 5, "customer|id|amount", "\"DOMAIN\\\\ann\"|5|2")
    feed.run(feed.parameters("conversion"))
    assertEquals(Set("DOMAIN\\\\ANN|5|2.0"), feed.parquet(5))
  }

  @Test
  def readsParquetKeepingTheSchemaColumns(): Unit = {
    val feed = feedReading("ReadFromParquetAction", """<files type="DELIMITED"/>""")
    val written = Files.createTempDirectory("written").resolve("p").toString
    import LocalSpark.session.implicits._
    // coalesce(1) makes Spark write a single part file. The extra column checks that only the
    // schema's columns survive the read.
    Seq(("1", "2.5", "ann", "dropped")).toDF("id", "amount", "customer", "extra").coalesce(1).write.parquet(written)
    // The filter skips the marker and checksum files that Spark writes next to the part file. get
    // throws if no part file exists.
    val part = Files.list(Paths.get(written)).filter(_.toString.endsWith(".parquet")).findFirst().get
    feed.ingestBytes("sales_20261202.parquet", 2, Files.readAllBytes(part))
    feed.run(feed.parameters("conversion"))
    assertEquals(Set("1|2.5|ANN"), feed.parquet(2))
  }

  @Test
  def readsXmlRows(): Unit = {
    // Here the separator names the element that holds each row, so the two sale elements become
    // two rows even though the document is split over two ingested lines.
    val feed = feedReading("ReadFromXmlAction", """<files type="DELIMITED" separator="sale"/>""")
    feed.ingest("sales_20261203.xml", 3, "<sales><sale><id>1</id><amount>3</amount><customer>bob</customer></sale>",
      "<sale><id>2</id><amount>4</amount><customer>eve</customer></sale></sales>")
    feed.run(feed.parameters("conversion"))
    assertEquals(Set("1|3.0|BOB", "2|4.0|EVE"), feed.parquet(3))
  }

  @Test
  def readsNetCamRecordsWithTheFrequencyOfTheirResource(): Unit = {
    val metrics = Files.createTempFile("netcam", ".tsv")
    Files.write(metrics, "\"STR_NAME\"\t\"IDX_IND\"\n\"CM US Frequency If 1\"\t7\n\"Rx Power If 1\"\t8\n".getBytes)
    // Swaps in the binary reader and the NetCam conversion, points to the metrics reference file,
    // and allows the output to have fewer rows than the input, because two records are expected to
    // give one row.
    val feed = new ConversionFeed(_
      .replace("""<readAction name="ReadFromCsvAction">""", """<readAction name="ReadFromBinaryAction">""")
      .replace("""<conversionAction name="BasicConversionAction"/>""", """<conversionAction name="NetCamConversionAction"/>""")
      .replace("""<property name="datasource" value="sales"/>""", s"""<property name="datasource" value="sales"/>
        <property name="netcamMetricsRefFilePath" value="$metrics"/><property name="DifferentNumberOfRowsInInputAndOutputAllowed" value="true"/>"""))
    // Each record is 22 big-endian bytes: the metric index, resource index 100, an int, the double
    // value and a short, in that order.
    def record(metric: Int, value: Double) = java.nio.ByteBuffer.allocate(22)
      .putInt(metric).putInt(100).putInt(1796126400).putDouble(value).putShort(3.toShort).array()
    // Metric 7 is the frequency entry of the reference file and metric 8 is the power entry, both
    // on resource 100. The assertion expects a single power row whose Frequency column shows
    // 603000000 as 603.0.
    feed.ingestBytes("sales_20261204.bin", 4, record(7, 603000000d) ++ record(8, -3.5))
    feed.run(feed.parameters("conversion"))
    // Reads the output parquet directly to get named columns rather than the joined strings of
    // feed.parquet.
    val rows = LocalSpark.session.read.parquet(s"${feed.root}/parquet/sales").collect()
    assertEquals(List((100, -3.5, 603.0, "Rx Power")), rows.map(r => (r.getAs[Int]("IdxResource"), r.getAs[Double]("Value"),
      r.getAs[Double]("Frequency"), r.getAs[String]("FormulaName"))).toList)
  }

  @Test
  def aNetCamMetricNameMayGoOnAfterItsInterface(): Unit =
    // The name keeps only the text before If; the reference index 9 comes next and the interface
    // number 1 comes last, whatever text trails after it.
    assertEquals(Row("Rx Power", 9, 1), NetCamMetricsRecordParser.row("\"Rx Power If 1 Upstream\"\t9"))
}
