/*
 * Lifts the single-item parsers to RDDs: CSV lines become ParsedItem wrappers carrying a value or
 * an error, while rows map straight to T.
 */
package com.ixvoza.bda.core.utils.parsing.spark

import com.ixvoza.bda.core.utils.parsing._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row

import scala.reflect.ClassTag

object SparkParser {
  def fromCsv[T](lines: RDD[String])(implicit parser: CsvParser[T]): RDD[ParsedItem[T]] = {
    lines map CsvParser.fromLine[T]
  }

  def fromRow[T](rows: RDD[Row])(implicit classTag: ClassTag[T], parser: RowParser[T]): RDD[T] = {
    rows map RowParser.fromRow[T]
  }
}
