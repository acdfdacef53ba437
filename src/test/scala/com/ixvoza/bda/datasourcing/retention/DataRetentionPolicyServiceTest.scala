/*
 * Runs the retention manager end to end from an XML policy file in a temporary directory, where
 * each created partition holds one small data file. Every run writes the given policies into
 * retention.xml and calls runRetentionPolicies. The second test checks the Boolean that call
 * returns.
 */
package com.ixvoza.bda.datasourcing.retention

import java.io.File
import java.nio.file.{Files, Path}

import com.ixvoza.bda.LocalHBase
import com.ixvoza.bda.datasourcing.retention.di.RetentionModule
import org.joda.time.DateTime
import org.junit.Assert.{assertEquals, assertFalse}
import org.junit.Test

class DataRetentionPolicyServiceTest {

  private val root = Files.createTempDirectory("retention")

  private def partition(path: String): Path = {
    val directory = Files.createDirectories(root.resolve(path))
    Files.write(directory.resolve("a.csv"), "a".getBytes)
    directory
  }

  private def run(policies: String*): Boolean = {
    val xml = Files.write(root.resolve("retention.xml"),
      s"<configuration><dataRetentionPolicies>${policies.mkString}</dataRetentionPolicies></configuration>".getBytes)
    val configuration = CommandLineParametersConfiguration(xml.toString, new File(LocalHBase.PropertiesFile).getAbsolutePath)
    new DataRetentionPolicyManager(configuration)(new RetentionModule(configuration)).runRetentionPolicies()
  }

  private def policy(path: String, fileSystem: String, enabled: Boolean = true) =
    // Every policy keeps 30 days and skips the conversion status check, so age alone decides
    // deletion.
    s"""<policy path="$root/$path" periodToKeep="30" periodType="d" fileSystem="$fileSystem" checkConversionStatus="false" enabled="$enabled"/>"""

  @Test
  def deletesThePartitionsOlderThanThePeriodOnBothFileSystems(): Unit = {
    val today = new DateTime()
    // Today's partition lies inside the 30-day period and must survive, while the 2020 partition
    // is older.
    val recent = s"year=${today.getYear}/month=${today.getMonthOfYear}/day=${today.getDayOfMonth}/hour=0/jobid=2"
    val partitions = for (fileSystem <- List("local", "hdfs"); path <- List("year=2020/month=1/day=5/hour=3/jobid=1", recent))
      yield partition(s"$fileSystem/$path")

    run(policy("local", "local"), policy("hdfs", "hdfs"))

    assertEquals(List(false, true, false, true), partitions.map(Files.exists(_)))
    // Ancestors left empty are removed too, so no year=2020 directory remains under either root.
    assertFalse(Files.exists(root.resolve("local/year=2020")))
    assertFalse(Files.exists(root.resolve("hdfs/year=2020")))
  }

  @Test
  def refusesTwoPoliciesWithOnePathAndDeletesNothing(): Unit = {
    val old = partition("data/year=2020/month=1/day=5/hour=3/jobid=1")
    // Two policies on the same path, even when one is disabled, make the run return false with
    // nothing deleted.
    assertFalse(run(policy("data", "local"), policy("data", "hdfs", enabled = false)))
    assertEquals(true, Files.exists(old.resolve("a.csv")))
  }
}
