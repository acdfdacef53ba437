package com.renralia.securedata.enterprise;

/**
 * An exception that is thrown when some unreachable code was reached.
 */
class VeLogicError extends VeException {
    VeLogicError() {
        // Always code 1500 with the LogicError message and no cause.
        super(LogicError, ErrorCodes.ERROR_LOGIC, null);
    }
}
