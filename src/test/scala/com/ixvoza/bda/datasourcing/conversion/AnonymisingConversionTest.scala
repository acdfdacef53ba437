/*
 * Runs a full conversion in a child JVM with every field action rewritten to anonymise its column,
 * once with mock.test=false and once with mock.test=true. For each column it then compares the
 * result with the clear value: the prefix must stay unchanged, character types must be kept, and
 * StandIn.fpe must reverse the tail. For the mock, the tail must simply be reversed. A second
 * child program checks that the library context loader returns one shared context and that a
 * failing anonymisation names its method but not the value. Each child JVM needs its SDK property
 * files in its working directory, which sdkFiles supplies.
 */
package com.ixvoza.bda.datasourcing.conversion

import java.io.File
import java.nio.file.{Files, Path, Paths}

import com.ixvoza.bda.datasourcing.conversion.row.action.impl.AnonymiseFunction
import com.ixvoza.bda.{ChildJvm, LocalHBase, LocalSpark}
import com.ixvoza.bda.datasourcing.anonymisation.{BasicAnonymiseManager, MockAnonymiseManager, VoltageApiLibraryContextLoader}
import com.renralia.securedata.enterprise.StandIn
import org.junit.Assert.{assertEquals, assertNotEquals, assertTrue}
import org.junit.Test

class AnonymisingConversionTest {
  /**
   * Each column is paired with how many leading characters must stay in the clear; "id" has 0, so
   * its whole value must change.
   */
  private val columns = Seq("msisdn" -> 4, "imsi" -> 5, "imei" -> 8, "postcode" -> 5, "id" -> 0)
  private val values = Seq("447700900123", "234150123456789", "356938035643809", "SW1A 1AA", "CUST-00017")

  /**
   * Writes the SDK properties, with the mock flag, into the working directory and copies in the
   * credentials, so the child JVM can use plain relative file names.
   */
  private def sdkFiles(work: Path, mock: Boolean): Path = {
    Files.write(work.resolve("voltage_api.properties"), s"libvibesimplejava.location=${StandIn.Library}\npolicy.url=https://localhost/policy.xml\ntruststore.path=/tmp\nmock.test=$mock\n".getBytes)
    Files.copy(Paths.get("conf/user_credentials.properties"), work.resolve("user_credentials.properties"))
    work
  }

  /** Converts one row whose fields are anonymised (bdpranonuk<column>) in a working directory holding the SDK files. */
  private def convert(mock: Boolean): Map[String, String] = {
    val feed = new ConversionFeed
    // The (?s) flag lets ".*" span lines, so the whole schema and fieldActions blocks are
    // replaced: every column becomes a required string with a row anonymise action named
    // bdpranonuk plus the column.
    val xml = new String(Files.readAllBytes(Paths.get(feed.configFile)))
      .replaceAll("(?s)<schema>.*</schema>", columns.map(c => s"""<field name="${c._1}" type="string" required="true"/>""").mkString("<schema>", "", "</schema>"))
      .replaceAll("(?s)<fieldActions>.*</fieldActions>", columns.map(c =>
        s"""<fieldAction fieldName="${c._1}" actionType="row" actionParameter="anonymise" actionMethod="bdpranonuk${c._1}"/>""").mkString("<fieldActions>", "", "</fieldActions>"))
    Files.write(Paths.get(feed.configFile), xml.getBytes)
    // One header and one data row on day 1, which matches the partition read back below.
    feed.ingest("sales_20261201.csv", 1, columns.map(_._1).mkString("|"), values.mkString("|"))
    val work = sdkFiles(Files.createDirectory(feed.root.resolve("work")), mock)
    // The warehouse and the Derby metastore sit under this feed's root, so the two conversions in
    // one test don't share catalog state.
    val spark = Files.write(feed.root.resolve("spark.properties"), (s"spark.sql.warehouse.dir=${feed.root}/warehouse\nspark.ui.enabled=false\n" +
      s"spark.hadoop.javax.jdo.option.ConnectionURL=jdbc:derby:;databaseName=${feed.root}/metastore_db;create=true\n").getBytes)
    // A Scala object's class name ends in "$", so it is stripped to get the class that holds the
    // static main.
    ChildJvm.run(work.toFile, ConversionProgram.getClass.getName.stripSuffix("$"), "conversion", "-c", feed.configFile,
      "-i", feed.configurationId.toString, "-f", feed.fromPath, "-h", new File(LocalHBase.PropertiesFile).getAbsolutePath,
      "-s", spark.toString, "-v", "voltage_api.properties", "-u", "user_credentials.properties")
    // The file has a single data row, so head is that row.
    val row = LocalSpark.session.read.parquet(s"${feed.root}/parquet/sales/year=2026/month=12/day=1").collect().head
    columns.map(c => c._1 -> row.getAs[String](c._1)).toMap
  }

  @Test
  def anonymisesThroughTheStandInAndThroughTheMock(): Unit = {
    val standIn = convert(mock = false)
    val mocked = convert(mock = true)
    // Worked example for the mock: msisdn keeps 4 characters, so "447700900123" becomes "4477"
    // plus "00900123" reversed, which is "447732100900".
    columns.zip(values).foreach { case ((column, clear), value) =>
      val anonymised = standIn(column)
      assertNotEquals(value, anonymised)
      assertEquals(value.take(clear), anonymised.take(clear))
      // Character.getType must match position by position, so digits stay digits and the space in
      // the postcode stays a space.
      assertEquals(value.map(Character.getType), anonymised.map(Character.getType))
      // Applying the same method's access to the anonymised tail must give the clear tail back.
      assertEquals(value.drop(clear), StandIn.fpe(s"bdpranonuk$column").access(anonymised.drop(clear)))
      assertEquals(value.take(clear) + value.drop(clear).reverse, mocked(column))
    }
  }

  @Test
  def theLibraryContextIsKeptAndAFailedAnonymisationNamesTheMethodButNotTheValue(): Unit = {
    val work = sdkFiles(Files.createTempDirectory("anonymise"), mock = false)
    ChildJvm.run(work.toFile, AnonymiseWithAnUnbuiltMethod.getClass.getName.stripSuffix("$"))
    // The child's output is read from the log named after the program's class in the working
    // directory.
    val lines = new String(Files.readAllBytes(work.resolve(AnonymiseWithAnUnbuiltMethod.getClass.getName.stripSuffix("$") + ".log"))).split("\n")
    assertTrue(lines.contains("same context: true"))
    val errors = lines.filter(_.startsWith("error: ")).toSeq
    // The second word of each error line is the exception's simple class name; both managers must
    // fail.
    assertEquals(Seq("AnonymiseErrorException", "AnonymiseErrorException"), errors.map(_.split(" ")(1)))
    // The method must appear in brackets, and the clear value must not leak into the message.
    errors.foreach(error => assertTrue(error, error.contains("[bdpranonukcustomer]") && !error.contains("CUST-00017")))
  }

  @Test
  def aUkMobileNumberWithSurroundingSpacesIsAnonymisedAsAnMsisdn(): Unit =
    // Despite the leading space, the value leads bdpranonukmsisdnid to resolve to the
    // bdpranonukmsisdn method.
    assertEquals("bdpranonukmsisdn", new AnonymiseFunction().finalAnonymisationMethod("bdpranonukmsisdnid", " 447700900123"))
}

/** Anonymises a value through the SDK and through the mock with a method that neither has built (run in the SDK files' directory). */
object AnonymiseWithAnUnbuiltMethod {
  /**
   * Run as the child program of the test above, printing lines the test reads back from its log.
   */
  def main(arguments: Array[String]): Unit = {
    val loader = VoltageApiLibraryContextLoader.getInstance
    // Uses reference equality, so "true" means both calls returned the same instance.
    println(s"same context: ${loader.getLibraryContext eq loader.getLibraryContext}")
    // Catching Throwable lets each manager be tried and print exactly one error line, even when
    // the first fails.
    Seq(BasicAnonymiseManager, MockAnonymiseManager).foreach { manager =>
      try manager.anonymise("customer", "CUST-00017", "bdpranonukcustomer")
      catch { case e: Throwable => println(s"error: ${e.getClass.getSimpleName} ${e.getMessage}") }
    }
  }
}
