/*
 * Stand-in for javax.comm.PortInUseException of the Java Communications API, which no registry serves.
 */
package javax.comm;

public class PortInUseException extends Exception {
}
