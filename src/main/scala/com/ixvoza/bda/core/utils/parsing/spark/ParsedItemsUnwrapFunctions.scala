/*
 * Splits an RDD of parse results into successful values and parsing errors, each in its own pass
 * that drops items whose matching option is empty.
 */
package com.ixvoza.bda.core.utils.parsing.spark

import org.apache.spark.rdd.RDD
import com.ixvoza.bda.core.utils.parsing.{ParsedItem, ParsingError}

import scala.reflect.ClassTag

class ParsedItemsUnwrapFunctions[T: ClassTag](self: RDD[ParsedItem[T]]) {
  def values: RDD[T] = {
    // An item holding both a value and an error would appear in both outputs.
    self flatMap (item ⇒ item.value match {
      case Some(v) ⇒ Seq(v)
      case _ ⇒ Seq()
    })
  }

  def errors: RDD[ParsingError] = {
    self flatMap (item ⇒ item.parsingError match {
      case Some(e) ⇒ Seq(e)
      case _ ⇒ Seq()
    })
  }
}
