/*
 * Runs a sequence sequentially or in parallel, capped at a given level; levels below one throw.
 */
package com.ixvoza.bda.datasourcing.utils

import scala.collection.parallel.ForkJoinTaskSupport

object ParallelUtils {

  def parallelise[T](inputSeq: scala.collection.Seq[T], parLevel: Int): scala.collection.GenSeq[T] = {
    if (parLevel <= 0) {
      throw new IllegalArgumentException("Invalid parlevel: " + parLevel)
    } else if (parLevel == 1) {
      inputSeq
    } else {
      val parConfigs = inputSeq.par
      // Each call creates a new pool with parLevel threads.
      parConfigs.tasksupport = new ForkJoinTaskSupport(new scala.concurrent.forkjoin.ForkJoinPool(parLevel))
      parConfigs
    }
  }
}
