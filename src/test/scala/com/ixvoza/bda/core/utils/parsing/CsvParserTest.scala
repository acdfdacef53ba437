/*
 * Checks that CsvParser.fromLine turns a pipe-separated line into a FileHdfs wrapped in a
 * ParsedItem, and that a line with too few fields or an unparsable date gives no value, only a
 * parsing error that carries the raw line.
 */
package com.ixvoza.bda.core.utils.parsing

import com.ixvoza.bda.core.utils.BdaCoreUtils.FmtUtc
import com.ixvoza.bda.core.utils.hdfs.FileHdfs
import org.junit.Assert.assertEquals
import org.junit.Test

class CsvParserTest {

  @Test
  def aGoodLineGivesOnlyTheItemAndABadLineOnlyAnError(): Unit = {
    // Empty fields become None for the optional members, "1.5" becomes Some(1.5), and both
    // timestamps are compared as the millis FmtUtc.parseMillis gives.
    val good = CsvParser.fromLine[FileHdfs]("raw|es|src||1.5|csv|hdfs|f.csv||2020/01/06 10:00:00|2020/01/06 11:00:00|42")
    assertEquals(ParsedItem(Some(FileHdfs("raw", "es", "src", None, Some(1.5), Some("csv"), "hdfs", "f.csv", None,
      FmtUtc.parseMillis("2020/01/06 10:00:00"), FmtUtc.parseMillis("2020/01/06 11:00:00"), 42L))), good)

    for (line <- Seq("raw|es|src", "raw|es|src||1.5|csv|hdfs|f.csv||not a date|2020/01/06 11:00:00|42")) {
      val bad = CsvParser.fromLine[FileHdfs](line)
      assertEquals(None, bad.value)
      assertEquals(line, bad.parsingError.get.line)
    }
  }
}
