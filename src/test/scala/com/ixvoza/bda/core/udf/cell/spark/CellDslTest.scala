/*
 * Tests of CellDsl. Cells are round-tripped through parquet, and withCoverage must pick each
 * cell's snapshot for the requested day and draw its coverage in a planar SRID. The broadcast map
 * of geometries must skip rows it cannot use, and a cell with no type must be read as Unknown. The
 * planar SRIDs are EPSG codes passed to GeomUtils.
 */
package com.ixvoza.bda.core.udf.cell.spark

import java.nio.file.Files

import com.ixvoza.bda.LocalSpark
import com.ixvoza.bda.core.udf.cell.spark.CellDsl._
import com.ixvoza.bda.core.udf.cell.{Cell, Coverage, FourG, Macro, Unknown}
import com.ixvoza.bda.core.utils.geometry.GeomUtils
import org.apache.spark.sql.Row
import org.junit.Assert.{assertEquals, assertFalse, assertTrue}
import org.junit.Test

class CellDslTest {

  private val spark = LocalSpark.session
  import spark.implicits._

  /**
   * Every field except the id, the day, the coverage values and the longitude is fixed. That is
   * why every identifier asserted below starts with 214_01_100_7_.
   */
  private def cell(id: String, day: Int, azimuth: Double, beamwidth: Double, radiusMax: Option[Double], radius90: Option[Double] = None,
                   longitude: Double = -3.7) =
    Cell(id, "214", "01", Some("100"), Some("7"), None, Macro, Coverage(azimuth, beamwidth, radiusMax, radius90, None, None, None),
      None, FourG, longitude, 40.4, None, None, 1, "2020/01/01", "2099/12/31", "address", None, 2020, 1, day)

  @Test
  def cellsRoundTripThroughParquetAndGetTheCoverageOfTheNearestSnapshot(): Unit = {
    // c1 has snapshots on days 1 and 10, c2 has no radius at all, and c3 is omnidirectional with
    // radiusMax 0 but radius90 500.
    val cells = Seq(cell("c1", 1, 90, 90, Some(1000)), cell("c1", 10, 0, 90, Some(1000)), cell("c2", 3, 0, 60, None),
      cell("c3", 3, 0, 360, Some(0), Some(500)))
    val path = Files.createTempDirectory("cells").resolve("out").toString
    spark.sparkContext.parallelize(cells).saveAsParquetFile(path)
    val read = spark.read.parquet(path)
    assertEquals(cells.toSet, read.rdd.toCell.collect().toSet)

    // The coverage is requested for day 3 of month 1, drawn in EPSG 32630.
    val covered = read.withCoverage(32630, 2020, 1, 3)
    val byId = covered.select("cell_identifier", "day_orig", "day", "range", "geom").as[(String, Int, Int, Double, String)]
      .collect().map(r => r._1 -> r).toMap
    assertEquals(Set("214_01_100_7_c1", "214_01_100_7_c2", "214_01_100_7_c3"), byId.keySet)

    val (_, dayOrig, day, range, wkt) = byId("214_01_100_7_c1")
    // c1 is given its day-1 snapshot rather than its day-10 one, and its range is radiusMax, 1000.
    assertEquals((1, 3, 1000d), (dayOrig, day, range))
    val sector = GeomUtils.parseWkt(wkt, 32630)
    val site = GeomUtils.transformGeom(GeomUtils.parseWkt("POINT (-3.7 40.4)", 4326), 32630).getCoordinate
    // azimuth 90 points east: a quarter disc of radius 1000 m
    assertTrue(sector.covers(GeomUtils.parseWkt(s"POINT (${site.x + 500} ${site.y})", 32630)))
    assertFalse(sector.covers(GeomUtils.parseWkt(s"POINT (${site.x} ${site.y + 500})", 32630)))
    // A quarter disc of radius 1000 has an area of about 785398; the tolerance allows for drawing
    // the arc as straight chords.
    assertEquals(math.Pi * 1e6 / 4, sector.getArea, 5e3)

    assertEquals("Point", GeomUtils.parseWkt(byId("214_01_100_7_c2")._5, 32630).getGeometryType)
    // With no radius the range is 0, and the coverage is the site point alone.
    assertEquals(0d, byId("214_01_100_7_c2")._4, 0d)
    // With radiusMax 0, the range of c3 comes out as its radius90, 500.
    assertEquals(500d, byId("214_01_100_7_c3")._4, 0d)
    // Beamwidth 360 gives a full circle, pi * 500^2, about 785398.
    assertEquals(math.Pi * 250000, GeomUtils.parseWkt(byId("214_01_100_7_c3")._5, 32630).getArea, 8e3)

    // The broadcast map has one entry for each covered cell identifier.
    assertEquals(byId.keySet, covered.toBroadcastMap().value.keySet)
  }

  @Test
  def omniCellOnTheGreenwichMeridianGetsAClosedCircle(): Unit = {
    // planar x near 0, where the last arc point differs from the first by rounding
    val cells = spark.createDataFrame(spark.sparkContext.parallelize(Seq(cell("c4", 3, 0, 360, Some(1000), longitude = 0).row)), Cell.Schema)

    val wkt = cells.withCoverage(3857, 2020, 1, 3).select("geom").as[String].first()

    // A full circle of radius 1000 has an area of about 3.14e6. The assertion checks that the ring
    // closed and came out as a polygon with that area.
    assertEquals(math.Pi * 1e6, GeomUtils.parseWkt(wkt, 3857).getArea, 3e4)
  }

  @Test
  def broadcastMapDropsRowsWithUnreadableOrInvalidGeometry(): Unit = {
    // Row b holds text that is not WKT, and row c is a self-crossing (bow-tie) polygon, so neither
    // may reach the map.
    val geoms = Seq(("a", "POINT (1 2)", 4326), ("b", "not wkt", 4326), ("c", "POLYGON ((0 0, 1 1, 1 0, 0 1, 0 0))", 4326))
      .toDF("cell_identifier", "geom", "srid")

    val map = geoms.toBroadcastMap().value

    assertEquals(Set("a"), map.keySet)
    // The parsed geometry keeps the SRID given in the srid column.
    assertEquals(4326, map("a").getSRID)
  }

  @Test
  def aCellWithoutTypeIsReadAsUnknown(): Unit = {
    val row = Row.fromSeq(cell("c5", 3, 0, 90, None).row.toSeq.updated(6, null))
    assertEquals(Unknown, spark.createDataFrame(spark.sparkContext.parallelize(Seq(row)), Cell.Schema).rdd.toCell.first().cell_type)
  }
}
