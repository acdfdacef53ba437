/*
 * Builds gzip streams: file and string inputs are decompressed on read, and outputs are compressed
 * on write.
 */
package com.ixvoza.bda.datasourcing.ingestion.file

import java.io._
import java.util.zip._

import com.ixvoza.bda.datasourcing.utils.GZIPUtils

object FileStreamFactory {

  def makeInputStream(streamType: String, fileName: String): InputStream = {
    new GZIPInputStream(new FileInputStream(fileName))
  }

  def makeInputStreamFromString(streamType: String, str:String): InputStream = {
    // The bytes from GZIPUtils.byteArrayFromString are decompressed here, so they must be gzip
    // data.
    new GZIPInputStream(new ByteArrayInputStream(GZIPUtils.byteArrayFromString(str)))
  }

  def makeOutputStream(streamType: String, fileName: String): OutputStream = {
      new GZIPOutputStream(new FileOutputStream(fileName))
  }

}
