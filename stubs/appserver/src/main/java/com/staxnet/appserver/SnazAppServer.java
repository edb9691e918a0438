/*
 * Stand-in for the application server, a host program outside this project that can't be had here.
 * It is built as appserver.jar so that the bootstrap launcher has a class to start; it only shows the
 * arguments it was handed.
 */
package com.staxnet.appserver;

import java.util.Arrays;

public class SnazAppServer {

  public static void main(String[] args) {
    System.out.println("application server stand-in started with arguments " + Arrays.toString(args));
  }
}
