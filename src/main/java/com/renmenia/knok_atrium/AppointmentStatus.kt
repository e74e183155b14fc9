/*
 * Maps appointment states to integer codes; MainActivity compares activity result codes against
 * FINISHED and REJOIN.
 */
package com.renmenia.knok_atrium

enum class AppointmentStatus(val code: Int) {
    REQUESTED(1),
    ACCEPTED(2),
    PREPARING(3),
    STARTED(4),
    FINISHED(5),
    DECLINED(6),
    CANCELED(7),
    REJOIN(401)
}
