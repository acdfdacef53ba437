package com.ixvoza.bda.datasourcing.conversion

import java.nio.file.{Files, Paths}

import com.ixvoza.bda.LocalSpark
import org.junit.Assert.assertEquals
import org.junit.Test

class ReadActionsTest {

  private def feedReading(action: String, files: String) = new ConversionFeed(_
    .replace("""<readAction name="ReadFromCsvAction">""", s"""<readAction name="$action">""")
    .replace("""<files type="DELIMITED" separator="|" charset="UTF-8"/>""", files))

  @Test
  def readsEncodedCsv(): Unit = {
    val feed = feedReading("ReadFromEncodedCsvAction", """<files type="DELIMITED" separator="|" charset="ISO-8859-1"/>""")
    feed.ingestBytes("sales_20261201.csv", 1, "id|amount|customer\n1|2|josé\n".getBytes("ISO-8859-1"))
    feed.run(feed.parameters("conversion"))
    assertEquals(Set("1|2.0|JOSÉ"), feed.parquet(1))
  }

  @Test
  def readsParquetKeepingTheSchemaColumns(): Unit = {
    val feed = feedReading("ReadFromParquetAction", """<files type="DELIMITED"/>""")
    val written = Files.createTempDirectory("written").resolve("p").toString
    import LocalSpark.session.implicits._
    Seq(("1", "2.5", "ann", "dropped")).toDF("id", "amount", "customer", "extra").coalesce(1).write.parquet(written)
    val part = Files.list(Paths.get(written)).filter(_.toString.endsWith(".parquet")).findFirst().get
    feed.ingestBytes("sales_20261202.parquet", 2, Files.readAllBytes(part))
    feed.run(feed.parameters("conversion"))
    assertEquals(Set("1|2.5|ANN"), feed.parquet(2))
  }

  @Test
  def readsXmlRows(): Unit = {
    val feed = feedReading("ReadFromXmlAction", """<files type="DELIMITED" separator="sale"/>""")
    feed.ingest("sales_20261203.xml", 3, "<sales><sale><id>1</id><amount>3</amount><customer>bob</customer></sale>",
      "<sale><id>2</id><amount>4</amount><customer>eve</customer></sale></sales>")
    feed.run(feed.parameters("conversion"))
    assertEquals(Set("1|3.0|BOB", "2|4.0|EVE"), feed.parquet(3))
  }
}
