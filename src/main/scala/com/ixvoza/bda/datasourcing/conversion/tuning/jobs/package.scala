/*
 * Type aliases shared across the jobs package.
 */
package com.ixvoza.bda.datasourcing.conversion.tuning

import com.ixvoza.bda.datasourcing.conversion.tuning.jobs.load.JobLoad

package object jobs {
    /**
     * Alias only, so any java.util.UUID is accepted as a FileId.
     */
    type FileId = java.util.UUID

    type PhysicalJobsPlan =  Seq[JobLoad]
}
