/*
 * Stand-in for the spatialspark library's operator enumeration (the library is not served):
 * only SpatialOperator, the names of the spatial predicates that core/utils/geometry/SpatialJoin takes.
 */
package spatialspark.operator

object SpatialOperator extends Enumeration {
  type SpatialOperator = Value
  val Within, WithinD, Contains, Intersects, Overlaps, NearestD, NA = Value
}
