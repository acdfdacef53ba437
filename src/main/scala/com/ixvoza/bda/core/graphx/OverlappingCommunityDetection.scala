package com.ixvoza.bda.core.graphx

import org.apache.spark.graphx._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row}

import scala.collection.mutable
import scala.reflect.ClassTag

/**
  * Overlapping community detection algorithm.
  * It is an updated version of the Label Propagation Algorithm (LPA) with preserving vertex's communities scores.
  */
object OverlappingCommunityDetection {

  /**
    * Type alias for edge weight
    */
  type EdgeWeight = Double

  /**
    * Type alias for community assignments to make code more readable
    */
  type VertexCountContainer = Map[VertexId, Double]

  /**
    * Container for the implementations of the additional methods on VertexCountContainer
    * @param inner VertexCountContainer to be used
    */
  implicit class VertexCountContainerOps(val inner: VertexCountContainer) extends AnyVal with Serializable {

    /**
      * Merges two VertexCountContainers by adding values.
      * E.g. Map(1L -> 1.0).merge(Map(1L -> 1.0, 2L -> 2.0)) == Map(1L -> 2.0, 2L -> 2.0)
      * @param other VertexCountContainer to merge with
      * @return resulting VertexCountContainer
      */
    def merge(other: VertexCountContainer): VertexCountContainer = {
      val communityMap = mutable.HashMap.empty[VertexId, Double]

      (inner.keySet ++ other.keySet).map { key =>
        // A key missing from one side counts as 0, so the result holds the union of keys.
        val count1Val = inner.getOrElse(key, 0.0)
        val count2Val = other.getOrElse(key, 0.0)
        communityMap += key -> (count1Val + count2Val)
      }

      communityMap.toMap
    }

    /**
      * Normalize VertexCountedContainer values so that their sum = 1
      */
    def normalize: VertexCountContainer = {
      // Values are non-negative, so a zero sum only occurs when all are zero, and it yields NaN
      // entries.
      val coefficientSum = inner.values.sum
      inner
        .map(row => row._1 -> row._2 / coefficientSum)
    }

    /**
      * Multiplies every value by the given weight
      * @param w weight to apply
      * @return weighted VertexCountContainer
      */
    def weight(w: EdgeWeight): VertexCountContainer = {
      inner.map { case (k, v) => k -> v * w }
    }
  }

  /**
    * Send message to neighbours to inform about the current community assignment
    */
  def sendMessage(e: EdgeTriplet[VertexCountContainer, EdgeWeight]) = {
    // Messages go both ways, so edge direction is ignored. Each endpoint gets the other's scores
    // scaled by the edge weight.
    Iterator(
      (e.srcId, e.dstAttr.weight(e.attr)),
      (e.dstId, e.srcAttr.weight(e.attr))
    )
  }

  /**
    * Merge messages from neighbours
    */
  def mergeMessage(count1: VertexCountContainer, count2: VertexCountContainer) = count1.merge(count2)

  /**
    * Receives messages from neighbours and updates its own state (community assignment)
    * @param threshold community assignment threshold
    * @param memory algorithm memory coefficient
    */
  def vertexProgram(threshold: Double, memory: Double)(vid: VertexId, attr: VertexCountContainer, message: VertexCountContainer) = {
    // The first Pregel superstep delivers the empty initial message, so each vertex keeps its
    // starting Map(vid -> 1.0).
    if (message.isEmpty) attr
    else {
      // update vertex state based on current state, messages received and algorithm memory coefficient
      val normalizedMap = message.normalize.merge(attr.weight(memory)).normalize

      // result map with values greater or equal threshold
      val resMap = mutable.HashMap.empty[VertexId, Double]

      // vertex-value pair with the highest value
      var maxRow = 0L
      // Double.MinValue is the most negative finite Double, so any non-negative score replaces it.
      // When nothing reaches the threshold, the result is the single best entry with its score
      // left as is.
      var maxRowValue = Double.MinValue

      // looking for elements greater or equal threshold and calculate the maximum element
      normalizedMap.foreach {
        case (id, value) =>
          // Scores sum to 1 here, so at most noOfCommunities entries can reach threshold. With
          // threshold 1/3 and {a: 0.5, b: 0.3, c: 0.2}, only a is kept and renormalized to 1.0.
          if (value >= threshold) resMap += ((id, value))
          else {
            if (value > maxRowValue) {
              maxRow = id
              maxRowValue = value
            }
          }
      }

      // if resulting map is empty, put there max element found
      if (resMap.isEmpty) Map(maxRow -> maxRowValue)
      else resMap.toMap.normalize
    }
  }

  /**
    * Return a graph with vertex attributes containing the labels each vertex in a connected component of the
    * input graph belongs to.
    *
    * @param graph any graph with edge attribute containing weights.
    * The default weight for unweighted graph is 1.
    *
    * @param maxSteps number of steps to run. Convergence is not guaranteed.
    * @param noOfCommunities expected number of communities the algorithm should produce
    * @param memory memory coefficient of the algorithm
    *
    * @return graph with vertex attributes containing the label of community affiliation
    */
  def detectCommunities[VD](graph: Graph[VD, EdgeWeight],
                            maxSteps: Int,
                            noOfCommunities: Int,
                            memory: Double) = {

    require(maxSteps > 0, s"Maximum of steps must be greater than 0, but got ${maxSteps}")
    require(noOfCommunities > 0, s"Number of communities must be greater than 0, but got ${noOfCommunities}")
    // Zero is accepted; the vertex's own previous scores then carry no weight.
    require(memory >= 0, s"memory coefficient must be greater than 0, but got ${memory}")

    // calculate community assignment threshold
    val threshold = 1.0 / noOfCommunities

    // prepare initial graph
    val lpaGraph = graph.mapVertices { case (vid, _) => Map(vid -> 1.0) }

    val initialMessage = Map[VertexId, Double]()
    // Every edge sends in every round, so on a graph with edges this runs all maxSteps supersteps.
    Pregel(lpaGraph, initialMessage, maxIterations = maxSteps)(
      vprog = vertexProgram(threshold, memory),
      sendMsg = sendMessage,
      mergeMsg = mergeMessage)
  }

  /**
    * Helper method to build a graph from RDD's of vertices and edges
    */
  def buildGraph[VD: ClassTag, ED: ClassTag](vertices: RDD[(VertexId, VD)], edges: RDD[Edge[ED]], defaultVertexAttr: VD): Graph[VD, ED] = {
    Graph(vertices, edges, defaultVertexAttr)
  }

  /**
    * Detect communities for given graph given as a pair of vertices and edges
    */
  def detectCommunitiesOnRDD[VD: ClassTag](vertices: RDD[(VertexId, VD)],
                                           edges: RDD[Edge[EdgeWeight]],
                                           defaultVertexAttr: VD,
                                           maxSteps: Int,
                                           noOfCommunities: Int,
                                           memory: Double) = {
    val g = buildGraph(vertices, edges, defaultVertexAttr)
    detectCommunities(g, maxSteps, noOfCommunities, memory)
  }

  /**
    *  Detect communities for given graph given as a pair of vertices and edges
    */
  def detectCommunitiesOnDataFrames(vertices: DataFrame,
                                    edges: DataFrame,
                                    maxSteps: Int,
                                    noOfCommunities: Int,
                                    memoryOpt: Option[Double] = None) = {
    import vertices.sparkSession.implicits._

    // The default memory equals the threshold, e.g. 0.25 for four communities.
    val memory = memoryOpt.getOrElse(1.0 / noOfCommunities)

    // Only the first column is read and it must be a Long. The true attribute is a placeholder
    // that is replaced before detection.
    val verticesRDD = vertices.rdd.map { case Row(id: Long, _*) => (id, true) }

    // Case order matters. A third column that is not a Double falls to the next case and gets
    // weight 1.0. Rows without two leading Long ids throw a MatchError.
    val edgesRdd = edges.rdd.map {
      case Row(src: Long, dst: Long, weight: Double, _*) => Edge(src, dst, weight)
      case Row(src: Long, dst: Long, _*) => Edge(src, dst, 1.0)
    }

    val g = buildGraph(verticesRDD, edgesRdd, true)
    val result = detectCommunities(g, maxSteps, noOfCommunities, memory)
    result.vertices.toDF("id", "communities")
  }
}
