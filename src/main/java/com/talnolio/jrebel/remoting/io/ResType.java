package com.talnolio.jrebel.remoting.io;

/**
 * Kind of a remote resource: a class path file or a web resource. The name is sent to the server.
 */
public enum ResType {
  classpath,
  web
}
