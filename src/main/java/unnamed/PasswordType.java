/*
 * Chosen by PasswordTask: READ presents a password to the car, and WRITE stores a new one.
 */
package unnamed;

/**
 * The two passwords a car keeps on its password characteristic.
 */
public enum PasswordType {
    READ,
    WRITE
}
