package org.zeroturnaround.jrebel.weblogic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/**
 * Test helper: runs the README's start command (agent, plug-in jar, server stand-in) on an
 * application folder in a child JVM, types requests and collects what it prints.
 */
public class ServerRun implements AutoCloseable {

  /**
   * All four paths come from system properties that the test run sets.
   */
  static final String AGENT = System.getProperty("agent.jar");
  static final String PLUGIN = System.getProperty("plugin.jar");
  static final String SERVER = System.getProperty("server.jar");
  static final String LIB = System.getProperty("server.lib");

  private final Process process;
  private final PrintWriter in;
  private final List<String> lines = new ArrayList<String>();
  private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

  /** Starts the server on the app folder. */
  public ServerRun(File app, String... properties) throws IOException {
    this(app, SERVER, properties);
  }

  /** Starts the server on the app folder; server is the server jar or a folder in its place. */
  public ServerRun(File app, String server, String[] properties) throws IOException {
    // The child JVM uses the same java.home as the tests.
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-javaagent:" + AGENT));
    // The properties go before -cp, so they are JVM options and not server arguments.
    cmd.addAll(Arrays.asList(properties));
    cmd.addAll(Arrays.asList("-cp", PLUGIN + File.pathSeparator + server + File.pathSeparator + LIB + "/*",
        "weblogic.Server", app.getPath()));
    // stderr is merged so that output() and the answer scan see both streams.
    process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    in = new PrintWriter(process.getOutputStream(), true);
    final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    Thread reader = new Thread(() -> {
      try {
        for (String line = out.readLine(); line != null; line = out.readLine()) {
          // Guarded because output() reads the list from the test thread while this thread
          // appends.
          synchronized (lines) {
            lines.add(line);
          }
          // Only answer and ready lines are queued; every other line is just recorded.
          if (line.startsWith("<Answer> ") || line.startsWith("<Server> ready")) {
            answers.add(line);
          }
        }
      } catch (IOException e) {
        // the server ended
      }
      // Queued on any end of the stream, so next() returns at once instead of waiting out its
      // timeout, and the prefix checks fail with the output.
      answers.add("<Ended>");
    });
    // As a daemon, a hung server's reader does not keep the test JVM alive.
    reader.setDaemon(true);
    reader.start();
    // Blocks until the server is ready, has ended, or 120 seconds pass.
    String ready = next();
    if (!ready.startsWith("<Server> ready")) {
      throw new IllegalStateException("server did not start:\n" + output());
    }
  }

  private String next() {
    try {
      // Each answer gets at most 120 seconds.
      String line = answers.poll(120, TimeUnit.SECONDS);
      if (line == null) {
        throw new IllegalStateException("no answer in time:\n" + output());
      }
      return line;
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Types one request and returns its answer. */
  public String request(String request) {
    // The writer flushes on println, so the request reaches the server at once.
    in.println(request);
    String answer = next();
    // <Ended> or a stray ready line fails with the full output.
    if (!answer.startsWith("<Answer> ")) {
      throw new IllegalStateException("no answer to " + request + ":\n" + output());
    }
    // "<Answer> echo x" gives "echo x".
    return answer.substring("<Answer> ".length());
  }

  /** Everything the server printed so far. */
  public String output() {
    synchronized (lines) {
      return String.join("\n", lines);
    }
  }

  public void close() throws Exception {
    // Asks the server to quit, waits up to 30 seconds, then kills it.
    in.println("quit");
    if (!process.waitFor(30, TimeUnit.SECONDS)) {
      process.destroyForcibly();
    }
  }

  /** Compiles the sources (file name to text) into the folder, against the server's APIs. */
  public static void compile(File into, String... namesAndSources) throws IOException {
    Path src = Files.createTempDirectory("src");
    StringBuilder cp = new StringBuilder(SERVER);
    // The classpath is the server jar plus each jar of LIB, listed one by one.
    for (File jar : new File(LIB).listFiles()) {
      cp.append(File.pathSeparator).append(jar);
    }
    List<String> args = new ArrayList<String>(Arrays.asList("-g", "-d", into.getPath(), "-cp", cp.toString()));
    // Arguments come in pairs (relative file name, then source); an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < namesAndSources.length; i += 2) {
      Path file = src.resolve(namesAndSources[i]);
      Files.createDirectories(file.getParent());
      Files.write(file, namesAndSources[i + 1].getBytes(StandardCharsets.UTF_8));
      args.add(file.toString());
    }
    into.mkdirs();
    // Null streams leave javac's diagnostics on System.err; any nonzero result means errors.
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
      throw new IllegalStateException("compile failed");
    }
  }

  /** Writes a text file, making its folders. */
  public static File write(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** Writes a jar of text entries (entry name to text), making its folders. */
  public static File jar(File jar, String... namesAndTexts) throws IOException {
    jar.getParentFile().mkdirs();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      // Entries are written in the given pairs and order; a duplicate name makes JarOutputStream
      // throw.
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        out.putNextEntry(new JarEntry(namesAndTexts[i]));
        out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return jar;
  }

  /** Asserts that each processor patched a class and failed on none, by the agent's lines in the output. */
  public static void assertPatched(String out, String... processors) {
    for (String processor : processors) {
      // An agent line naming " with " and the processor marks a patched class; "failed on" after
      // the name marks a failure.
      assertTrue(out.contains(" with " + processor), processor + " patched nothing:\n" + out);
      assertFalse(out.contains(processor + " failed on"), out);
    }
  }
}
