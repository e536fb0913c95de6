package com.evvivio.security.acl;

/**
 * AclException is thrown by the AclManager when problems come from within its code.
 */
public class AclException extends Exception {

  /**
   * Constructs an AclException with no detail message.
   */
  public AclException() {
    // Leaves the detail message null, so getMessage returns null.
    super();
  }

  /**
   * Constructs an AclException with the specified detail message.
   *
   * @param s the detail message.
   */
  public AclException(String s) {
    super(s);
  }
}
