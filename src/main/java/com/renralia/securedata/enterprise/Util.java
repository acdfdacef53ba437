/*
 * Static string checks used by the executor's setters and operations: null-or-empty tests, a guard
 * that turns a failed test into a VeException, and a null-tolerant equality test.
 */
package com.renralia.securedata.enterprise;

class Util {

    static boolean isNullOrEmpty(String param) {
        // Order matters: isNull runs first, and isEmpty is reached only for non-null input.
        return (isNull(param) || isEmpty(param));
    }

    static boolean isEmpty(String param) {
        return (param.length() == 0);
    }

    static boolean isNull(String param) {
        return (param == null);

    }

    static void ensureNotNullOrEmpty(String param, String paramName) throws VeException {
        if (isNullOrEmpty(param)) {
            throw new VeException(VeErrorStrings.CannotBeNullOrEmpty + paramName);
        }
    }

    static boolean isEqual(String guid1,  String guid2) {
        if (guid1 == null) {
            if (guid2 == null) {
                return true;
            } else {
                return false;
            }
        } else {
            return guid1.equals(guid2);
        }
    }
}
