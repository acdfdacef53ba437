/*
 * Importing or mixing in this trait lets any RDD of ParsedItem call values and errors directly,
 * through an implicit conversion to the unwrap functions.
 */
package com.ixvoza.bda.core.utils.parsing.spark

import com.ixvoza.bda.core.utils.parsing.ParsedItem
import org.apache.spark.rdd.RDD

import scala.reflect.ClassTag

trait ParsedItemsDsl {
  implicit def parsedItemsUnwrapFunctions[T: ClassTag](wrappedItems: RDD[ParsedItem[T]]): ParsedItemsUnwrapFunctions[T] = new ParsedItemsUnwrapFunctions[T](wrappedItems)
}

object ParsedItemsDsl extends ParsedItemsDsl
