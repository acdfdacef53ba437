/*
 * Extends IllegalArgumentException with a message and no cause, so any handler for illegal
 * arguments also catches it.
 */
package com.ixvoza.bda.datasourcing.exception

class InvalidHDFSPartitionStringDefinition(message: String) extends IllegalArgumentException(message) {
}
