/*
 * A marker trait with no members, made Serializable so that instances can ship inside Spark
 * closures.
 */
package com.ixvoza.bda.core.utils.metrics

trait Measurable extends Serializable
