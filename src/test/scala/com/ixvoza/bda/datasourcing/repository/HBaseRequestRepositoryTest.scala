/*
 * Exercises the HBase-backed request repository against a local HBase set up from a properties
 * file. Requests are inserted, then read back through getAllFiltered with different filter
 * parameters. An update is checked to replace the stored row rather than add a second one. Each
 * test instance draws a random configuration id that every request built by the helper carries, so
 * filtered reads can pin themselves to that id and ignore other rows in the shared table.
 */
package com.ixvoza.bda.datasourcing.repository

import java.util.UUID

import com.ixvoza.bda.LocalHBase
import com.ixvoza.bda.datasourcing.domain.{Request, RequestStatus}
import com.ixvoza.bda.datasourcing.repository.entity.RequestFilterParameters
import com.ixvoza.bda.datasourcing.repository.hbase.HBaseRequestRepository
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class HBaseRequestRepositoryTest {

  private val repository = new HBaseRequestRepository(Some(LocalHBase.PropertiesFile))
  /**
   * JUnit builds a new instance per test method, so each method gets its own id and sees only the
   * rows it inserted.
   */
  private val configurationId = UUID.randomUUID()

  /**
   * createdOn is used for both date fields, and the other fixed values are the same for every
   * request built here.
   */
  private def request(name: String, status: RequestStatus, requestType: String, createdOn: DateTime) =
    Request(Some(name), Some("sum"), UUID.randomUUID(), UUID.randomUUID(), configurationId, "/lake/feed", requestType,
      createdOn, createdOn, status, 0)

  @Test
  def filtersByConfigurationStatusTypeAndTime(): Unit = {
    val now = new DateTime()
    val ingested = request("a.csv", RequestStatus.Ingested, "INGESTION", now.minusHours(2))
    val converted = request("b.csv", RequestStatus.Converted, "INGESTION", now.minusHours(1))
    val older = request("c.csv", RequestStatus.Ingested, "CONVERSION", now.minusDays(3))
    Seq(ingested, converted, older).foreach(repository.insert)
    // Forces this instance's configuration id onto every filter and sorts the file names, so each
    // assertion compares names regardless of scan order.
    def names(filter: RequestFilterParameters) =
      repository.getAllFiltered(filter.copy(configurationId = Some(configurationId))).flatMap(_.fileName).sorted

    assertEquals(List("a.csv", "b.csv", "c.csv"), names(RequestFilterParameters()))
    assertEquals(List("a.csv", "c.csv"), names(RequestFilterParameters(statuses = Some(List(RequestStatus.Ingested)))))
    assertEquals(List("c.csv"), names(RequestFilterParameters(requestType = Some("CONVERSION"))))
    // The window from one day ago to now holds a (two hours old) and b (one hour old), but not c,
    // which was created three days back.
    assertEquals(List("a.csv", "b.csv"), names(RequestFilterParameters(startDateTime = Some(now.minusDays(1)), endDateTime = Some(now))))
    // An empty status list matches nothing; it is not treated as an absent filter.
    assertEquals(Nil, names(RequestFilterParameters(statuses = Some(Nil))))
  }

  @Test
  def anUpdateReplacesTheStatusUnderTheSameRowKey(): Unit = {
    val ingested = request("d.csv", RequestStatus.Ingested, "INGESTION", new DateTime().minusHours(1))
    repository.insert(ingested)
    repository.update(ingested.copy(status = RequestStatus.Converted))
    // Filtering by file id must return exactly one row, which shows the update overwrote the
    // inserted row.
    val found = repository.getAllFiltered(RequestFilterParameters(fileId = Some(ingested.fileId)))
    assertEquals(List((ingested.requestId, RequestStatus.Converted)), found.map(r => (r.requestId, r.status)))
    // A one-millisecond window starting at createdOn still finds the row, so the update changes
    // the status but keeps the creation time.
    val createdThen = repository.getAllFiltered(RequestFilterParameters(fileId = Some(ingested.fileId),
      startDateTime = Some(ingested.createdOn), endDateTime = Some(ingested.createdOn.plusMillis(1))))
    assertEquals(List(RequestStatus.Converted), createdThen.map(_.status))
  }
}
