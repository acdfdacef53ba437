package com.ixvoza.bda.core.utils.geometry

import com.ixvoza.bda.core.udf.cell.Coverage
import com.vividsolutions.jts.geom.{Coordinate, Geometry, GeometryFactory}

object CellCoverage extends Serializable {

  private val ArcSteps = 32

  /**
   * The area a cell covers, in sridPlanar coordinates: a sector of the coverage range around the site,
   * centred on the azimuth (degrees clockwise from north) and as wide as the beamwidth; a whole circle
   * when the beamwidth is 0 or 360 or more, and the site itself when no range is known.
   */
  def cellShape(sridWgs84: Int, sridPlanar: Int, longitude: Double, latitude: Double, altitude: Option[Double],
                coverage: Coverage): Geometry = {
    val factory = new GeometryFactory()
    val site = new Coordinate(longitude, latitude, altitude.getOrElse(Coordinate.NULL_ORDINATE))
    val sitePoint = factory.createPoint(site)
    sitePoint.setSRID(sridWgs84)
    val center = GeomUtils.transformGeom(sitePoint, sridPlanar).getCoordinate
    val planarFactory = new GeometryFactory(factory.getPrecisionModel, sridPlanar)
    val range = coverage.range
    if (range <= 0) planarFactory.createPoint(center)
    else {
      val fullCircle = coverage.beamwidth <= 0 || coverage.beamwidth >= 360
      val (from, width) = if (fullCircle) (0d, 360d) else (coverage.azimuth - coverage.beamwidth / 2, coverage.beamwidth)
      val arc = (0 to ArcSteps).map { step =>
        val angle = math.toRadians(from + width * step / ArcSteps)
        new Coordinate(center.x + range * math.sin(angle), center.y + range * math.cos(angle))
      }
      // the full circle is closed on its first point, since sin(2 pi) is not exactly 0
      val ring = if (fullCircle) arc.init :+ arc.head else (center +: arc) :+ center
      planarFactory.createPolygon(planarFactory.createLinearRing(ring.toArray), null)
    }
  }
}
