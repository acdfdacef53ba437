/*
 * Checks the SQL type mapping in two ways. Through main, it reads one type per line from an input
 * file and writes one result per line. Through convertType, the second element of the returned
 * tuple is the mapped type.
 */
package com.ixvoza.bda.datasourcing.utils

import java.nio.file.Files

import org.junit.Assert.assertEquals
import org.junit.Test

import scala.collection.JavaConverters._

class ScalaTypeConverterTest {

  @Test
  def writesOneConvertedTypeALineForEachSqlType(): Unit = {
    val input = Files.createTempFile("types", ".txt")
    val output = Files.createTempFile("converted", ".txt")
    Files.write(input, Seq("BIGINT", "varchar(20)", "DECIMAL(10,2)", "DECIMAL(18)", "DECIMAL(9,0)", "TIMESTAMP(3)",
      "TIMESTAMP(2)", "DATE", "SMALLINT", "unknown").asJava)

    ScalaTypeConverter.main(Array(input.toString, output.toString))

    // A decimal with a scale maps to double, while one without a scale, or with scale 0, maps to
    // long or integer by precision. TIMESTAMP(3) gets a millisecond pattern, TIMESTAMP(2) falls
    // back to string, and unknown names become string.
    assertEquals(Seq("long", "string", "double", "long", "integer", "timestamp;yyyy-MM-dd HH:mm:ss.SSS", "string",
      "timestamp;yyyy-MM-dd", "integer", "string"), Files.readAllLines(output).asScala)
  }

  @Test
  def takesTheDefaultPrecisionOfATimestampOrDecimalGivenWithoutOne(): Unit =
    assertEquals(Seq("timestamp;yyyy-MM-dd HH:mm:ss.SSSSSS", "integer"),
      Seq("TIMESTAMP", "decimal").map(ScalaTypeConverter.convertType(_)._2))
}
