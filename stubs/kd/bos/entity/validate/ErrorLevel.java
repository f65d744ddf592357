// Stand-in for the platform host's validation error level.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
