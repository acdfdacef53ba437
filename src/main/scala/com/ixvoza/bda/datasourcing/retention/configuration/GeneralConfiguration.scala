/*
 * Holds verbose and debug flags as plain constructor parameters, which no member exposes.
 */
package com.ixvoza.bda.datasourcing.retention.configuration

class GeneralConfiguration(verbose: Boolean, debugMode: Boolean)
