/*
 * An IllegalArgumentException subclass that takes only a message, so any handler for illegal
 * arguments also catches it.
 */
package com.ixvoza.bda.datasourcing.exception

class InvalidHDFSPartitionDefinition(message: String) extends IllegalArgumentException(message) {
}
