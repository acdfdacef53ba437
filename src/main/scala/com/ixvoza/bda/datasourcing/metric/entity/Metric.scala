/*
 * Plain holder of a metric's identifying values, all fixed at construction.
 */
package com.ixvoza.bda.datasourcing.metric.entity

import java.sql.Timestamp

class Metric(
              val country: String,
              val dataSource: String,
              val interface: String,
              val timestamp: Timestamp,
              val version: String
            )
