/*
 * Type class for turning a Spark Row into a T; the companion helpers find the parser implicitly
 * and apply it to one row, or lazily to each row of an iterator.
 */
package com.ixvoza.bda.core.utils.parsing

import org.apache.spark.sql.Row

object RowParser extends Serializable {
  def fromRow[T](row: Row)(implicit rowParser: RowParser[T]): T = rowParser fromRow row
  def fromRows[T](rows: Iterator[Row])(implicit rowParser: RowParser[T]): Iterator[T] = rows map fromRow[T]
}

abstract class RowParser[T] extends Serializable{
  def fromRow(row: Row): T
}
