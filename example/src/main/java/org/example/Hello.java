package org.example;

/** Says hello. */
public class Hello {
  /** @return the greeting */
  public static String greet() {
    return "Hello";
  }
}
