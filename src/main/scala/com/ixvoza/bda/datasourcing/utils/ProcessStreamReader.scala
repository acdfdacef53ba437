/*
 * Reads an input stream to its end into one string on a separate thread, so run must finish before
 * getString is called.
 */
package com.ixvoza.bda.datasourcing.utils

import java.io.InputStream

import scala.io.Source

class ProcessStreamReader(inputStream: InputStream) extends Thread {
  val BUFFER_SIZE = 1024
  var result: String = _

  /**
   * Throws if called before run has set result, since result starts as null.
   */
  def getString: String = {
    result.toString
  }

  override def run(): Unit = {
    result = Source.fromInputStream(inputStream).mkString
  }

}
