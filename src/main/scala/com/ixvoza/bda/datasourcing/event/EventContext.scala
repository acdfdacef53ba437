/*
 * Empty marker trait for data passed along with a triggered event.
 */
package com.ixvoza.bda.datasourcing.event

trait EventContext {
}
