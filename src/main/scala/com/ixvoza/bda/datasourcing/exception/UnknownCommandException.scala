/*
 * A RuntimeException subclass that holds only a message, so callers need not declare or catch it.
 */
package com.ixvoza.bda.datasourcing.exception

class UnknownCommandException(message:String) extends RuntimeException(message) {
}
