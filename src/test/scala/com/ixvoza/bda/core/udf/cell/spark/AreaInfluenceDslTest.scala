/*
 * Tests the area-of-influence DSL end to end. Events are joined to location polygons and combined
 * per client into a convex hull, and the test checks the hull's centroid, area and bounding-circle
 * radius. The resulting area then feeds the frequent-city and distance methods, and the test
 * checks both.
 */
package com.ixvoza.bda.core.udf.cell.spark

import com.ixvoza.bda.LocalSpark
import com.ixvoza.bda.core.udf.cell.spark.AreaInfluenceDsl._
import org.junit.Assert.assertEquals
import org.junit.Test

class AreaInfluenceDslTest {

  private val spark = LocalSpark.session
  import spark.implicits._

  @Test
  def areaOfInfluenceGivesFrequentCitiesAndDistancesOfEvents(): Unit = {
    // Client 1 has events at L1 and L2; the expected row takes the earliest begin and the latest
    // end of the two and sums the event values to 2.0 + 3.0 = 5.0.
    val events = Seq(
      ("m1", "i1", "e1", "1", "cdr", "L1", "2020-01-01 08:00:00", "2020-01-01 09:00:00", 2.0),
      ("m1", "i1", "e1", "1", "cdr", "L2", "2020-01-01 07:00:00", "2020-01-01 12:00:00", 3.0),
      ("m2", "i2", "e2", "2", "cdr", "L9", "2020-01-01 07:00:00", "2020-01-01 12:00:00", 3.0))
      .toDF("msisdn", "imsi", "imei", "clientid_other", "data_source", "location_id", "begin_time", "end_time", "event_value")
    // Two unit squares from x 0 to 1 and from 2 to 3; their hull is the 3 by 1 rectangle, with
    // area 3 and centroid (1.5, 0.5).
    val locations = Seq(("L1", "POLYGON ((0 0, 1 0, 1 1, 0 1, 0 0))", 4326), ("L2", "POLYGON ((2 0, 3 0, 3 1, 2 1, 2 0))", 4326))
      .toDF("location_id", "geom", "srid")

    val area = events.generateAreaInfluence(locations)

    // L9 has no geometry, so client 2 is dropped
    assertEquals(Seq(("1", "2020-01-01 07:00:00", "2020-01-01 12:00:00", 5.0, "POINT (1.5 0.5)", 3.0)),
      area.select("clientid_other", "begin_time", "end_time", "event_value", "centroid", "convex_hull_area")
        .as[(String, String, String, Double, String, Double)].collect().toSeq)
    // The smallest circle around the 3 by 1 rectangle has a radius of half its diagonal, sqrt(9 +
    // 1) / 2 = sqrt(2.5).
    assertEquals(math.sqrt(2.5), area.select("mbb_circle_radius").as[Double].first(), 1e-9)

    // Latitude 0.5 and longitude 2.5 lie inside L2, so only city 100 is expected; the city at
    // longitude 5.0 is outside.
    val cities = Seq((0.5, 2.5, 100L), (0.5, 5.0, 200L)).toDF("latitude", "longitude", "geonameid")
    assertEquals(Seq((1L, 100L)),
      area.createClientFrequentCities(cities).select("clientid_other", "event_value").as[(Long, Long)].collect().toSeq)

    val points = Seq(("1", "POINT (0.5 0.5)"), ("1", "POINT (1.5 0.5)"), ("7", "POINT (0 0)")).toDF("clientid_other", "pointWkt")
    val distances = area.distFromAreaInfluence(points).select("pointWkt", "distance").as[(String, Double)].collect().toMap
    // The point of client 7 has no area, so it is dropped from the result.
    assertEquals(Set("POINT (0.5 0.5)", "POINT (1.5 0.5)"), distances.keySet)
    // This point lies inside L1, so its distance is exactly 0.
    assertEquals(0d, distances("POINT (0.5 0.5)"), 0d)
    // inside the convex hull but half a degree of longitude from both parts of the area
    assertEquals(55800d, distances("POINT (1.5 0.5)"), 500d)
  }
}
