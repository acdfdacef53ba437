/*
 * Gzips a string, encoded with Constants.DefaultEncoding, into a byte array held in memory.
 */
package com.ixvoza.bda.datasourcing.utils

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

object GZIPUtils {
  def byteArrayFromString(text: String): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val gzip = new GZIPOutputStream(bytes)
    gzip.write(text.getBytes(Constants.DefaultEncoding))
    // Closing first writes the gzip trailer.
    gzip.close()
    bytes.toByteArray
  }
}
