/*
 * Concatenates several gzip-compressed files into one gzip output file, with an optional separator
 * after each input. concatFilesStreaming opens the output and gets one chained input from
 * getSequenceInputStream, which calls createInputStream once per path. It then copies the
 * decompressed bytes in 1024-byte chunks into the recompressing output. An IOException during the
 * copy is logged and turned into false. The output, once opened, is flushed and closed whether the
 * copy succeeds or fails. An IOException raised while opening the output itself is not caught here
 * and reaches the caller.
 */
package com.ixvoza.bda.datasourcing.ingestion.file

import java.io.{IOException, SequenceInputStream}
import java.util

import org.slf4j.LoggerFactory

object FileOperations {

  private val logger = LoggerFactory.getLogger(getClass)
  /**
   * Chunk size in bytes for each read from the chained inputs into the output.
   */
  private val bufferSize = 1024

  def concatFilesStreaming(inputFileType: String,
                           inputFilePaths: Array[String],
                           outputFileType: String,
                           outputFilePath: String, fileSeparator : Option[String]): Boolean = {
    // Opened before the try, so the finally block below only runs for an output that really
    // exists.
    val fileOutputStream = FileStreamFactory.makeOutputStream(outputFileType, outputFilePath)
    try {
      val inputSequenceInputStream = getSequenceInputStream(inputFileType, inputFilePaths, fileSeparator)
      // Closing the sequence also closes the inputs not yet read, after a failed read too.
      try {
        val buffer = new Array[Byte](bufferSize)
        // read returns -1 only when every chained input is exhausted, which ends the loop below; a
        // count of 0 or more is written as is.
        var dataLength = inputSequenceInputStream.read(buffer)
        while (dataLength >= 0) {
          fileOutputStream.write(buffer, 0, dataLength)
          dataLength = inputSequenceInputStream.read(buffer)
        }
      } finally inputSequenceInputStream.close()
      true
    } catch {
      case e: IOException =>
        logger.error(s"Concatenating files=[${inputFilePaths.mkString(",")}] to outputFile=[$outputFilePath] with exception=[${e.getMessage}]", e)
        false
    } finally {
      // Runs after the catch too, so even a failed copy leaves a closed, finished gzip file.
      fileOutputStream.flush()
      fileOutputStream.close()
    }
  }

  private def getSequenceInputStream(inputStreamType: String,
                                     inputStreamNames: Array[String], fileSeparator : Option[String]) = {
    // A Vector is used because SequenceInputStream takes an Enumeration, which elements() supplies
    // in insertion order.
    val vector = new util.Vector[java.io.InputStream]()
    // When an input cannot be opened, the inputs already opened are closed.
    try inputStreamNames.foreach(createInputStream(inputStreamType, fileSeparator, vector, _))
    catch { case e: IOException => vector.forEach(_.close()); throw e }

    // The sequence reads the streams in order and moves to the next one when the current one ends.
    new SequenceInputStream(vector.elements())
  }

  // Adds the stream of the given file, followed by the separator stream when one is set
  private def createInputStream(inputStreamType: String, fileSeparator : Option[String], vector : util.Vector[java.io.InputStream], inputStreamName: String): Unit = {
    vector.add(FileStreamFactory.makeInputStream(inputStreamType, inputStreamName))
    // With paths [a, b] and separator ";", the order is a, ";", b, ";", so the separator also
    // follows the last file.
    fileSeparator.foreach(separator => vector.add(FileStreamFactory.makeInputStreamFromString(inputStreamType, separator)))
  }

}
