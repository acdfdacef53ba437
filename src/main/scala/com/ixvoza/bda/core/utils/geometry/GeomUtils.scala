/*
 * JTS geometry helpers: they read WKT with a chosen SRID and precision model, reproject between
 * EPSG codes through proj4j, test coverage when either side may be a GeometryCollection, and write
 * WKT in WGS84. transformGeom edits a clone in place and then rebuilds it with a factory that
 * carries the target SRID. coversColl flattens both of its arguments with geomAsSimpleGeometries
 * before it tests them.
 */
package com.ixvoza.bda.core.utils.geometry

import com.vividsolutions.jts.geom.{Coordinate, CoordinateFilter, Geometry, GeometryCollection, GeometryFactory, PrecisionModel}
import com.vividsolutions.jts.io.{WKTReader, WKTWriter}
import org.locationtech.proj4j.{CRSFactory, CoordinateTransformFactory, ProjCoordinate}

object GeomUtils extends Serializable {

  def parseWkt(wkt: String, srid: Int, pm: PrecisionModel = new PrecisionModel()): Geometry =
    new WKTReader(new GeometryFactory(pm, srid)).read(wkt)

  /**
   * Reprojects geom from its own SRID to the EPSG code targetSrid. With reparseInput the result is
   * read again through the precision model, so its coordinates are rounded to it.
   */
  def transformGeom(geom: Geometry, targetSrid: Int, pm: PrecisionModel = new PrecisionModel(), reparseInput: Boolean = false): Geometry = {
    // The coordinate filter below overwrites x and y in place, so it runs on this clone rather
    // than on geom.
    val result = geom.clone().asInstanceOf[Geometry]
    // When the SRIDs already match, no projection is done, and only the rebuild at the end applies
    // pm and targetSrid.
    if (geom.getSRID != targetSrid) {
      val crsFactory = new CRSFactory()
      val transform = new CoordinateTransformFactory().createTransform(
        crsFactory.createFromName("EPSG:" + geom.getSRID), crsFactory.createFromName("EPSG:" + targetSrid))
      result.apply(new CoordinateFilter {
        override def filter(coordinate: Coordinate): Unit = {
          // Only x and y go through the projection; the coordinate's z is left as it was.
          val target = transform.transform(new ProjCoordinate(coordinate.x, coordinate.y), new ProjCoordinate())
          coordinate.x = target.x
          coordinate.y = target.y
        }
      })
      // JTS caches derived data such as the envelope, so it must be told that the coordinates
      // changed.
      result.geometryChanged()
    }
    // Writing the geometry out and reading it back through parseWkt rounds the coordinates to pm.
    // The other branch copies the geometry into a factory with pm and targetSrid, and that sets
    // the result's SRID.
    if (reparseInput) parseWkt(new WKTWriter().write(result), targetSrid, pm)
    else new GeometryFactory(pm, targetSrid).createGeometry(result)
  }

  // JTS covers refuses GeometryCollections, so collections are taken part by part
  def coversColl(container: Geometry, contained: Geometry): Boolean = {
    // The container's parts are merged into one area. A contained part that crosses two adjacent
    // container squares therefore still counts as covered.
    val area = container.getFactory.buildGeometry(java.util.Arrays.asList(geomAsSimpleGeometries(container): _*)).union()
    // A contained geometry with no parts, such as an empty collection, makes forall return true.
    geomAsSimpleGeometries(contained).forall(area.covers)
  }

  def geomAsSimpleGeometries(geom: Geometry): Seq[Geometry] = geom match {
    // The recursion flattens nested collections down to their non-collection leaves, kept in
    // order.
    case collection: GeometryCollection => (0 until collection.getNumGeometries).flatMap(i => geomAsSimpleGeometries(collection.getGeometryN(i)))
    case simple => Seq(simple)
  }

  /**
   * The geometry is first reprojected to EPSG 4326, so it must carry its own SRID.
   */
  def wktWgs84(geom: Geometry): String = new WKTWriter().write(transformGeom(geom, 4326))
}
