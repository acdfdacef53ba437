/*
 * End-to-end tests of Main, which runs in a child JVM through ChildJvm. Each test writes a parquet
 * file of scores whose key column carries protection metadata, runs Main with command-line options
 * and checks the exit code, the gzipped output files and the keys inside them. Everything lives
 * under one temp root, which is also the child's working directory, so Main's log file is written
 * there. A last test calls DeAnonymiser directly for each kind of identity.
 */
package com.cytalia.es.adm

import java.io.File
import java.nio.file.{Files, Path}
import java.util.zip.GZIPInputStream

import com.ixvoza.bda.{ChildJvm, LocalSpark}
import com.renralia.securedata.enterprise.StandIn
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

import scala.collection.JavaConverters._

class ExporterTest {
  private val root: Path = Files.createTempDirectory("exporter")
  /**
   * This properties file is what the runs pass with -c; the value kept is its path as a string.
   */
  private val config = Files.write(root.resolve("exporter.properties"),
    s"libvibesimplejava.location=${StandIn.Library}\npolicy.url=https://localhost/policy.xml\ntruststore.path=/tmp\n".getBytes).toString
  /**
   * The path is made absolute in the test JVM, because the child runs with root as its working
   * directory and could not resolve conf/ from there.
   */
  private val credentials = new File("conf/user_credentials.properties").getAbsolutePath
  /**
   * These fields become string metadata on the key column. The without parameter of parquet leaves
   * one of them out, which is how the incomplete-metadata error is triggered.
   */
  private val fields = Seq("local_market", "model_category", "model_name", "model_description", "model_owner", "model_algorithm",
    "key_name", "key_description", "model_run_datetime", "run_id", "validity_datetime", "model_frequency")

  /** Rows of keys protected as the conversion protects them (only the msisdn's last eight characters). */
  private def parquet(keys: Seq[String], without: String = ""): String = {
    val metadata = new MetadataBuilder().putString("protect_method", "AUTO").putString("identity", "bdpranonukmsisdn")
    // local_market gets "UK Mobile" and every other field gets "<field> 1". The expected file name
    // at 341 shows them joined with underscores, with the space turned into one too.
    fields.filter(_ != without).foreach(field => metadata.putString(field, if (field == "local_market") "UK Mobile" else s"$field 1"))
    val schema = StructType(Seq(StructField("key", StringType, nullable = false, metadata.build()), StructField("score", DoubleType)))
    val fpe = StandIn.fpe("bdpranonukmsisdn")
    // Each key keeps all but its last 8 characters clear and has those 8 protected. The score is
    // the row index divided by 10, so the scores run from 0.0 to 0.4 for five keys.
    val rows = keys.zipWithIndex.map { case (key, i) => Row(key.dropRight(8) + fpe.protect(key.takeRight(8)), i / 10.0) }
    // Each call writes into its own new temp directory, so several inputs under root never
    // collide.
    val path = Files.createTempDirectory(root, "in").resolve("scores.parquet").toString
    LocalSpark.session.createDataFrame(rows.asJava, schema).write.parquet(path)
    path
  }

  /**
   * Each "<out>" argument is replaced by a new empty output directory, so the files listed come
   * only from this run. They are returned sorted by name, so their index matches the numbering in
   * the name.
   */
  private def export(arguments: String*): (Int, Seq[File]) = {
    val out = Files.createTempDirectory(root, "out").toFile
    val code = ChildJvm.run(root.toFile, classOf[Main].getName, arguments.flatMap {
      case "<out>" => Seq(out.toString)
      case argument => Seq(argument)
    }: _*)
    (code, out.listFiles().toSeq.sortBy(_.getName))
  }

  /**
   * Decompresses an output file and collects every value of a "Key" field in it, in order.
   */
  private def keys(file: File): Seq[String] = "\"Key\":\"([^\"]*)\"".r
    .findAllMatchIn(scala.io.Source.fromInputStream(new GZIPInputStream(new java.io.FileInputStream(file))).mkString).map(_.group(1)).toSeq

  @Test
  def exportsDeAnonymisedKeysSplitBySplitsAndByKeysPerFile(): Unit = {
    // Five 12-character keys that differ only in their last digit.
    val keys = (1 to 5).map(i => s"44770090012$i")
    val input = parquet(keys)
    // With -s 2 the five keys are written to two files, named with 2 and the file's index (1 or 2)
    // followed by 14 digits.
    val (code, files) = export("-t", input, "-o", "<out>", "-c", config, "-u", credentials, "-s", "2")
    assertEquals(0, code)
    assertEquals(2, files.size)
    files.zipWithIndex.foreach { case (file, i) =>
      assertTrue(file.getName, file.getName.matches(s"UK_Mobile_model_category_1_model_name_1_2_${i + 1}_\\d{14}\\.dat\\.gz"))
    }
    // The files together hold exactly the clear original keys, so each protected part was
    // de-anonymised.
    assertEquals(keys.toSet, files.flatMap(this.keys).toSet)
    // log is a function so that it reads the file again after each run; each child run rewrites
    // the log, so quiet holds the first run's text.
    val log = () => new String(Files.readAllBytes(root.resolve(s"${classOf[Main].getName}.log")))
    val quiet = log()
    val (byKeys, keyFiles) = export("-t", input, "-o", "<out>", "-c", config, "-u", credentials, "-k", "2", "-v")
    // Only the run given -v logs the verbose line.
    assertEquals((false, true), (quiet.contains("Verbose Mode is set"), log().contains("Verbose Mode is set")))
    // Here -k 2 gives exit code 0 and two files for the five keys.
    assertEquals((0, 2), (byKeys, keyFiles.size))
    assertEquals(keys.toSet, keyFiles.flatMap(this.keys).toSet)
    // With -k 10, more than the five keys, everything goes into a single file.
    val (fewerThanK, oneFile) = export("-t", input, "-o", "<out>", "-c", config, "-u", credentials, "-k", "10")
    assertEquals((0, 1), (fewerThanK, oneFile.size))
  }

  @Test
  def endsWithTheErrorCodeOfAMissingOptionConfigFileOrMetadataField(): Unit = {
    // All three runs use the same one-key input, which lacks key_description. Each run gets
    // further than the one before it: the first has no -u, the second names a config file that
    // does not exist, and the third has every option, so only the metadata check is left to fail.
    // The exit code is compared with the ordinal of the expected ErrorCode.
    val input = parquet(Seq("447700900121"), without = "key_description")
    assertEquals(Main.ErrorCode.INVALID_COMMANDLINE.ordinal, export("-t", input, "-o", "<out>", "-c", config)._1)
    assertEquals(Main.ErrorCode.INVALID_PROPERTIES_FILE.ordinal, export("-t", input, "-o", "<out>", "-c", s"$root/none", "-u", credentials)._1)
    assertEquals(Main.ErrorCode.INCOMPLETE_MODEL_METADATA.ordinal, export("-t", input, "-o", "<out>", "-c", config, "-u", credentials)._1)
  }

  /** The identity's suffix picks the part left clear: msisdn all but the last 8, imsi 5, imei 8, others none. */
  @Test
  def deAnonymisesTheProtectedPartOfEachIdentity(): Unit = {
    val deAnonymiser = new DeAnonymiser("bda", "bda-secret")
    // Each tuple holds the identity, a value and how many leading characters stay clear. For the
    // 12-character msisdn, 4 stay clear and the last 8 are protected.
    Seq(("bdpranonukmsisdn", "447700900123", 4), ("bdpranonukimsi", "234150123456789", 5),
      ("bdpranonukimei", "356938035643809", 8), ("bdpranonukid", "CUST-00017", 0)).foreach { case (identity, value, clear) =>
      val anonymised = value.take(clear) + StandIn.fpe(identity).protect(value.drop(clear))
      // The identity is the assertion message, so a failure names the identity that did not
      // restore its value.
      assertEquals(identity, value, deAnonymiser.unAnonymise(StandIn.context, anonymised, "AUTO", identity))
    }
  }
}
