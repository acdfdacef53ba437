/*
 * Checks community detection on a six-vertex graph made of two triangles joined by one light edge.
 * The triangles must come out as two communities with no community in common.
 */
package com.ixvoza.bda.core.graphx

import com.ixvoza.bda.LocalSpark
import org.junit.Assert.assertEquals
import org.junit.Test

class OverlappingCommunityDetectionTest {

  private val spark = LocalSpark.session
  import spark.implicits._

  @Test
  def twoCliquesJoinedByAWeakEdgeFormTwoCommunities(): Unit = {
    val vertices = (1L to 6L).map(Tuple1(_)).toDF("id")
    // Each edge is listed in both directions; the bridge from 3 to 4 weighs 0.1 and every other
    // edge weighs 1.0.
    val edges = Seq((1L, 2L, 1.0), (2L, 3L, 1.0), (1L, 3L, 1.0), (4L, 5L, 1.0), (5L, 6L, 1.0), (4L, 6L, 1.0), (3L, 4L, 0.1))
      .flatMap { case (a, b, w) => Seq((a, b, w), (b, a, w)) }.toDF("src", "dst", "weight")

    val communities = OverlappingCommunityDetection.detectCommunitiesOnDataFrames(vertices, edges, 10, 2)
      .as[(Long, Map[Long, Double])].collect().toMap.mapValues(_.keySet)

    // All three vertices of the first triangle have the same set of communities.
    assertEquals(1, Set(1L, 2L, 3L).map(communities).size)
    assertEquals(1, Set(4L, 5L, 6L).map(communities).size)
    assertEquals(communities(1L).intersect(communities(6L)), Set.empty)
  }
}
