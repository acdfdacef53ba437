/*
 * Exercises conversion planning and partitioning rules directly, without running a conversion. The
 * rules covered are how many parallel inputs a job takes, which physical plan the planner chooses,
 * where a partition value is derived from, when a job load is full, how a struct type string
 * parses, and how the input wildcard is built. The expected values below are traced one case at a
 * time.
 */
package com.ixvoza.bda.datasourcing.conversion

import java.util.UUID

import com.ixvoza.bda.datasourcing.conversion.configuration.{ConversionCommandLineParameters, ScalaTypeParser}
import com.ixvoza.bda.datasourcing.conversion.configuration.entity.{ConfigurationConversion, ConfigurationConversionDataLocation, ConfigurationConversionPartition}
import com.ixvoza.bda.datasourcing.conversion.di.ConversionModule
import com.ixvoza.bda.datasourcing.conversion.partition.{PartitionColumnsBuilder, PartitionElement, PartitionValueFactory}
import com.ixvoza.bda.datasourcing.conversion.tuning.SparkJobTuning
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load.{FileLoad, JobLoad, JobLoadBuilder}
import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.planner.{JobsPlanRequirements, JobsPlannerImpl}
import com.ixvoza.bda.datasourcing.domain.FileMetadata
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.joda.time.DateTime
import org.junit.Assert.{assertEquals, assertFalse}
import org.junit.Test

class ConversionRulesTest {

  /**
   * Each file has size 1 and random ids; only name and partitions matter to these rules.
   */
  private def file(name: String, partitions: String) =
    FileMetadata(UUID.randomUUID(), UUID.randomUUID(), name, "csv", 1, "/lake", partitions, None, new DateTime())

  @Test
  def aJobTakesTheFeedsFilesWithinItsBoundsAndThePlannerTheFirstPlanBusyEnough(): Unit = {
    val files = List.fill(3)(file("f.csv", ""))
    val tuning = new SparkJobTuning
    // With 3 files and a minimum of 1: a maximum of 2 gives 2, no maximum gives 3, a minimum of 5
    // gives 5, and no files with a minimum of 0 still gives 1.
    assertEquals(2, tuning.getOptimalNumOfParallelInputs(files, 1, Some(2)))
    assertEquals(3, tuning.getOptimalNumOfParallelInputs(files, 1, None))
    assertEquals(5, tuning.getOptimalNumOfParallelInputs(files, 5, None))
    assertEquals(1, tuning.getOptimalNumOfParallelInputs(Nil, 0, None))

    val planner = new JobsPlannerImpl()(new ConversionModule(ConversionCommandLineParameters()))
    // For 4 the requirements are 1, 4 and 8 jobs; for 0 only a single requirement of 1 is
    // produced.
    assertEquals(List(1, 4, 8).map(JobsPlanRequirements(_)), planner.getJobsPlanRequirementsSeq(4))
    assertEquals(List(JobsPlanRequirements(1)), planner.getJobsPlanRequirementsSeq(0))
    def plan(size: Int) = Seq.fill(size)(JobLoad(UUID.randomUUID(), Nil, 1d))
    val plans = Seq(plan(5), plan(12), plan(20))
    // Plans hold 5, 12 and 20 loads; 4 picks the 12-load plan, while 10 picks the 20-load plan.
    assertEquals(Some(plans(1)), planner.selectBestPhysicalPlan(plans, 4))
    assertEquals(Some(plans(2)), planner.selectBestPhysicalPlan(plans, 10))
  }

  @Test
  def partitionValuesComeFromTheFileNameItsPathAColumnOrTheDate(): Unit = {
    val metadata = Some(file("sales_20261201.csv", "year=2026/month=12/day=1/jobid=7"))
    // By default there are no earlier partitions and the row is null, so only file-based sources
    // can yield a value.
    def value(partition: ConfigurationConversionPartition, earlier: List[PartitionElement] = Nil, row: Row = null) =
      PartitionValueFactory.getPartitionValue(earlier, partition, row, None, metadata).map(_.value)

    // The characters at 6 until 10 of "sales_20261201.csv" are "2026", converted to an integer; 10
    // until 14 give "1201", kept as a string.
    assertEquals(Some(2026), value(ConfigurationConversionPartition("year", "integer", "6:10", "filename")))
    assertEquals(Some("1201"), value(ConfigurationConversionPartition("md", "string", "10:14", "filename")))
    // Read from the month=12 segment of the file's partitions.
    assertEquals(Some(12), value(ConfigurationConversionPartition("month", "integer", "", "filepath:month")))
    val month = ConfigurationConversionPartition("month", "integer", "", "filepath:month")
    val year = ConfigurationConversionPartition("year", "integer", "", "filepath:year")
    // The datetime source with "last" needs year and month from earlier partitions: December 2026
    // gives 31.
    assertEquals(Some(31), value(ConfigurationConversionPartition("day", "integer", "last", "datetime"),
      List(PartitionElement(year, 2026), PartitionElement(month, 12))))
    // A column source with no row yields no value.
    assertEquals(None, value(ConfigurationConversionPartition("day", "integer", "0:2", "column:day")))
  }

  @Test
  def tenFilesOfATenthFillAJob(): Unit = {
    val builder = new JobLoadBuilder
    (1 to 10).foreach(_ => builder.addFileLoad(FileLoad(UUID.randomUUID(), file("f.csv", ""), 0.1)))
    assertFalse(builder.hasResidualCapacity)
  }

  @Test
  def aStructFieldNameMayHoldDigits(): Unit =
    // The digit in "address1" must stay part of the field name.
    assertEquals(StructType(Seq(StructField("address1", StringType))), ScalaTypeParser.parse("struct[address1: string]"))

  @Test
  def thePartitionWildcardAddsOnlyTheLevelsMissingFromTheInputLocation(): Unit = {
    // Three partitions read from the file path, in year, month, day order.
    val partitions = List("year", "month", "day").map(ConfigurationConversionPartition(_, "integer", "", "filepath"))
    val conversion = ConfigurationConversion(dataLocation = ConfigurationConversionDataLocation("/lake", "/lake/in/year=2026", "", "", ""),
      conversionPartitionFields = partitions)
    // The input location already ends in year=2026, so only month=* and day=* are appended.
    assertEquals("/lake/in/year=2026/month=*/day=*", PartitionColumnsBuilder.createPartitionWildcard(conversion))
  }
}
