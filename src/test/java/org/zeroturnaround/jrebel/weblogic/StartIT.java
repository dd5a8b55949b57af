package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The start command deploys an application folder and answers typed requests. */
public class StartIT {

  @Test
  public void answersTypedRequests() throws Exception {
    File app = Files.createTempDirectory("app").toFile();
    ServerRun.write(new File(app, "web/hello.txt"), "hello");
    try (ServerRun server = new ServerRun(app)) {
      assertEquals("hello", server.request("GET /hello.txt"));
      assertEquals("404 /nothing.txt", server.request("GET /nothing.txt"));
    }
  }
}
