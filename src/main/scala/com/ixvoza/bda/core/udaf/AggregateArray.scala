/*
 * Spark user-defined aggregate that unions the string arrays of many rows into one deduplicated
 * array. The input, the buffer and the result all use the same string-array type. initialize seeds
 * an empty buffer, update folds each row's array into it, merge joins partial buffers built on
 * different partitions, and evaluate returns the buffer as it stands.
 */
package com.ixvoza.bda.core.udaf

import org.apache.spark.sql.Row
import org.apache.spark.sql.expressions._
import org.apache.spark.sql.types._

/**
 * Collects the distinct strings of an array column; distinct keeps the first occurrence, so output
 * order follows first appearance.
 */
object AggregateArray extends UserDefinedAggregateFunction {

  val usedDataType = new ArrayType(StringType, true)
  override def inputSchema: StructType = StructType(Seq(StructField("item", usedDataType)))
  override def bufferSchema: StructType = StructType(Seq(StructField("sum", usedDataType)))
  override def dataType: DataType = usedDataType
  override def deterministic = true

  override def initialize(buffer: MutableAggregationBuffer) = {
    // Starting from an empty sequence gives the first update an empty sequence to read rather than
    // a null.
    buffer.update(0, Nil)
  }

  override def update(buffer: MutableAggregationBuffer, input: Row) = {
    val currentSum = buffer.getSeq[String](0)
    val currentRow = Option(input.getSeq[String](0)).getOrElse(Nil)  // a null array adds nothing
    (currentSum, currentRow) match {
      // Nil patterns compare by equality, so any empty sequence takes these branches.
      case (Nil, Nil)                      => buffer.update(0, Nil)
      // The first array seen is still deduplicated, so the buffer holds each string once.
      case (Nil, currentRow: Seq[String])  => buffer.update(0, currentRow.distinct)
      case (currentSum: Seq[String], Nil)  => buffer.update(0, currentSum)
      case (currentSum: Seq[String], currentRow: Seq[String]) =>
        // Buffer values come first, so for example Seq("a","b") with row Seq("b","c") gives
        // Seq("a","b","c").
        buffer.update(0, (currentSum ++ currentRow.filter(_ != Nil)).distinct)
    }
  }

  override def merge(buffer1: MutableAggregationBuffer, buffer2: Row) = {
    val currentSum = buffer1.getSeq[String](0)
    val newSum = buffer2.getSeq[String](0)
    (currentSum, newSum) match {
      case (Nil, Nil)                     => buffer1.update(0, Seq())
      case (Nil, newSum: Seq[String])     => buffer1.update(0, newSum)
      case (currentSum: Seq[String], Nil) => buffer1.update(0, currentSum)
      // Partial buffers are each already distinct, but the same string can appear in both, so the
      // union is deduplicated again.
      case (currentSum: Seq[String], newSum: Seq[String]) => buffer1.update(0, (currentSum ++ newSum).distinct)
    }
  }

  override def evaluate(buffer: Row) = {
    buffer.getSeq[String](0)
  }
}
