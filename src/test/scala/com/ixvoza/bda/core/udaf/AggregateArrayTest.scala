package com.ixvoza.bda.core.udaf

import com.ixvoza.bda.LocalSpark
import org.apache.spark.sql.functions.col
import org.junit.Assert.assertEquals
import org.junit.Test

class AggregateArrayTest {

  private val spark = LocalSpark.session
  import spark.implicits._

  @Test
  def givesTheDistinctUnionOfTheArraysOfEachGroup(): Unit = {
    val df = Seq(("a", Seq("x", "y")), ("a", Seq.empty[String]), ("a", Seq("y", "z", "x")), ("b", Seq("q", "q")), ("b", null), ("c", Seq.empty[String]))
      .toDF("key", "items").repartition(2)

    val result = df.groupBy("key").agg(AggregateArray(col("items")).as("items"))
      .as[(String, Seq[String])].collect().toMap

    // a group of one array with duplicates is made distinct too; a null array adds nothing
    assertEquals(Map("a" -> Seq("x", "y", "z"), "b" -> Seq("q"), "c" -> Seq()), result.mapValues(_.sorted))
  }
}
