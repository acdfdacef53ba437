/*
 * Tests the broadcast spatial join on WKT columns. Contains pairs each area with the points it
 * covers, and NearestD pairs each left geometry with its nearest right one by true distance.
 */
package com.ixvoza.bda.core.utils.geometry

import com.ixvoza.bda.LocalSpark
import com.ixvoza.bda.core.utils.geometry.BroadcastSpatialJoinDsl._
import org.junit.Assert.assertEquals
import org.junit.Test
import spatialspark.operator.SpatialOperator

class SpatialJoinTest {

  private val spark = LocalSpark.session
  import spark.implicits._

  /**
   * Point 12 lies on the first square's edge, and point 13 lies in neither square.
   */
  private val points = Seq((10L, "POINT (5 5)"), (11L, "POINT (25 25)"), (12L, "POINT (10 5)"), (13L, "POINT (50 50)"))
    .toDF("poi_id", "poi")

  @Test
  def containsPairsEachAreaWithThePointsItCovers(): Unit = {
    val areas = Seq((1L, "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0))"), (2L, "POLYGON ((20 20, 30 20, 30 30, 20 30, 20 20))"))
      .toDF("area_id", "area")

    // The expected set below includes the boundary point 12, so a point on an area's edge counts
    // as contained.
    val joined = areas.spatialBcJoin(points, "poi_id", "poi", "area_id", "area", SpatialOperator.Contains)

    assertEquals(Set((1L, 10L, "POINT (5 5)"), (1L, 12L, "POINT (10 5)"), (2L, 11L, "POINT (25 25)")),
      joined.select("area_id", "poi_id", "poi").as[(Long, Long, String)].collect().toSet)
  }

  @Test
  def nearestDChoosesByGeometryDistanceNotByEnvelope(): Unit = {
    // the line's envelope holds the query point, but the line itself is 56 away; the point is 20 away
    val right = Seq((20L, "LINESTRING (0 0, 100 100)"), (21L, "POINT (90 30)")).toDF("poi_id", "poi")
    val left = Seq((1L, "POINT (90 10)"), (2L, "POINT (1 2)")).toDF("area_id", "area")

    val joined = left.spatialBcJoin(right, "poi_id", "poi", "area_id", "area", SpatialOperator.NearestD)

    // Point (1 2) is about 0.7 from the line and far from (90 30), so it pairs with 20.
    assertEquals(Set((1L, 21L), (2L, 20L)), joined.select("area_id", "poi_id").as[(Long, Long)].collect().toSet)
  }
}
